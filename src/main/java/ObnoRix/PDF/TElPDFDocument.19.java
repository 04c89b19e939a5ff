package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;
import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Top-level view of a PDF document: tracks encryption state, pending and removed signatures, empty
 * signature fields and attached files. Once a signature update has been performed, every modifying
 * method refuses to run.
 */
public class TElPDFDocument extends TSBBaseObject
{
    protected TElPDFFile FPDFFile;
    protected TElPDFSecurityHandler FHandler;
    protected ArrayList FSignatureEntries;
    protected ArrayList FRemovedSignatures;
    protected boolean FActivateSecurityHandlers;
    protected boolean FOwnActivatedSecurityHandlers;
    protected TSBPDFProgressEvent FOnProgress;
    protected TSBPDFCreateTemporaryStreamEvent FOnCreateTemporaryStream;
    protected TNotifyEvent FOnDecryptionInfoNeeded;
    protected TSBPDFBeforeSignEvent FOnBeforeSign;
    protected boolean FEncrypted;
    protected boolean FDecrypted;
    protected boolean FOpened;
    protected int FDecryptedObjectsCount;
    protected ArrayList FEmptySigFields;
    protected boolean FCompress;
    protected ArrayList FAttachedFiles;
    protected ArrayList FRemovedAttachedFiles;
    protected int FAssemblyOptions;
    protected boolean FSignatureUpdatePerformed;
    protected boolean FAdobe8Compatibility;
    protected boolean FExtractSignaturesFromPages;
    protected TElPDFLegalContentAttestation FLegalContentAttestation;
    protected short FDecryptionMode;
    protected String FSignatureCustomDataName;
    protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;

    public final void decrypt()
    {
        TElPDFObject EncObj = null;
        if (!getEncrypted())
        {
            throw new EElPDFDocumentError(721166,
                "Document is not encrypted");
        }

        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        if (!((FHandler != null) && FHandler.isEncryptionHandler()))
        {
            throw new EElPDFDocumentError(721154,
                "Security handler not found");
        }

        // Setting decryptor callback
        FPDFFile.setOnDecryptStream(new TSBPDFCallbackFunc(this, "decryptCallback", new Class[] {TElPDFObject.class}));
        // Any mode other than 0 walks strings and streams with the third flag false, then sets the
        // decrypt callback again. Mode 0 passes true and keeps the callback set above.
        if (FDecryptionMode != 0)
        {
            enumerateStringsAndStreams(new TSBPDFCallbackFunc(this, "decryptCallback", new Class[] {TElPDFObject.class}), true,
                false, 0, null, true);
            FPDFFile.setOnDecryptStream(new TSBPDFCallbackFunc(this, "decryptCallback", new Class[] {TElPDFObject.class}));
        }
        else
        {
            enumerateStringsAndStreams(new TSBPDFCallbackFunc(this, "decryptCallback", new Class[] {TElPDFObject.class}), true,
                true, 0, null, true);
        }

        // Remove Encrypt entry from the trailer
        if (FDecryptionMode != 2)
        {
            EncObj = FPDFFile.getTrailer().getItemByName("Encrypt");
            if (EncObj != null)
            {
                ((TElPDFArray)(FPDFFile.getTrailer())).remove(EncObj);
            }
        }

        // The flags are switched before the extraction calls below, so that signature and
        // attachment data is read again from the decrypted objects.
        FEncrypted = false;
        FDecrypted = true;
        // Snapshot of the root object count at the moment of decryption.
        FDecryptedObjectsCount = (int)getDocumentRoot().getCount();

        extractFileSignatureInformation();
        extractAttachedFilesInformation();
    }

    public final int addSignature()
    {
        int result = 0;
        TElPDFSignature Sig = null;
        if (getEncrypted())
        {
            throw new EElPDFDocumentError(721169,
                "Cannot sign encrypted document");
        }

        // A decrypted document can be signed only when it was decrypted in mode 2.
        if (FDecrypted && (FDecryptionMode != 2))
        {
            throw new EElPDFDocumentError(721174,
                "Cannot sign encrypted document. Invalid decryption mode.");
        }

        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        Sig = new TElPDFSignature(this);
        result = FSignatureEntries.add(Sig);
        return result;
    }

