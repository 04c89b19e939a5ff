package ObnoRix.PDF;
import ObnoRix.Base.SBUtils;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject
{
    /* Loads PDF stream object (assuming that 'stream' operator was read via
       nextToken) from f (the main stream) with given dictionary. The current
       position in f should be at the EOL after the "stream" text. */
    public static final TElPDFStream $read1Obj$1523$readStream($SBPDFCore$$_fpc_nestedvars$492 $parentfp, TElPDFDictionary dict) {
        TElPDFStream result = null;
        byte[][] buf = new byte[][] { new byte[0] };
        byte[][] before = new byte[][] { new byte[0] };
        byte[][] o = new byte[][] { new byte[0] };
        int[] fl = new int[1];
        int[] fl1 = new int[1];
        long p = 0;
        long sz2 = 0;
        TElPDFObject obj = null;
        TElPDFIndirect dobj = null;
        boolean hard = false;
        result = new TElPDFStream($parentfp.$self);
        if ($parentfp.eof) throw new EElPDFParseError(720911, "Unexpected EOF");
        SBUtils.setLength(buf, 2);
        fl[0] = 0;
        try {
            // This skips spaces between "stream" and its EOL.
            while (!$parentfp.eof && ($parentfp.c[0] & 0xff & 0xff) == 32) {
                if ($parentfp.f.getLength() <= $parentfp.f.getPosition()) $parentfp.eof = true;
                else $parentfp.f.read($parentfp.c, 0, 1);
            }
            if ($parentfp.eof) throw new EElPDFParseError(720911, "Unexpected EOF");
            // CR, LF or CR LF are accepted. The bytes are kept in buf so the header can be stored
            // exactly as read.
            if (($parentfp.c[0] & 0xff & 0xff) == 13) {
                SBPDFCore.addB(buf, fl, (byte)($parentfp.c[0] & 0xff & 0xff));
                if ($parentfp.f.getLength() <= $parentfp.f.getPosition()) $parentfp.eof = true;
                else $parentfp.f.read($parentfp.c, 0, 1);
            }
            if ($parentfp.eof) throw new EElPDFParseError(720911, "Unexpected EOF");
            if (($parentfp.c[0] & 0xff & 0xff) == 10) {
                SBPDFCore.addB(buf, fl, (byte)($parentfp.c[0] & 0xff & 0xff));
                if ($parentfp.f.getLength() <= $parentfp.f.getPosition()) $parentfp.eof = true;
                else $parentfp.f.read($parentfp.c, 0, 1);
            }
            SBUtils.setLength(buf, fl[0]);
            // So far, we loaded the stream header, containing EOL. Now we either use the Length field from dict, or search for
            // endstream
            obj = dict.getItemByName("Length");
            hard = false;
            if (obj instanceof TElPDFRef)
            {
                // The length is indirect. We'll have to load it
                dobj = $parentfp.$self.loadObjByRef($parentfp.f, ((TElPDFRef)obj).getObjNumber(), ((TElPDFRef)obj).getGenNumber());
                if (dobj == null) hard = true;
                else obj = dobj.getObj();
            }
            else if (obj == null) hard = true;
            // Length must be an integer unless it is absent or its reference could not be loaded;
            // in those cases endstream is searched for.
            if ((!(obj instanceof TElPDFReal) || !((TElPDFReal)obj).getIsInt()) && !hard) throw new EElPDFParseError(720914, "Illegal stream dictionary");
            // we have the length.
            SBUtils.setLength(o, (buf[0] != null ? buf[0].length : 0) + 6);
            fl1[0] = 0;
            SBPDFCore.addB(o, fl1, SBUtils.bytesOfString("stream"));
            SBPDFCore.addB(o, fl1, buf[0]);
            ((TElPDFObject)result).FData = o[0];
            // The data is not read here; it is read later from svf using the offset and size.
            result.FStreamLoaded = false;
            // Evaluating the stream properties
            if (!hard) result.FStreamSize = ((TElPDFReal)obj).getIntValue();
            else result.FStreamSize = 0L;
            // The byte in c was already read ahead, so the file position is one past it;
            // subtracting 1 makes the offset point at the first data byte.
            result.FStreamOffset = $parentfp.f.getPosition() - 1L;
            sz2 = $parentfp.f.getLength();
            // For example, with a file of 5000 bytes, position 1000 and Length 4000, the sum
            // reaches 5000, so the declared length is dropped and endstream is searched for
            // instead.
            if ((result.FStreamSize + $parentfp.f.getPosition()) >= sz2) {
                // The declared length runs past the end of the file: search for endstream instead
                SBUtils.setLength(o, 0);
                fl1[0] = 0;
                hard = true;
                result.FStreamSize = 0L;
            }
            else {
                // This seeks to the end of the declared data and reads one byte into c, so
                // getWhile starts at the first byte after the data.
                $parentfp.f.setPosition(result.FStreamOffset + result.FStreamSize);
                SBUtils.setLength(o, 0);
                fl1[0] = 0;
                SBUtils.setLength(o, 16);
                $parentfp.f.read($parentfp.c, 0, 1);
                // Either spacing or end-of-line here
                ((TElPDFCpxObj)result).setBefore(buf[0]);
                buf[0] = $read1Obj$1523$getWhile($parentfp, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null);
                // With no whitespace before endstream, the default EOL is recorded in CR2 and in
                // the end data.
                if ((buf[0] != null ? buf[0].length : 0) == 0) buf[0] = $parentfp.$self.pdf_eol();
                result.setCR2(buf[0]);
                SBPDFCore.addB(o, fl1, buf[0]);
                before[0] = $read1Obj$1523$getWhile($parentfp, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
                SBPDFUtils.trimArray(before);
            }
            if (!SBPDFCore.arrCmp(before[0], SBUtils.bytesOfString("endstream")))
            { // Looks like endstream[s] are not found and stream is not followed by them
                // As it is some serious malformation of the file, we'll have to search for it
                p = -1L;
                if (!SBPDFCore.arrCmp(before[0], SBUtils.bytesOfString("endobj")))
                { // Firstly we search for the endstream in the area specified by Length field
                    if (!hard)
                    {
                        // This searches only a window of 1000 bytes either side of the declared
                        // length, so Length 5000 covers 4000 to 6000.
                        p = $read1Obj$1523$searchForEndStream($parentfp, result.FStreamOffset, result.FStreamSize - 1000L, result.FStreamSize + 1000L);
                    }
                    // If we failed, then we search in file range between current position and the size
                    if (p < 0L) p = $read1Obj$1523$searchForEndStream($parentfp, result.FStreamOffset, 0L, $parentfp.f.getLength() - result.FStreamOffset - 10L);
                    if (p < 0L) throw new EElPDFParseError(720898, "Invalid stream data");
                }
                else
                { // endobj follows: search for the endstream within the declared length
                    // In this branch endobj follows, so the search stays within the declared
                    // length.
                    if (!hard)
                    {
                        p = $read1Obj$1523$searchForEndStream($parentfp, result.FStreamOffset, result.FStreamSize - 1000L, result.FStreamSize);
                    }
                    // If we failed, then we search from the start of the stream data up to the declared length
                    if (p < 0L) p = $read1Obj$1523$searchForEndStream($parentfp, result.FStreamOffset, 0L, result.FStreamSize);
                }
                // Only the endobj branch can get here, because the other branch throws. The stream
                // keeps its declared size and gets a default EOL before a synthetic endstream.
                if (p < 0L)
                { // As we really failed, we will simulate the endstream position
                    $parentfp.f.setPosition(result.FStreamOffset + result.FStreamSize);
                    SBUtils.setLength(o, 0);
                    fl1[0] = 0;
                    SBUtils.setLength(o, 16);
                    $parentfp.f.read($parentfp.c, 0, 1);
                    ((TElPDFCpxObj)result).setBefore($parentfp.$self.pdf_eol());
                    result.setCR2($parentfp.$self.pdf_eol());
                    SBPDFCore.addB(o, fl1, $parentfp.$self.pdf_eol());
                    before[0] = SBUtils.bytesOfString("endstream");
                }
                else
                {
                    // The search result counts from FStreamOffset, so it becomes the data size
                    // directly.
                    result.FStreamSize = p;
                    $parentfp.f.setPosition(result.FStreamOffset + result.FStreamSize);
                    SBUtils.setLength(o, 0);
                    fl1[0] = 0;
                    SBUtils.setLength(o, 16);
                    $parentfp.f.read($parentfp.c, 0, 1);
                    // Either spacing or end-of-line here
                    buf[0] = $read1Obj$1523$getWhile($parentfp, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null);
                    if ((buf[0] != null ? buf[0].length : 0) == 0) buf[0] = $parentfp.$self.pdf_eol();
                    result.setCR2(buf[0]);
                    SBPDFCore.addB(o, fl1, buf[0]);
                    before[0] = $read1Obj$1523$getWhile($parentfp, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
                    SBPDFUtils.trimArray(before);
                    // After re-reading at the found position, endstream must follow.
                    if (!SBPDFCore.arrCmp(before[0], SBUtils.bytesOfString("endstream"))) throw new EElPDFParseError(720898, "Invalid stream data");
                }
            }
            // FEndData holds the whitespace before the keyword plus the keyword itself; normB cuts
            // o to the bytes actually added.
            SBPDFCore.addB(o, fl1, before[0]);
            SBPDFCore.normB(o, fl1[0]);
            result.FEndData = o[0];
            ((TElPDFObject)result).setAfter($read1Obj$1523$getWhile($parentfp, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
            // Binding the dictionary and the stream
            result.setDict(dict);
            // dict is an internal object, and its actual parent is the stream
            ((TElPDFObject)dict).FParent = result;
            // Keep the source stream for reading the data later
            result.svf = $parentfp.f;
        } finally {
            // This runs on success and on every parse error.
            SBUtils.releaseArray(o);
            SBUtils.releaseArray(before);
            SBUtils.releaseArray(buf);
        }
        return result;
    }
    
}
