package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject
{
    // Bytes of the keyword that closes stream data (9 bytes long)
    static byte[] read1Obj$$492$searchForEndStream$$1610$sEndStream = new byte[9];

    // Reads bytes while cnd holds; collects them (optionally filtered) when collect is set
    public static final byte[] $read1Obj$1523$getWhile($SBPDFCore$$_fpc_nestedvars$492 parent, fcnd cnd,
            boolean collect, fcnd filter)
    {
        byte[] result = new byte[0];
        byte[] buf = new byte[0];
        int len = 0;
        byte[][] bufRef = { buf };
        SBUtils.setLength(bufRef, 0);
        buf = bufRef[0];
        len = 0;
        // parent.c[0] is a one-byte lookahead. Each byte is tested, possibly collected, and then
        // replaced by the next one, so on return it holds the first byte that failed cnd.
        while (!parent.eof && cnd.invoke(parent.c[0]))
        {
            // filter only limits which bytes are kept; every byte that satisfies cnd is still
            // consumed.
            if (collect && (filter == null || filter.invoke(parent.c[0])))
            {
                bufRef = new byte[][] { buf };
                int[] lenRef = { len };
                SBPDFCore.addB(bufRef, lenRef, parent.c[0]);
                buf = bufRef[0];
                len = lenRef[0];
            }
            if (parent.f.getLength() <= parent.f.getPosition())
            {
                parent.eof = true;
            }
            else
            {
                parent.f.read(parent.c, 0, 1);
            }
        }
        // eof is also set when c[0] holds the file's last byte, even though that byte was not
        // collected.
        if (parent.f.getLength() <= parent.f.getPosition())
        {
            parent.eof = true;
        }
        bufRef = new byte[][] { buf };
        result = SBPDFCore.normB(bufRef, len);
        buf = bufRef[0];
        bufRef = new byte[][] { buf };
        SBUtils.releaseArray(bufRef);
        buf = bufRef[0];
        return result;
    }

    /**
     * Expects the current byte to open a literal string. The result keeps both delimiters and
     * escapes as read. A strict pass may be followed by one tolerant pass from the same start.
     */
    public static final byte[] $read1Obj$1523$getString($SBPDFCore$$_fpc_nestedvars$492 parent)
    {
        byte[] result = new byte[0];
        byte[] buf = new byte[0];
        long pos = 0L;
        TElPDFObject obj = null;
        int depth = 0;
        int k = 0;
        int len = 0;
        boolean notEscaped = false;
        boolean closed = false;
        boolean tolerant = false;
        boolean invalidObj = false;
        int byteVal = 0;
        byte[][] bufRef = { buf };
        SBUtils.setLength(bufRef, 0);
        buf = bufRef[0];
        len = 0;
        depth = 0;
        // c[0] was already read, so pos - 1 is the offset of the opening byte, where a retry seeks
        // back to.
        pos = parent.f.getPosition();
        tolerant = false;
        try
        {
            while (true)
            {
                notEscaped = true;
                closed = false;
                while (!parent.eof && !closed)
                {
                    // Byte 40 opens a nesting level, 41 closes one, and 92 escapes the next byte
                    // so it neither nests nor closes.
                    if (notEscaped && (parent.c[0] & 0xFF) == 92)
                    {
                        notEscaped = false;
                    }
                    else if (notEscaped && (parent.c[0] & 0xFF) == 40)
                    {
                        depth++;
                    }
                    else if (notEscaped && (parent.c[0] & 0xFF) == 41)
                    {
                        // This closes the outermost level; the closing byte is still appended
                        // below.
                        if (depth <= 1)
                        {
                            depth--;
                            closed = true;
                        }
                        else
                        {
                            depth--;
                        }
                    }
                    else
                    {
                        notEscaped = true;
                    }
                    if (tolerant)
                    {
                        byteVal = parent.c[0] & 0xFF;
                        if (byteVal == 10 || byteVal == 13)
                        {
                            // A line break ends the string if a valid object follows it
                            pos = parent.f.getPosition();
                            $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
                            // Reaching end of file after the skipped whitespace leaves invalidObj
                            // false, so it also ends the string.
                            invalidObj = false;
                            if (!parent.eof)
                            {
                                try
                                {
                                    obj = parent.$self.read1Obj(parent.f);
                                    if (obj == null)
                                    {
                                        invalidObj = true;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Exceptions the handler does not rethrow count as no valid
                                    // object, so the line break stays part of the string.
                                    if (SBUtils.defaultExceptionHandler(e))
                                    {
                                        throw e;
                                    }
                                    invalidObj = true;
                                }
                            }
                            // Re-reading the line break undoes the probe's moves of c[0] and the
                            // position. On success the line break itself is not appended.
                            parent.f.setPosition(pos - 1L);
                            parent.f.read(parent.c, 0, 1);
                            if (!invalidObj)
                            {
                                closed = true;
                                // Append the missing closing bytes so the returned string is
                                // balanced.
                                while (depth > 0)
                                {
                                    bufRef = new byte[][] { buf };
                                    int[] lenRef = { len };
                                    SBPDFCore.addB(bufRef, lenRef, (byte) 41);
                                    buf = bufRef[0];
                                    len = lenRef[0];
                                    depth--;
                                }
                                break;
                            }
                        }
                    }
                    bufRef = new byte[][] { buf };
                    int[] lenRef = { len };
                    SBPDFCore.addB(bufRef, lenRef, parent.c[0]);
                    buf = bufRef[0];
                    len = lenRef[0];
                    if (parent.f.getLength() <= parent.f.getPosition())
                    {
                        parent.eof = true;
                    }
                    else
                    {
                        parent.f.read(parent.c, 0, 1);
                    }
                }
                if (parent.f.getLength() <= parent.f.getPosition())
                {
                    parent.eof = true;
                }
                if (!tolerant)
                {
                    // Unbalanced string, or one that swallowed ">>" and "endobj": read it again tolerantly
                    boolean retry = parent.eof || depth != 0;
                    if (!retry)
                    {
                        k = SBStrUtils.sbPos(SBUtils.bytesOfString(">>"), buf, 0);
                        // buf can be longer than len, so hits past len are ignored.
                        if (k >= 0 && k < len)
                        {
                            k = SBStrUtils.sbPos(SBUtils.bytesOfString("endobj"), buf, k);
                            // k < len - 5 keeps all six bytes of "endobj" within len. For example,
                            // len 10 allows a match at 4 (bytes 4..9) but not at 5.
                            retry = k >= 0 && k < len - 5;
                        }
                    }
                    if (retry)
                    {
                        // Only one tolerant pass happens: tolerant stays true, so a second failure
                        // reaches the error below.
                        parent.f.setPosition(pos - 1L);
                        parent.eof = false;
                        parent.f.read(parent.c, 0, 1);
                        bufRef = new byte[][] { buf };
                        SBUtils.setLength(bufRef, 0);
                        buf = bufRef[0];
                        len = 0;
                        depth = 0;
                        tolerant = true;
                        continue;
                    }
                }
                // Fails on a missing close, a trailing escape byte, or unclosed nesting.
                if (!closed || !notEscaped || depth > 0)
                {
                    throw new EElPDFParseError(720913, "Illegal string");
                }
                bufRef = new byte[][] { buf };
                result = SBPDFCore.normB(bufRef, len);
                buf = bufRef[0];
                return result;
            }
        }
        finally
        {
            bufRef = new byte[][] { buf };
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
        }
    }

    public static final TElPDFArray $read1Obj$1523$readArray($SBPDFCore$$_fpc_nestedvars$492 parent, byte[] before)
    {
        TElPDFArray result = null;
        result = new TElPDFArray(parent.$self);
        ((TElPDFCpxObj) result).setBefore(before);
        parent.$self.readObjs(parent.f, result, 1);
        // After is set only when one more byte can be read after readObjs; it then holds the
        // whitespace that follows.
        if (parent.f.read(parent.c, 0, 1) == 1)
        {
            byte[] postP = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
            ((TElPDFObject) result).setAfter(postP);
        }
        result.setRender(true);
        return result;
    }

    public static final TElPDFDictionary $read1Obj$1523$readDict($SBPDFCore$$_fpc_nestedvars$492 parent, byte[] before)
    {
        TElPDFDictionary result = null;
        result = new TElPDFDictionary(parent.$self);
        ((TElPDFCpxObj) result).setBefore(before);
        parent.$self.readObjs(parent.f, result, 2);
        // After is set only when one more byte can be read after readObjs; it then holds the
        // whitespace that follows.
        if (parent.f.read(parent.c, 0, 1) == 1)
        {
            byte[] postP = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
            ((TElPDFObject) result).setAfter(postP);
        }
        ((TElPDFArray) result).setRender(true);
        return result;
    }

    // Returns the stream data size before the end keyword that is followed by "endobj", or -1
    public static final long $read1Obj$1523$searchForEndStream($SBPDFCore$$_fpc_nestedvars$492 parent, long startPos,
            long minSize, long maxSize)
    {
        byte[] buf = new byte[0];
        long result = 0L;
        long p = 0L;
        int i = 0;
        int k = 0;
        int sz = 0;
        byte[][] bufRef = { buf };
        SBUtils.setLength(bufRef, 0);
        buf = bufRef[0];
        result = -1L;
        // Negative limits mean no limit: minSize becomes 0 and maxSize the rest of the file. A
        // maxSize past the end is capped the same way.
        if (minSize < 0L)
        {
            minSize = 0L;
        }
        if (maxSize < 0L || startPos + maxSize > parent.f.getLength())
        {
            maxSize = parent.f.getLength() - startPos;
        }
        parent.f.setPosition(startPos + minSize);
        k = 0;
        try
        {
            int count = (int) (maxSize - minSize);
            for (i = 0; i <= count; i++)
            {
                if (parent.f.read(parent.c, 0, 1) != 1)
                {
                    break;
                }
                // After a mismatch the current byte is tested again against the first keyword
                // byte, so a new match can start at it.
                if (k > 0 && parent.c[0] != read1Obj$$492$searchForEndStream$$1610$sEndStream[k])
                {
                    k = 0;
                }
                if (parent.c[0] == read1Obj$$492$searchForEndStream$$1610$sEndStream[k] && ++k == 9)
                {
                    // Counts the bytes from startPos up to the keyword. For example, startPos 100
                    // and the keyword ending at 159 give 50.
                    sz = (int) (parent.f.getPosition() - startPos - k);
                    p = parent.f.getPosition();
                    // Exclude an EOL (LF or CR LF) that precedes the keyword
                    parent.f.setPosition(p - 9L - 1L);
                    // A lone CR before the keyword stays in the size.
                    if (parent.f.read(parent.c, 0, 1) == 1 && (parent.c[0] & 0xFF) == 10)
                    {
                        sz--;
                        parent.f.setPosition(p - 9L - 2L);
                        if (parent.f.read(parent.c, 0, 1) == 1 && (parent.c[0] & 0xFF) == 13)
                        {
                            sz--;
                        }
                    }
                    parent.f.setPosition(p);
                    // No byte after the keyword ends the search with -1.
                    if (parent.f.read(parent.c, 0, 1) != 1)
                    {
                        break;
                    }
                    // Skip whitespace, then take the next non-whitespace token; only "endobj"
                    // accepts this match.
                    buf = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
                    buf = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[]{byte.class}), true, null);
                    if (SBPDFCore.arrCmp(buf, SBUtils.bytesOfString("endobj")))
                    {
                        result = sz;
                        break;
                    }
                    // Scanning resumes after the token just read. Those bytes are not checked for
                    // the keyword and do not count toward count.
                    k = 0;
                }
            }
        }
        finally
        {
            bufRef = new byte[][] { buf };
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
        }
        return result;
    }
}