    public final int addSignature(int EmptySignatureField)
    {
        int result = 0;
        TElPDFSignature Sig = null;
        TElPDFSignatureInfo EmptySigField = null;
        if (getEncrypted())
        {
            throw new EElPDFDocumentError(721169,
                "Cannot sign encrypted document");
        }

        if (FDecrypted && (FDecryptionMode != 2))
        {
            throw new EElPDFDocumentError(721174,
                "Cannot sign encrypted document. Invalid decryption mode.");
        }

        // Returns -1 without adding anything when EmptySignatureField is negative or not below the
        // count of empty signature fields.
        result = -1;
        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        int lastIndex = 0;
        lastIndex = FSignatureEntries.getCount() - 1;
        // Only one signature may be pending at a time. Any entry whose FCalculated is still false
        // blocks a new one.
        for (int i = 0; i <= lastIndex; i++)
        {
            if (!((TElPDFSignature)(FSignatureEntries.getItem(i))).FCalculated)
            {
                throw new EElPDFDocumentError(721185,
                    "Cannot add more than one signature");
            }
        }

        if ((EmptySignatureField >= 0) && (getEmptySignatureFieldCount() > EmptySignatureField))
        {
            EmptySigField = getEmptySignatureField(EmptySignatureField);

            Sig = new TElPDFSignature(this);
            result = FSignatureEntries.add(Sig);
            // The new signature reuses the empty field's annotation object, name, page and lock
            // settings. FPreserveFieldInfo keeps that field data.
            Sig.FObject = EmptySigField.FAnnotObject;
            Sig.FPreserveFieldInfo = true;
            Sig.setInvisible(false);
            Sig.FSignatureName = EmptySigField.FFieldName;
            Sig.setPage(EmptySigField.getPage());
            Sig.setLockAction(EmptySigField.getRequiredLockAction());
            Sig.getLockFields().setText(EmptySigField.getRequiredLockFields().getText());
            Sig.setLockAllowedChanges(EmptySigField.getRequiredAllowedChanges());
        }

        return result;
    }

    public final TElPDFSignature insertSignature(int Index)
    {
        TElPDFSignature result = null;
        TElPDFSignature Sig = null;
        if (getEncrypted())
        {
            throw new EElPDFDocumentError(721169,
                "Cannot sign encrypted document");
        }

        if (FDecrypted && (FDecryptionMode != 2))
        {
            throw new EElPDFDocumentError(721174,
                "Cannot sign encrypted document. Invalid decryption mode.");
        }

        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        Sig = new TElPDFSignature(this);
        FSignatureEntries.insert(Index, Sig);
        result = Sig;
        return result;
    }

    public final void clearSignatures()
    {
        int i = 0;

        int lastIndex = 0;
        lastIndex = FSignatureEntries.getCount() - 1;
        // Each entry is freed and its slot nulled before clear(), so the list never holds a freed
        // object.
        for (i = 0; i <= lastIndex; i++)
        {
            ((TElPDFSignature)(FSignatureEntries.getItem(i))).Free();
            FSignatureEntries.setItem(i, null);
        }

        FSignatureEntries.clear();
    }

    public final void removeSignature(int Index)
    {
        removeSignature(Index, (short)0);
    }

    public final void removeSignature(int Index, short SigRemoveOption)
    {
        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        if ((Index < 0) || (FSignatureEntries.getCount() <= Index))
        {
            throw new EElPDFError(720899,
                "Index out of bounds (%d)", Index);
        }

        // Removed entries are not freed here. They move to FRemovedSignatures together with the
        // removal option.
        FRemovedSignatures.add(new TElPDFRemovedSignatureInfo(
            (TElPDFSignature)(FSignatureEntries.getItem(Index)), SigRemoveOption));
        FSignatureEntries.removeAt(Index);
    }

    public final void removeEmptySignatureField(int Index)
    {
        removeEmptySignatureField(Index, (short)0);
    }

