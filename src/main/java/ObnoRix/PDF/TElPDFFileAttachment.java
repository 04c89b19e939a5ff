/*
 * Holds the metadata and content of one embedded file in a PDF and produces its content as plain
 * bytes. Content arrives either through init, which copies a caller stream into an owned memory
 * stream, hashes it and records its length, or through save. When no memory stream exists yet,
 * save first decodes the held PDF stream object into one; it handles no filter, or FlateDecode
 * with an optional PNG predictor. save then copies the memory stream into the caller's stream.
 * Every setter, and init, marks the attachment modified. handleZlibOutput is the callback save
 * gives the decompressor; it gathers output in a buffer shared with save.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;

public class TElPDFFileAttachment extends TObject
{
    protected String FObjectName;
    protected String FFilename;
    protected String FUnicodeFilename;
    protected String FDescription;
    protected TElPDFDictionary FAttObj;
    /**
     * Source PDF stream that save decodes only while FDataStream is null.
     */
    protected TElPDFStream FStreamObj;
    protected TElPDFArray FNamesObj;
    /**
     * Collects decompressed bytes across handleZlibOutput calls; save empties it before each
     * decompression, and it then holds the decoded result.
     */
    protected byte[] FZlibOutputBuf;
    protected String FSubType;

    /**
     * Length of the stream passed to init; 0 until then.
     */
    protected long FSize;
    protected java.util.Date FCreationDate;
    protected java.util.Date FModificationDate;
    /**
     * Digest filled by init; it is an empty array after construction, or when hashing fails and
     * the default handler swallows the error.
     */
    protected byte[] FMD5Checksum;
    /**
     * Decoded content owned by this object; once non-null, save copies it without decoding again.
     */
    protected TElMemoryStream FDataStream = null;

    protected TElPDFDictionary FAssociatedFilePDFObject;
    protected short FAssociatedFileRelationship;
    protected String FAssociatedFileRelationshipName;

    /**
     * Set true by every setter and by init; nothing here clears it.
     */
    protected boolean FModified = false;

    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Appends Size bytes of Buffer to FZlibOutputBuf by growing the array and copying the chunk to
     * its old end. For example, an 8-byte buffer plus a 4-byte chunk becomes 12 bytes, with the
     * chunk at offsets 8 to 11. It always returns true.
     */
    protected final boolean handleZlibOutput(byte[] Buffer, int Size, TObject Param)
    {
        boolean result = false;
        int OldLen = 0;
        OldLen = FZlibOutputBuf != null ? FZlibOutputBuf.length : 0;
        // setLength works on a one-element holder, so the resized array must be read back into the
        // field.
        byte[][] bufRef = new byte[][] { FZlibOutputBuf };
        SBUtils.setLength(bufRef, OldLen + Size);
        FZlibOutputBuf = bufRef[0];
        SBUtils.sbMove(Buffer, 0, FZlibOutputBuf, OldLen, Size);
        result = true;
        return result;
    }

    public final void setObjectName(String Value)
    {
        FObjectName = Value;
        FModified = true;
    }
    public final void setFilename(String Value)
    {
        FFilename = Value;
        FModified = true;
    }
    public final void setUnicodeFilename(String Value)
    {
        FUnicodeFilename = Value;
        FModified = true;
    }
    public final void setDescription(String Value)
    {
        FDescription = Value;
        FModified = true;
    }
    public final void setSubType(String Value)
    {
        FSubType = Value;
        FModified = true;
    }
    public final void setCreationDate(java.util.Date Value)
    {
        FCreationDate = Value;
        FModified = true;
    }
    public final void setModificationDate(java.util.Date Value)
    {
        FModificationDate = Value;
        FModified = true;
    }

    public final void setAssociatedFilePDFObject(TElPDFDictionary Value)
    {
        FAssociatedFilePDFObject = Value;
        FModified = true;
    }
    public final void setAssociatedFileRelationship(short Value)
    {
        FAssociatedFileRelationship = Value;
        FModified = true;
    }
    public final void setAssociatedFileRelationshipName(String Value)
    {
        // a custom relationship name implies relationship kind 5
        FAssociatedFileRelationship = 5;
        FAssociatedFileRelationshipName = Value;
        FModified = true;
    }

    /**
     * Starts with empty strings, buffers and dates, relationship 0 and no PDF objects or data
     * stream; with both FStreamObj and FDataStream null, save writes nothing.
     */
    public TElPDFFileAttachment()
    {
        super();
        FObjectName = SBStrUtils.EmptyString;
        FFilename = SBStrUtils.EmptyString;
        FUnicodeFilename = SBStrUtils.EmptyString;
        FDescription = SBStrUtils.EmptyString;
        FAttObj = null;
        FStreamObj = null;
        FNamesObj = null;
        byte[][] bufRef = new byte[][] { FZlibOutputBuf };
        SBUtils.setLength(bufRef, 0);
        FZlibOutputBuf = bufRef[0];
        FSubType = SBStrUtils.EmptyString;
        FSize = 0;
        FCreationDate = SBUtils.emptyDateTime();
        FModificationDate = SBUtils.emptyDateTime();
        byte[][] md5Ref = new byte[][] { FMD5Checksum };
        SBUtils.setLength(md5Ref, 0);
        FMD5Checksum = md5Ref[0];
        FAssociatedFileRelationship = 0;
        FAssociatedFilePDFObject = null;
    }

    /**
     * Frees the owned memory stream, releases strings and byte arrays through the same holder
     * pattern, and only nulls the references to PDF objects.
     */
    @Override
    public void Destroy()
    {
        if (FDataStream != null)
        {
            Object[] streamRef = new Object[] { FDataStream };
            SBUtils.freeAndNil(streamRef);
            FDataStream = (TElMemoryStream) streamRef[0];
        }
        String[] strRef = new String[1];
        strRef[0] = FObjectName;
        SBUtils.releaseString(strRef);
        FObjectName = strRef[0];
        strRef[0] = FFilename;
        SBUtils.releaseString(strRef);
        FFilename = strRef[0];
        strRef[0] = FUnicodeFilename;
        SBUtils.releaseString(strRef);
        FUnicodeFilename = strRef[0];
        strRef[0] = FDescription;
        SBUtils.releaseString(strRef);
        FDescription = strRef[0];
        strRef[0] = FSubType;
        SBUtils.releaseString(strRef);
        FSubType = strRef[0];
        byte[][] arrRef = new byte[1][];
        arrRef[0] = FZlibOutputBuf;
        SBUtils.releaseArray(arrRef);
        FZlibOutputBuf = arrRef[0];
        arrRef[0] = FMD5Checksum;
        SBUtils.releaseArray(arrRef);
        FMD5Checksum = arrRef[0];
        FAttObj = null;
        FStreamObj = null;
        FNamesObj = null;
        FAssociatedFilePDFObject = null;
        super.Destroy();
    }

    /**
     * Replaces any previous content with a copy of the whole source stream, from offset 0 to its
     * length, then computes its digest.
     */
    public final void init(TElStream Stream)
    {
        TElHashFunction HF = null;
        if (FDataStream != null)
        {
            Object[] streamRef = new Object[] { FDataStream };
            SBUtils.freeAndNil(streamRef);
            FDataStream = (TElMemoryStream) streamRef[0];
        }
        FDataStream = new TElMemoryStream();
        SBStreams.copyStream(Stream, FDataStream, 0, Stream.getLength(), true);
        // Rewinds before hashing so the digest covers the copied bytes from their start.
        FDataStream.setPosition(0);
        try
        {
            // 28930: MD5 digest algorithm
            HF = new TElHashFunction(28930, null);
            try
            {
                HF.updateStream(FDataStream, 0);
                FMD5Checksum = HF.finish();
            }
            finally
            {
                Object[] hfRef = new Object[] { HF };
                SBUtils.freeAndNil(hfRef);
                HF = (TElHashFunction) hfRef[0];
            }
        }
        catch (java.lang.Exception e)
        {
            // If the handler returns true the error propagates; otherwise the checksum becomes
            // empty and init still records the size and the modified flag.
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
            FMD5Checksum = SBUtils.emptyArray();
        }
        // The size is taken from the source stream, not from the copy.
        FSize = Stream.getLength();
        FModified = true;
    }

    public final void save(TElStream Stream)
    {
        try
        {
            TZlibContext Ctx = new TZlibContext();
            String Filter = "";
            byte[] InBuf = new byte[0];
            TElPDFDictionary DecodeParms = null;
            TElPDFObject FilterObj = null;
            int Predictor = 0;
            int Columns = 0;

            // Decoding happens at most once per content: after it succeeds, FDataStream is set and
            // later calls copy it directly.
            if (FDataStream == null)
            {
                byte[][] inBufRef = new byte[][] { InBuf };
                SBUtils.setLength(inBufRef, 0);
                InBuf = inBufRef[0];
                try
                {
                    if (FStreamObj != null)
                    {
                        // The filter entry may be a name, an indirect reference resolved to its
                        // object, or an array. If absent or an empty array, Filter stays empty; a
                        // name or a one-element array holding a name gives that name; a longer
                        // array or any other type is rejected.
                        FilterObj = FStreamObj.getDict().getItemByName("Filter");
                        if (FilterObj instanceof TElPDFRef)
                            FilterObj = ((TElPDFRef)(FilterObj)).getObj().getObj();
                        Filter = "";
                        if (!(FilterObj instanceof TElPDFName))
                        {
                            if (!(FilterObj instanceof TElPDFArray))
                            {
                                if (FilterObj != null)
                                    throw new EElPDFError(720920, "Unsupported encoding filter");
                            }
                            else if (((TElPDFArray)(FilterObj)).getCount() == 1)
                            {
                                if (((TElPDFArray)(FilterObj)).getItems(0) instanceof TElPDFName)
                                    Filter = ((TElPDFName)((TElPDFArray)(FilterObj)).getItems(0)).getName();
                                else
                                    throw new EElPDFError(720920, "Unsupported encoding filter");
                            }
                            else if (((TElPDFArray)(FilterObj)).getCount() > 1)
                                throw new EElPDFError(720920, "Unsupported encoding filter");
                        }
                        else
                            Filter = ((TElPDFName)(FilterObj)).getName();
                        // The comparison is exact, so only the name FlateDecode selects
                        // decompression.
                        if (SBUtils.compareStr(Filter, "FlateDecode") == 0)
                        {
                            InBuf = FStreamObj.getStream();
                            SBZlib.initializeDecompressionEx(Ctx, true);
                            try
                            {
                                try
                                {
                                    byte[][] outBufRef = new byte[][] { FZlibOutputBuf };
                                    SBUtils.setLength(outBufRef, 0);
                                    FZlibOutputBuf = outBufRef[0];
                                    // The callback is bound by method name and parameter types
                                    // through reflection, so renaming handleZlibOutput or changing
                                    // its signature breaks this only at run time.
                                    SBZlib.decompressEx(Ctx, InBuf, InBuf != null ? InBuf.length : 0, 
                                        new TSBZLibOutputFunc(this, "handleZlibOutput", new Class[] {Class.forName("[B"), Integer.TYPE, TObject.class}), null);
                                }
                                finally
                                {
                                    // The context is finalized even when decompression throws.
                                    SBZlib.finalizeDecompressionEx(Ctx);
                                }
                            }
                            catch (java.lang.Exception e)
                            {
                                // Exceptions the default handler does not claim are wrapped as a
                                // decompression error carrying the original message; claimed ones
                                // are rethrown unchanged.
                                if (!SBUtils.defaultExceptionHandler(e))
                                    throw new EElPDFError(720924, "Decompression error: %s", 
                                        e.getMessage());
                                else
                                    throw e;
                            }

                            // Predictor defaults to 1, meaning none, when DecodeParms or its
                            // Predictor entry is missing. Columns is read only for predictors
                            // above 1, with a default of 1. For example, Predictor 12 with Columns
                            // 5 runs decodePNG over the whole buffer with 5 columns. Any other
                            // value besides 1 that isPNGPredictor rejects raises an error.
                            DecodeParms = SBPDFCore.getDictionaryObjectFromDictionary(FStreamObj.getDict(), "DecodeParms", false);
                            if (DecodeParms == null)
                                Predictor = 1;
                            else
                            {
                                Predictor = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Predictor", 1, false);
                                if (Predictor > 1)
                                    Columns = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Columns", 1, false);
                            }
                            if (Predictor != 1)
                            {
                                if (SBPDFUtils.isPNGPredictor(Predictor))
                                    FZlibOutputBuf = SBPDFUtils.decodePNG(FZlibOutputBuf, 
                                        0, FZlibOutputBuf != null ? FZlibOutputBuf.length : 0, Columns);
                                else
                                    throw new EElPDFError(720927, "Unsupported predictor algorithm: %d", Predictor);
                            }
                        }
                        else
                        {
                            // A non-empty filter other than FlateDecode is rejected; with no
                            // filter the raw stream bytes are used unchanged.
                            if ((Filter == null ? 0 : Filter.length()) > 0)
                                throw new EElPDFError(720920, "Unsupported encoding filter");
                            FZlibOutputBuf = FStreamObj.getStream();
                        }
                        // The write leaves the position at the end; the rewind before copying
                        // below makes the whole content reach the caller.
                        FDataStream = new TElMemoryStream();
                        FDataStream.write(FZlibOutputBuf, 0, FZlibOutputBuf != null ? FZlibOutputBuf.length : 0);
                    }
                }
                finally
                {
                    String[] filterRef = new String[] { Filter };
                    SBUtils.releaseString(filterRef);
                    Filter = filterRef[0];
                }

            }
            // Still null when there was neither init nor a source stream object, in which case
            // nothing is written.
            if (FDataStream != null)
            {
                FDataStream.setPosition(0);
                SBStreams.copyStream(FDataStream, Stream, 0, FDataStream.getLength(), true);
            }
        }
        catch (Throwable thrown)
        {
            // Checked exceptions from the helpers leave unchanged, without save having to declare
            // them.
            throw sneakyThrow(thrown);
        }
    }

    public String getObjectName()
    {
        String result = "";
        result = FObjectName;
        return result;
    }
    public String getFilename()
    {
        String result = "";
        result = FFilename;
        return result;
    }
    public String getUnicodeFilename()
    {
        String result = "";
        result = FUnicodeFilename;
        return result;
    }
    public String getDescription()
    {
        String result = "";
        result = FDescription;
        return result;
    }
    public String getSubType()
    {
        String result = "";
        result = FSubType;
        return result;
    }
    /**
     * Returns 0 until init has run, even when content was decoded by save.
     */
    public long getSize()
    {
        long result = 0;
        result = FSize;
        return result;
    }
    public java.util.Date getCreationDate()
    {
        java.util.Date result = null;
        result = FCreationDate;
        return result;
    }
    public java.util.Date getModificationDate()
    {
        java.util.Date result = null;
        result = FModificationDate;
        return result;
    }
    /**
     * Returns the stored array itself, so a caller that changes it changes the recorded checksum.
     */
    public byte[] getMD5Checksum()
    {
        byte[] result = new byte[0];
        result = FMD5Checksum;
        return result;
    }

    public TElPDFDictionary getAssociatedFilePDFObject()
    {
        TElPDFDictionary result = null;
        result = FAssociatedFilePDFObject;
        return result;
    }
    /**
     * Returns 5 after setAssociatedFileRelationshipName, and 0 after construction.
     */
    public short getAssociatedFileRelationship()
    {
        short result = 0;
        result = FAssociatedFileRelationship;
        return result;
    }
    public String getAssociatedFileRelationshipName()
    {
        String result = "";
        result = FAssociatedFileRelationshipName;
        return result;
    }

    /**
     * Empty hook called once by the static initializer when the class loads.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased at run time, so the original throwable is thrown as is; the
        // declared return type lets callers write throw.
        throw (T) thrown;
    }

}
