package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject {
    protected int fVersion;
    protected TElStream fStream;
    protected TElPDFArray fRoot;
    protected TPDFAssembleType fAssembleType;
    protected TElPDFDictionary fTrailer;
    protected TSBPDFCreateTemporaryStreamEvent fOnCreateTemporaryStream;
    protected TElPDFXRefs FXrefs;
    protected TSBBoolean FFreeTempStream;
    protected boolean FPromptReassemble;
    protected boolean FXRefStreamsUsed;
    protected String FNewLine;
    protected boolean FContainsObjectStreams;
    protected boolean FSkipObjLoadingFromObjStream;
    protected TSBPDFProgressEvent FOnProgress;
    protected TSBPDFCallbackFunc FOnDecryptStream;

    // Scans backwards from LastPosition in chunks of up to 1 KB for a "%%EOF" (or "%%") line;
    // returns the offset just past that line, or the stream length if none is found.
    public final long searchForEOFOffset(TElStream fStream, long LastPosition) {
        byte[] buf = new byte[0];
        byte[] line = new byte[0];
        long result = 0;
        long remaining = 0;
        long lastremaining = 0;
        long crPos = 0;
        long segLen = 0;
        long offset = 0;
        remaining = fStream.getLength();
        if (remaining > 1024) {
            remaining = 1024;
        }
        // Starts up to 1 KB before LastPosition, but the 1 KB cap is set by the whole stream
        // length, so LastPosition is expected to be at least that far in.
        fStream.setPosition(LastPosition - remaining);
        offset = fStream.getPosition();
        // If no marker line is found, the stream length is returned.
        result = fStream.getLength();
        byte[][] lineRef = new byte[][]{line};
        SBUtils.setLength(lineRef, 0);
        line = lineRef[0];
        byte[][] bufRef = new byte[][]{buf};
        SBUtils.setLength(bufRef, (int)(remaining));
        buf = bufRef[0];
        try {
            bufRef = new byte[][]{buf};
            SBPDFCore.readArr(fStream, bufRef);
            buf = bufRef[0];
            // Turns the byte count into the index of the last byte read, where the backward search
            // starts.
            remaining = remaining - 1;
            do {
                lastremaining = remaining;
                bufRef = new byte[][]{buf};
                long[] remainingRef = new long[]{remaining};
                crPos = SBPDFCore.findCrBack(bufRef, remainingRef);
                buf = bufRef[0];
                remaining = remainingRef[0];
                // A CR within two bytes of the previous position only ends a trailing line break,
                // so search again for the CR that starts the line.
                if (lastremaining - crPos <= 2) {
                    bufRef = new byte[][]{buf};
                    remainingRef = new long[]{remaining};
                    crPos = SBPDFCore.findCrBack(bufRef, remainingRef);
                    buf = bufRef[0];
                    remaining = remainingRef[0];
                }
                // Lines starting in the first 64 bytes of the buffer may be cut off, so they are
                // only tested after an earlier chunk is read.
                if (crPos >= 64) {
                    long[] crPosRef = new long[]{crPos};
                    // Moves crPos from the line break to the first byte of the line; the next step
                    // measures segLen up to the following line break.
                    SBPDFCore.skipUntil(buf, crPosRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[]{byte.class}));
                    crPos = crPosRef[0];
                    segLen = crPos;
                    long[] segLenRef = new long[]{segLen};
                    SBPDFCore.skipWhile(buf, segLenRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[]{byte.class}));
                    segLen = segLenRef[0];
                    segLen = segLen - crPos;
                    lineRef = new byte[][]{line};
                    SBUtils.setLength(lineRef, 0);
                    line = lineRef[0];
                    line = SBStrUtils.copy(buf, (int)(crPos), (int)(segLen));
                    lineRef = new byte[][]{line};
                    SBPDFUtils.trimArray(lineRef);
                    line = lineRef[0];
                    if (((SBPDFCore.arrCmp(line, SBUtils.bytesOfString("%%EOF"))) || (SBPDFCore.arrCmp(line, SBUtils.bytesOfString("%%"))))) {
                        // The result points just past the marker text, before its line break; e.g.
                        // offset 5000, crPos 900 and "%%EOF" (5 bytes) give 5905.
                        result = offset + crPos + segLen;
                        break;
                    }
                } else {
                    // Within 64 bytes of the stream start, the search gives up and keeps the
                    // stream length as the result.
                    if (offset <= 64) {
                        break;
                    }
                    if (lastremaining > 128) {
                        if (crPos < 0) {
                            lastremaining = 0;
                        } else {
                            // Keeps bytes up to two past the last CR so the next chunk still ends
                            // with the whole cut-off line.
                            lastremaining = crPos + 2;
                        }
                    }
                    // Steps back so the new 1024-byte window overlaps the old one by lastremaining
                    // + 1 bytes; e.g. crPos 40 means a 981-byte step.
                    remaining = (1023) - (lastremaining);
                    // Clamps the step so the offset never goes below zero.
                    if (remaining >= offset) {
                        remaining = offset;
                    }
                    offset = offset - remaining;
                    fStream.setPosition(offset);
                    bufRef = new byte[][]{buf};
                    SBPDFCore.readArr(fStream, bufRef);
                    buf = bufRef[0];
                    remaining = 1023;
                }
            } while (remaining > 0);
        } finally {
            // Buffers are released even when a read fails.
            bufRef = new byte[][]{buf};
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
            lineRef = new byte[][]{line};
            SBUtils.releaseArray(lineRef);
            line = lineRef[0];
        }
        return result;
    }

    /**
     * fRoot must be a TElPDFRefSortedArray here, otherwise the cast throws ClassCastException.
     */
    public final TElPDFRef findObj(int ObjNumber, int GenNumber) {
        TElPDFRef result = null;
        result = ((TElPDFRefSortedArray)(fRoot)).find(ObjNumber, GenNumber);
        return result;
    }

    /**
     * Returns null when the xref table has no entry for this object and generation.
     */
    public final TElPDFXrefEntry getXRefEntry(int ObjNumber, int GenNumber) {
        TElPDFXrefEntry result = null;
        int i = 0;
        result = null;
        i = FXrefs.find(ObjNumber, GenNumber);
        if (i >= 0) {
            result = FXrefs.getXRefs(i);
        }
        return result;
    }

    public TElStream getStream() {
        TElStream result = null;
        result = fStream;
        return result;
    }

    public void setStream(TElStream __fpc_newval__) {
        fStream = __fpc_newval__;
    }

    public TElPDFArray getRoot() {
        TElPDFArray result = null;
        result = fRoot;
        return result;
    }

    public TElPDFDictionary getTrailer() {
        TElPDFDictionary result = null;
        result = fTrailer;
        return result;
    }

    public void setTrailer(TElPDFDictionary __fpc_newval__) {
        fTrailer = __fpc_newval__;
    }

    public int getVersion() {
        int result = 0;
        result = fVersion;
        return result;
    }

    public TPDFAssembleType getAssembleType() {
        TPDFAssembleType result = TPDFAssembleType.atAppendChanges;
        result = fAssembleType;
        return result;
    }

    public void setAssembleType(TPDFAssembleType __fpc_newval__) {
        fAssembleType = __fpc_newval__;
    }

    public boolean getPromptReassemble() {
        boolean result = false;
        result = FPromptReassemble;
        return result;
    }

    public void setPromptReassemble(boolean __fpc_newval__) {
        FPromptReassemble = __fpc_newval__;
    }

    public boolean getXRefStreamsUsed() {
        boolean result = false;
        result = FXRefStreamsUsed;
        return result;
    }

    public boolean getContainsObjectStreams() {
        boolean result = false;
        result = FContainsObjectStreams;
        return result;
    }

    public boolean getSkipObjLoadingFromObjStream() {
        boolean result = false;
        result = FSkipObjLoadingFromObjStream;
        return result;
    }

    public void setSkipObjLoadingFromObjStream(boolean __fpc_newval__) {
        FSkipObjLoadingFromObjStream = __fpc_newval__;
    }

    public final boolean getEncrypted() {
        boolean result = false;
        result = isEncrypted();
        return result;
    }

    public String getNewLine() {
        String result = "";
        result = FNewLine;
        return result;
    }

    public void setNewLine(String __fpc_newval__) {
        FNewLine = __fpc_newval__;
    }

    /**
     * Returns a deep copy, so changing it has no effect until it is passed back to the setter.
     */
    public TSBPDFCreateTemporaryStreamEvent getOnCreateTemporaryStream() {
        TSBPDFCreateTemporaryStreamEvent result = new TSBPDFCreateTemporaryStreamEvent();
        fOnCreateTemporaryStream.fpcDeepCopy(result);
        return result;
    }

    public void setOnCreateTemporaryStream(TSBPDFCreateTemporaryStreamEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(fOnCreateTemporaryStream);
    }

    public TSBPDFProgressEvent getOnProgress() {
        TSBPDFProgressEvent result = new TSBPDFProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    public void setOnProgress(TSBPDFProgressEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnProgress);
    }

    public TSBPDFCallbackFunc getOnDecryptStream() {
        TSBPDFCallbackFunc result = new TSBPDFCallbackFunc();
        FOnDecryptStream.fpcDeepCopy(result);
        return result;
    }

    public void setOnDecryptStream(TSBPDFCallbackFunc __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnDecryptStream);
    }

    /**
     * The event holders must exist before any setter runs, because setters copy into them.
     */
    public TElPDFFile() {
        fOnCreateTemporaryStream = new TSBPDFCreateTemporaryStreamEvent();
        FFreeTempStream = new TSBBoolean();
        FOnProgress = new TSBPDFProgressEvent();
        FOnDecryptStream = new TSBPDFCallbackFunc();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