    public final void removeEmptySignatureField(int Index, short SigRemoveOption)
    {
        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        if ((Index < 0) || (FEmptySigFields.getCount() <= Index))
        {
            throw new EElPDFError(720899,
                "Index out of bounds (%d)", Index);
        }

        // Empty fields share FRemovedSignatures with removed signatures and are recorded with the
        // same option.
        FRemovedSignatures.add(new TElPDFRemovedSignatureInfo(
            (TElPDFSignatureInfo)(FEmptySigFields.getItem(Index)), SigRemoveOption));
        FEmptySigFields.removeAt(Index);
    }

    public final int addAttachedFile()
    {
        int result = 0;
        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        result = FAttachedFiles.add(new TElPDFFileAttachment());
        return result;
    }

    public final void removeAttachedFile(int Index)
    {
        if (FSignatureUpdatePerformed)
        {
            throw new EElPDFSignatureError(721175,
                "Cannot modify document after signature update");
        }

        // The attachment is kept in FRemovedAttachedFiles, not discarded.
        FRemovedAttachedFiles.add(FAttachedFiles.getItem(Index));
        FAttachedFiles.removeAt(Index);
    }

    public final TElDCAsyncState initiateAsyncOperation()
    {
        TElDCAsyncState result = null;
        // The defaults are asmPKCS1, no DC parameters and empty user data. The other overloads
        // replace only the arguments they take.
        result = internalInitiateAsyncOperation(TSBDCAsyncSignMethod.asmPKCS1, null, SBUtils.emptyArray());
        return result;
    }

    public final TElDCAsyncState initiateAsyncOperation(TSBDCAsyncSignMethod AsyncSignMethod)
    {
        TElDCAsyncState result = null;
        result = internalInitiateAsyncOperation(AsyncSignMethod, null, SBUtils.emptyArray());
        return result;
    }

    public final TElDCAsyncState initiateAsyncOperation(TElDCParameters Pars)
    {
        TElDCAsyncState result = null;
        result = internalInitiateAsyncOperation(TSBDCAsyncSignMethod.asmPKCS1, Pars, SBUtils.emptyArray());
        return result;
    }

    public final TElDCAsyncState initiateAsyncOperation(byte[] UserData)
    {
        TElDCAsyncState result = null;
        result = internalInitiateAsyncOperation(TSBDCAsyncSignMethod.asmPKCS1, null, UserData);
        return result;
    }

    public final TElDCAsyncState initiateAsyncOperation(TSBDCAsyncSignMethod AsyncSignMethod, byte[] UserData)
    {
        TElDCAsyncState result = null;
        result = internalInitiateAsyncOperation(AsyncSignMethod, null, UserData);
        return result;
    }

    public final TElDCAsyncState initiateAsyncOperation(TElDCParameters Pars, byte[] UserData)
    {
        TElDCAsyncState result = null;
        result = internalInitiateAsyncOperation(TSBDCAsyncSignMethod.asmPKCS1, Pars, UserData);
        return result;
    }

    /**
     * Writes the completed signature into the placeholder left in Stream by the asynchronous
     * start. The signature offset and length are read back from the handler's async data.
     */
    public final void completeAsyncOperation(TElStream Stream, TElDCAsyncState AsyncState, 
        TElPDFSecurityHandler Handler)
    {
        byte[] Buf = new byte[0];
        byte[] SigBuf = new byte[0];
        byte[] ComplSigBuf = new byte[0];
        String ComplSigStr = "";
        long SigOffset = 0;
        int i = 0;
        int SigLen = 0;
        TElRelativeDistinguishedName AsyncPars = null;
        if (Handler == null)
        {
            throw new EElPDFError(721154,
                "Security handler not found");
        }

        // An empty result leaves AsyncPars with no entries, and the bounds check below then fails.
        Buf = Handler.extractAsyncData(AsyncState);
        AsyncPars = new TElRelativeDistinguishedName();
        try
        {
            if ((Buf != null ? Buf.length : 0) > 0)
            {
                AsyncPars.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0, false);
            }

            try
            {
                // A value of -1 marks "not found", so a missing offset or length entry is rejected
                // by the check below.
                SigOffset = -1;
                SigLen = -1;

                int lastIndex = 0;
                lastIndex = AsyncPars.getCount() - 1;
                for (i = 0; i <= lastIndex; i++)
                {
                    if (SBUtils.compareContent(AsyncPars.getOID(i), TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_SIGNATURE_OFFSET)))
                    {
                        SigOffset = SBStrUtils.strToInt64(SBUtils.stringOfBytes(
                            AsyncPars.getValue(i)));
                    }
                    else if (SBUtils.compareContent(AsyncPars.getOID(i), TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_SIGNATURE_LENGTH)))
                    {
                        SigLen = SBStrUtils.strToInt(SBUtils.stringOfBytes(AsyncPars.getValue(i)));
                    }
                }

                // The placeholder must lie wholly inside the stream. For example, offset 1000 and
                // length 8192 need a stream of at least 9192 bytes.
                if (((SigOffset < 0) || (SigLen < 0)) || (SigOffset + SigLen > Stream.getLength()))
                {
                    throw new EElPDFError(721211,
                        "Bad asynchronous operation state");
                }

                // Read the hex-encoded signature placeholder
                Stream.setPosition(SigOffset + 1);
                byte[][] bufRef = new byte[][] {Buf};
                SBUtils.setLength(bufRef, SigLen);
                Buf = bufRef[0];
                Stream.read(Buf, 0, Buf != null ? Buf.length : 0);
                SigBuf = SBEncoding.base16DecodeString(SBUtils.stringOfBytes(Buf));
            }
            catch (Exception E)
            {
                // Any failure while parsing the values, reading or hex-decoding becomes "bad
                // state", unless defaultExceptionHandler returns true. In that case the original
                // exception is passed on.
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    throw new EElPDFError(721211,
                        "Bad asynchronous operation state");
                }
                throw E;
            }

            ComplSigBuf = Handler.completeAsyncSign(SigBuf, AsyncState);
            ComplSigStr = SBUtils.binaryToString(ComplSigBuf);
            // The completed signature's string form must fit within SigLen characters. A shorter
            // one overwrites only the start of the placeholder, and the remaining characters stay
            // as they were.
            if ((ComplSigStr == null ? 0 : ComplSigStr.length()) > SigLen)
            {
                throw new EElPDFError(721176, "No enough space for signature");
            }

            ComplSigBuf = SBUtils.bytesOfString(ComplSigStr);
            // The write starts at the same position used for the read, so the placeholder is
            // replaced in place and the bytes around it are untouched.
            Stream.setPosition(SigOffset + 1);
            Stream.write(ComplSigBuf, 0, ComplSigBuf != null ? ComplSigBuf.length : 0);
        }
        finally
        {
            // AsyncPars is freed and all buffers and the string are released on every path,
            // including after errors.
            Object[] parsRef = new Object[] {AsyncPars};
            SBUtils.freeAndNil(parsRef);
            AsyncPars = (TElRelativeDistinguishedName)parsRef[0];
            byte[][] bufRef = new byte[][] {Buf};
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
            byte[][] sigBufRef = new byte[][] {SigBuf};
            SBUtils.releaseArray(sigBufRef);
            SigBuf = sigBufRef[0];
            byte[][] complSigBufRef = new byte[][] {ComplSigBuf};
            SBUtils.releaseArray(complSigBufRef);
            ComplSigBuf = complSigBufRef[0];
            String[] complSigStrRef = new String[] {ComplSigStr};
            SBUtils.releaseString(complSigStrRef);
            ComplSigStr = complSigStrRef[0];
        }
    }

    public final void reloadRevocationInfoFromDSS()
    {
        // Refills the existing FDSSRevocationInfo object, so callers holding it see the reloaded
        // data.
        extractRevocationInfoFromDSS(FDSSRevocationInfo);
    }


    public boolean getDecrypted()
    {
        boolean result = false;
        result = FDecrypted;
        return result;
    }

    public TElPDFSecurityHandler getEncryptionHandler()
    {
        TElPDFSecurityHandler result = null;
        result = FHandler;
        return result;
    }
    public final void setEncryptionHandler(TElPDFSecurityHandler value)
    {
        setHandler(value);
    }

    public boolean getOpened()
    {
        boolean result = false;
        result = FOpened;
        return result;
    }

    public final int getSignatureCount()
    {
        int result = 0;
        // Counts only the signature entries. Empty fields and removed signatures are not included.
        result = getSignatureEntryCount();
        return result;
    }

    public int getAssemblyOptions()
    {
        int result = 0;
        result = FAssemblyOptions;
        return result;
    }
    public void setAssemblyOptions(int value)
    {
        FAssemblyOptions = value;
    }

    public TElPDFFile getPDFFile()
    {
        TElPDFFile result = null;
        result = FPDFFile;
        return result;
    }

    public short getDecryptionMode()
    {
        short result = 0;
        result = FDecryptionMode;
        return result;
    }

    public boolean getAdobe8Compatibility()
    {
        boolean result = false;
        result = FAdobe8Compatibility;
        return result;
    }
    public void setAdobe8Compatibility(boolean value)
    {
        FAdobe8Compatibility = value;
    }

    public boolean getExtractSignaturesFromPages()
    {
        boolean result = false;
        result = FExtractSignaturesFromPages;
        return result;
    }
    public void setExtractSignaturesFromPages(boolean value)
    {
        FExtractSignaturesFromPages = value;
    }

    public String getSignatureCustomDataName()
    {
        String result = "";
        result = FSignatureCustomDataName;
        return result;
    }
    public void setSignatureCustomDataName(String value)
    {
        FSignatureCustomDataName = value;
    }

    public TElPDFLegalContentAttestation getLegalContentAttestation()
    {
        TElPDFLegalContentAttestation result = null;
        result = FLegalContentAttestation;
        return result;
    }

    public TElPDFPublicKeyRevocationInfo getDSSRevocationInfo()
    {
        TElPDFPublicKeyRevocationInfo result = null;
        result = FDSSRevocationInfo;
        return result;
    }

    public boolean getActivateSecurityHandlers()
    {
        boolean result = false;
        result = FActivateSecurityHandlers;
        return result;
    }
    public void setActivateSecurityHandlers(boolean value)
    {
        FActivateSecurityHandlers = value;
    }

    public boolean getOwnActivatedSecurityHandlers()
    {
        boolean result = false;
        result = FOwnActivatedSecurityHandlers;
        return result;
    }
    public void setOwnActivatedSecurityHandlers(boolean value)
    {
        FOwnActivatedSecurityHandlers = value;
    }

    public boolean getCompress()
    {
        boolean result = false;
        result = FCompress;
        return result;
    }
    public void setCompress(boolean value)
    {
        FCompress = value;
    }

    public TSBPDFProgressEvent getOnProgress()
    {
        TSBPDFProgressEvent result = null;
        // Returns a deep copy, so changing the result does not change the stored handler.
        result = new TSBPDFProgressEvent();
        ((FpcBaseProcVarType)FOnProgress).fpcDeepCopy(result);
        return result;
    }
    public void setOnProgress(TSBPDFProgressEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnProgress);
    }

    public TSBPDFCreateTemporaryStreamEvent getOnCreateTemporaryStream()
    {
        TSBPDFCreateTemporaryStreamEvent result = null;
        // Returns a deep copy, so changing the result does not change the stored handler.
        result = new TSBPDFCreateTemporaryStreamEvent();
        ((FpcBaseProcVarType)FOnCreateTemporaryStream).fpcDeepCopy(result);
        return result;
    }
    public void setOnCreateTemporaryStream(TSBPDFCreateTemporaryStreamEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnCreateTemporaryStream);
    }

    public TNotifyEvent getOnDecryptionInfoNeeded()
    {
        TNotifyEvent result = null;
        // Returns a deep copy, so changing the result does not change the stored handler.
        result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnDecryptionInfoNeeded).fpcDeepCopy(result);
        return result;
    }
    public void setOnDecryptionInfoNeeded(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDecryptionInfoNeeded);
    }

    public TSBPDFBeforeSignEvent getOnBeforeSign()
    {
        TSBPDFBeforeSignEvent result = null;
        // Returns a deep copy, so changing the result does not change the stored handler.
        result = new TSBPDFBeforeSignEvent();
        ((FpcBaseProcVarType)FOnBeforeSign).fpcDeepCopy(result);
        return result;
    }
    public void setOnBeforeSign(TSBPDFBeforeSignEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnBeforeSign);
    }

    public static void fpc_init_typed_consts_helper()
    {

    }

}
