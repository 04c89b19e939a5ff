/*
 * Holds one signature of a PDF document and runs the checks and edits on it. validate hashes the
 * stored byte ranges of the owner's stream through the security handler and checks the digest. For
 * type 2 it also compares each reference entry's digest. getSignedVersion and isDocumentSigned
 * check that the two byte ranges surround the contents string and reach the file's end.
 * getSignedVersion copies the covered bytes, while isDocumentSigned only returns true or false.
 * update and timestamp get a new signature value from the handler, keep a copy if it fits the
 * existing contents string, and set the owner's FSignatureUpdatePerformed flag, after which both
 * refuse to run for that document. Page placement lives in the widget props' boolean array, where
 * the first true index counts as the page.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Keeps both the descriptive signature properties and the parsed objects, the contents string and
 * byte ranges, needed to check the signature against the owner's stream.
 */
public class TElPDFSignature extends TObject
{
    /**
     * Document whose stream is hashed and copied. setHandler points the handler's FDocument at it.
     * Destroy only drops the reference and does not free it.
     */
    protected TElPDFDocument FOwner;
    protected String FAuthorName;
    protected TElMemoryCertStorage FCertStorage;
    protected String FContactInfo;

    protected String FLocation;
    protected String FReason;
    protected String FSignatureName;
    
    protected short FSignatureType;
    protected Date FSigningTime;
    /**
     * Owned list of TElPDFSigRefEntry. Entries are freed by deleteEntry, clearSigRefEntries and
     * Destroy. validate reads them only for signature type 2.
     */
    protected ArrayList FSigRefEntries;
    protected boolean FValid;
    protected TElPDFSecurityHandler FHandler;
    /**
     * Owned list of TElPDFByteRange, hashed in list order by validate. getSignedVersion, update
     * and timestamp throw unless it holds exactly two, and isDocumentSigned returns false unless
     * it does.
     */
    protected ArrayList FByteRanges;
    protected boolean FCalculated;

    protected TElPDFObject FObject;
    protected TElPDFSignatureWidgetProps FWidgetProps;

    /**
     * The signature contents string. Its original offset and size mark the gap between the two
     * byte ranges, and its string length limits how long an updated signature value may be.
     */
    protected TElPDFString FContentsObj;
    protected TElPDFArray FByteRangeObj;
    protected boolean FInvisible;
    protected short FAllowedChanges;
    protected boolean FPreserveFieldInfo;
    protected boolean FUseHexEncoding;
    protected boolean FDisableDocMDPTransformDigestValue;
    protected boolean FDisableFieldMDPTransformDigestValue;
    protected short FMDPHashAlgorithm;

    /**
     * Copy of the value made by update or timestamp. It is empty from construction until one of
     * them succeeds.
     */
    protected byte[] FUpdatedSigValue;

    protected int FExtraSpace;
    protected boolean FEmptyField;
    protected boolean FExplicitElementSignature;
    protected TElPDFObject FExplicitElement;
    protected byte[] FCustomData;
    protected TPDFStringEncoding FCustomDataEncoding;
    
    protected int FOptions;
    
    protected short FLockAction;
    protected TElStringList FLockFields;
    protected short FLockAllowedChanges;

    /**
     * Runs the empty helper at class load.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Returns the index of the first true entry in PagesToPlaceOn, or -1 if none is true. For
     * example [false, true, true] gives 1, so with several pages flagged only the first is
     * reported.
     */
    public final int getPage()
    {
        int result = 0;
        
        int I = 0;
        
        // A null array counts as length zero, so the loop is skipped and -1 is returned.
        for (I = 0; I <= ((FWidgetProps.FPagesToPlaceOn != null ? FWidgetProps.FPagesToPlaceOn.length : 0) - 1); I++)
        {
            if (FWidgetProps.FPagesToPlaceOn[I])
            {
                result = I; 
                return result;
            }
        }
        result = -1;        
        return result;
    }
    
    /**
     * Checks the index itself and throws EElPDFError with the index in the message, instead of
     * passing a bad index on to the list.
     */
    protected final TElPDFSigRefEntry getSigRefEntries(int Index)
    {
        TElPDFSigRefEntry result = null;
        
        if (Index < 0 || FSigRefEntries.getCount() <= Index)
            throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
        result = (TElPDFSigRefEntry)FSigRefEntries.getItem(Index);        
        return result;
    }
    
    protected final int getSigRefEntryCount()
    {
        int result = 0;
        
        result = FSigRefEntries.getCount();        
        return result;
    }
    
    /**
     * Same bounds rule as getSigRefEntries: any index below 0 or at or beyond the count throws
     * EElPDFError.
     */
    protected final TElPDFByteRange getByteRanges(int Index)
    {
        TElPDFByteRange result = null;
        
        if (Index < 0 || FByteRanges.getCount() <= Index)
            throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
        result = (TElPDFByteRange)FByteRanges.getItem(Index);        
        return result;
    }
    
    protected final int getByteRangeCount()
    {
        int result = 0;
        
        result = FByteRanges.getCount();        
        return result;
    }
    
    /**
     * Makes a new range owned by FByteRanges and returns whatever FByteRanges.add returns.
     */
    protected final int addByteRange(int StartOffset, int Count)
    {
        int result = 0;
        
        TElPDFByteRange R = null;
        
        R = new TElPDFByteRange();
        R.setStartOffset(StartOffset);
        R.setCount(Count);        
        result = FByteRanges.add(R);        
        return result;
    }
    
    /**
     * Frees the range before removing its slot, so the list never holds a freed range.
     */
    protected final void removeByteRange(int Index)
    {        
        ((TElPDFByteRange)(FByteRanges.getItem(Index))).Free();
        
        FByteRanges.removeAt(Index);
    }
    
    /**
     * Frees each range and nulls its slot before clearing the list. Destroy calls this before
     * freeing the list itself.
     */
    protected final void clearByteRanges()
    {
        
        for (int I = 0; I <= (FByteRanges.getCount() - 1); I++)
        {
            ((TElPDFByteRange)(FByteRanges.getItem(I))).Free();
            FByteRanges.setItem(I, null);
        }
        FByteRanges.clear();
    }
    
    /**
     * Moves the placement from the current first flagged page to Value. For example, current 0 and
     * Value 3 clears flag 0 and sets flag 3, so getPage then returns 3. A negative Value only
     * clears, so getPage returns -1 unless another page is still flagged. If Value already equals
     * the page, nothing changes.
     */
    public final void setPage(int Value)
    {
        int CurPage = 0;
        
        CurPage = getPage();
        if (CurPage != Value)
        {
            if (CurPage >= 0)
                FWidgetProps.tElPDFSignatureWidgetProps$PagesToPlaceOn$public$setter$745(CurPage, false);
            if (Value >= 0)
                FWidgetProps.tElPDFSignatureWidgetProps$PagesToPlaceOn$public$setter$745(Value, true);
        }
    }
    
    /**
     * Links the handler back to the owning document, so validate and the EOF searches can reach
     * the stream through FHandler. A null value only detaches the handler.
     */
    public final void setHandler(TElPDFSecurityHandler Value)
    {
        FHandler = Value;
        if (Value != null)
            Value.FDocument = FOwner;
    }
    
    /**
     * The new entry is owned by FSigRefEntries and freed with it.
     */
    protected final TElPDFSigRefEntry addEntry()
    {
        TElPDFSigRefEntry result = null;
        
        result = new TElPDFSigRefEntry();
        FSigRefEntries.add(result);        
        return result;
    }
    
    /**
     * Removes the entry from the list, then frees it through freeAndNil on a one-element array.
     * The write-back only changes the local parameter, not the caller's reference.
     */
    protected final void deleteEntry(TElPDFSigRefEntry Value)
    {
        FSigRefEntries.remove(Value);
        
        Object[] entry = new Object[] { Value };
        SBUtils.freeAndNil(entry);
        Value = (TElPDFSigRefEntry)entry[0];
    }
    
    /**
     * Frees every entry and nulls its slot before clearing, so cleared slots never point at freed
     * entries.
     */
    protected final void clearSigRefEntries()
    {
        
        for (int I = 0; I <= (FSigRefEntries.getCount() - 1); I++)
        {
            ((TElPDFSigRefEntry)(FSigRefEntries.getItem(I))).Free();
            FSigRefEntries.setItem(I, null);
        }
        FSigRefEntries.clear();
    }
    
    /**
     * Sets defaults: signature type 1, MDP hash algorithm 1, lock allowed changes 3, lock action
     * 255, hex custom-data encoding, empty strings and empty byte arrays.
     */
    public TElPDFSignature(TElPDFDocument Owner)
    {
        FOwner = Owner;
        FAuthorName = SBStrUtils.EmptyString;
        FContactInfo = SBStrUtils.EmptyString;
        FLocation = SBStrUtils.EmptyString;
        FReason = SBStrUtils.EmptyString;
        FSignatureName = SBStrUtils.EmptyString;
        FHandler = null;
        FCertStorage = null;
        FSignatureType = 1;
        FSigningTime = SBUtils.emptyDateTime();
        FSigRefEntries = new ArrayList();
        FByteRanges = new ArrayList();
        FValid = false;
        FCalculated = false;
        FObject = null;
        FWidgetProps = new TElPDFSignatureWidgetProps(this);
        // Flags page 0 only if the widget props gave a non-empty array, so a new signature reports
        // page 0 through getPage.
        if ((FWidgetProps.FPagesToPlaceOn != null ? FWidgetProps.FPagesToPlaceOn.length : 0) > 0)
            FWidgetProps.FPagesToPlaceOn[0] = true;
        FContentsObj = null;
        FByteRangeObj = null;
        FInvisible = false;
        FPreserveFieldInfo = false;
        FUseHexEncoding = false;
        FMDPHashAlgorithm = 1;
        FDisableDocMDPTransformDigestValue = false;
        FDisableFieldMDPTransformDigestValue = false;
        FExtraSpace = 0;
        FEmptyField = false;
        FExplicitElementSignature = false;
        FExplicitElement = null;
        // The one-element array lets SBUtils.setLength replace the reference, and the result is
        // read back into the field. The same pattern recurs throughout the class.
        byte[][] updatedSigValue = new byte[][] { FUpdatedSigValue };
        SBUtils.setLength(updatedSigValue, 0);
        FUpdatedSigValue = updatedSigValue[0];

        byte[][] customData = new byte[][] { FCustomData };
        SBUtils.setLength(customData, 0);
        FCustomData = customData[0];

        FAllowedChanges = 0;
        FLockAllowedChanges = 3;
        FOptions = 0;
        
        FLockAction = 255;
        FLockFields = new TElStringList();
        FCustomDataEncoding = TPDFStringEncoding.seHexadecimal;
    }
    
    /**
     * Frees the owned objects: reference entries, byte ranges, widget props and lock fields. It
     * releases the strings and byte arrays. It only nulls the owner, handler, contents, byte-range
     * and explicit-element references without freeing them. The inherited Destroy runs last.
     */
    @Override
    public void Destroy()
    {
        // clearSigRefEntries must run while the list still exists, because it reaches the entries
        // through it. The same order applies to clearByteRanges below.
        clearSigRefEntries();
        Object[] sigRefEntries = new Object[] { FSigRefEntries };
        SBUtils.freeAndNil(sigRefEntries);
        FSigRefEntries = (ArrayList)sigRefEntries[0];
        clearByteRanges();
        Object[] byteRanges = new Object[] { FByteRanges };
        SBUtils.freeAndNil(byteRanges);
        FByteRanges = (ArrayList)byteRanges[0];
        Object[] widgetProps = new Object[] { FWidgetProps };
        SBUtils.freeAndNil(widgetProps);
        FWidgetProps = (TElPDFSignatureWidgetProps)widgetProps[0];
        Object[] lockFields = new Object[] { FLockFields };
        SBUtils.freeAndNil(lockFields);
        FLockFields = (TElStringList)lockFields[0];
        String[] authorName = new String[] { FAuthorName };
        SBUtils.releaseString(authorName);
        FAuthorName = authorName[0];
        String[] contactInfo = new String[] { FContactInfo };
        SBUtils.releaseString(contactInfo);
        FContactInfo = contactInfo[0];
        String[] location = new String[] { FLocation };
        SBUtils.releaseString(location);
        FLocation = location[0];
        String[] reason = new String[] { FReason };
        SBUtils.releaseString(reason);
        FReason = reason[0];
        String[] signatureName = new String[] { FSignatureName };
        SBUtils.releaseString(signatureName);
        FSignatureName = signatureName[0];
        byte[][] updatedSigValue = new byte[][] { FUpdatedSigValue };
        SBUtils.releaseArray(updatedSigValue);
        FUpdatedSigValue = updatedSigValue[0];
        byte[][] customData = new byte[][] { FCustomData };
        SBUtils.releaseArray(customData);
        FCustomData = customData[0];
        FHandler = null;
        FOwner = null;
        FContentsObj = null;
        FByteRangeObj = null;
        FExplicitElement = null;

        super.Destroy();
    }
    
    /**
     * Runs the strict check, so type 2 reference digests are compared.
     */
    public final boolean validate()
    {
        boolean result = false;

        result = validate(false);        
        return result;
    }
    
    /**
     * Returns false without throwing for types outside 1 to 3, as long as a handler is set. For
     * types 1 to 3 the result is the handler's verdict on the byte-range digest. For type 2 each
     * reference digest can also turn a valid result into false.
     */
    public final boolean validate(boolean MDPLiberalMode)
    {
        // Carries this object into the static hashStreamChunk, which reaches the handler through
        // it.
        ValidateVars nestedVars = new ValidateVars();
        
        byte[] Hash = new byte[0];
        boolean result = false;
        
        long OldPos = 0;
        int NeededLen = 0;
        int I = 0;

        nestedVars.$self = this;
        Hash = SBUtils.emptyArray();
        result = false;

        try
        {            
            // The handler is checked before the type, so a missing handler throws even for types
            // that are never verified.
            if (FHandler == null)
                throw new EElPDFSignatureError(721156, "No security handler available");

            // Only signature types 1 to 3 are verified over the byte ranges
            if (getSignatureType() >= 1 && getSignatureType() <= 3)
            {
                
                if (FHandler.FDocument == null || FHandler.FDocument.FStream == null)
                    throw new EElPDFSignatureError(720966, "Document not available");
                // The position is saved so the finally block can restore it, even if
                // initialization or hashing throws.
                OldPos = FHandler.FDocument.FStream.getPosition();
                try
                {
                    // Verification setup must come before beginHashCalculation, and every
                    // hashBlock call falls between begin and endHashCalculation.
                    FHandler.initializeVerifying(FOwner.FPDFFile);

                    FHandler.beginHashCalculation();                    
                    int byteRangeLimit = getByteRangeCount() - 1;
                    // Ranges are hashed in list order. For example, ranges (0, 1000) and (1500,
                    // 500) feed bytes 0-999 and then 1500-1999, skipping the 500 bytes between
                    // them.
                    for (I = 0; I <= byteRangeLimit; I++)
                    {
                        hashStreamChunk(nestedVars, FHandler.FDocument.FStream,
                                getByteRanges(I).getStartOffset(),
                                getByteRanges(I).getCount());
                    }
                    Hash = FHandler.endHashCalculation();                    
                }
                finally{
                    FHandler.FDocument.FStream.setPosition(OldPos);
                }

                // A null hash is passed with length 0.
                result = FHandler.validateHash(Hash, 0, Hash != null ? Hash.length : 0);

                // Reference digests are only checked when the byte-range hash already validated.
                if (getSignatureType() == 2
                        && result)
                {
                    // A type 2 signature with no reference entries throws rather than returning
                    // false.
                    if (0 == getSigRefEntryCount())
                        throw new EElPDFSignatureError(721161, "Invalid signature reference");
                    if (!FHandler.FDocument.documentSupportsMDP())
                        throw new EElPDFDocumentError(720968, "Unsupported document format");
                    
                    // Liberal mode skips the per-entry comparison and keeps the validateHash
                    // result.
                    if (!MDPLiberalMode)
                    {
                        int sigRefLimit = getSigRefEntryCount() - 1;
                        for (I = 0; I <= sigRefLimit; I++)
                        {
                            // Hash is reused for each entry and overwritten each time. The finally
                            // block releases only the last value.
                            Hash = FHandler.calculateObjectHash(nestedVars.$self,
                                    getSigRefEntries(I));
                            // Digest method 1 yields 16-byte digests, method 2 yields 20-byte digests
                            switch (getSigRefEntries(I).getDigestMethod())
                            {
                                case 1:
                                    NeededLen = 16;
                                    break;
                                case 2:
                                    NeededLen = 20;
                                    break;
                                default:
                                    throw new EElPDFSignatureError(721158,
                                            "Unsupported digest algorithm");
                            }
                            // The stored digest length is checked before comparing, so a
                            // wrong-length digest throws rather than giving false.
                            if ((getSigRefEntries(I).FDigestValue != null ? getSigRefEntries(I).FDigestValue.length : 0)
                                    != NeededLen)
                                throw new EElPDFSignatureError(721160, "Invalid digest");
                            // Once result is false it stays false, but the loop goes on. Later
                            // entries can still throw on an unknown digest method or a bad length.
                            if (!result || !SBUtils.compareMem(Hash, getSigRefEntries(I).FDigestValue))
                                result = false;
                            else
                                result = true;
                        }
                    }
                }
            }            
        } finally {
            byte[][] hash = new byte[][] { Hash };
            SBUtils.releaseArray(hash);
            Hash = hash[0];
        }
        return result;
    }

    /**
     * Hashes Count bytes starting at StartOffset in blocks of up to 8192 bytes. For example, Count
     * 20000 reads 8192, 8192 and then 3616. It stops when Count reaches zero or a read returns no
     * bytes.
     */
    public static final void hashStreamChunk(final ValidateVars nestedVars,
            TElStream Stream, int StartOffset, int Count)
    {        
        byte[] Buf = new byte[0];
        int ToRead = 0;
        int ActualRead = 0;
        
        byte[][] buffer = new byte[][] { Buf };
        SBUtils.setLength(buffer, 8192);
        Buf = buffer[0];
        try
        {            
            Stream.setPosition(StartOffset);
            do
            {
                // This return still passes through the finally block, so the buffer is released.
                if (!(Count > 0))
                    return;
                // min keeps the last read from going past the range, as in the 3616-byte tail
                // above.
                ToRead = (int)SBUtils.min(Count, Buf != null ? Buf.length : 0);
                ActualRead = Stream.read(Buf, 0, ToRead);
                nestedVars.$self.FHandler.hashBlock(Buf, 0, ActualRead);
                Count = Count - ActualRead;
            } while (!(ActualRead == 0));            
        } finally {
            byte[][] releasedBuffer = new byte[][] { Buf };
            SBUtils.releaseArray(releasedBuffer);
            Buf = releasedBuffer[0];
        }
    }

    /**
     * Writes the signed revision to Stream after checking the layout. The first range must start
     * at 0 and end where the contents string begins, and the second must start right after it. If
     * the second range ends before the file's end, an EOF offset found from that end must lie
     * inside the second range.
     */
    public final void getSignedVersion(TElStream Stream)
    {
        TElPDFByteRange BR = null;
        long Count = 0;
        long Offset = 0;
        long OldPos = 0;
        
        if (FOwner != null)
        {

            if (!FOwner.getOpened())
                throw new EElPDFSignatureError(720967, "Document is not opened");

            if (FContentsObj != null)
            {

                // Only a two-range layout is accepted. Any other count throws here instead of
                // being checked further.
                if (FByteRanges.getCount() != 2)
                    throw new EElPDFSignatureError(721164, "Invalid signature byte range");
                
                Offset = ((TElPDFObject)(FContentsObj)).getOrigOffset();
                BR = (TElPDFByteRange)(FByteRanges.getItem(0));

                if (BR.getStartOffset() != 0 || BR.getStartOffset() + BR.getCount() != Offset)
                    throw new EElPDFSignatureError(721165,
                            "Byte range does not cover the entire document");

                BR = (TElPDFByteRange)(FByteRanges.getItem(1));
                if (BR.getStartOffset() != Offset + ((TElPDFObject)(FContentsObj)).getSize())
                    throw new EElPDFSignatureError(721165,
                            "Byte range does not cover the entire document");

                
                // This branch reads through FHandler's document, so a handler must be set when the
                // ranges stop short of the file's end.
                if (BR.getStartOffset() + BR.getCount() < FOwner.getPDFFile().getStream().getLength())
                {
                    OldPos = FHandler.getDocument().FStream.getPosition();
                    try
                    {
                        // The search starts at the end of the second range. Its result must then
                        // fall between that range's start and end, inclusive.
                        Offset = FHandler.getDocument().getPDFFile().searchForEOFOffset(
                                FHandler.getDocument().FStream,
                                BR.getStartOffset() + BR.getCount());                        
                    } finally {
                        // The restore in the finally block keeps the stream position unchanged for
                        // the caller, even if the search throws.
                        FHandler.getDocument().FStream.setPosition(OldPos);
                    }

                    if (BR.getStartOffset() > Offset || BR.getStartOffset() + BR.getCount() < Offset)
                        throw new EElPDFSignatureError(721165,
                                "Byte range does not cover the entire document");
                }
 
                // The length covers both ranges plus the contents gap. For example, ranges (0,
                // 1000) and (1500, 500) with a 500-byte contents string give 2000, so bytes 0-1999
                // are copied.
                Count = ((TElPDFByteRange)(FByteRanges.getItem(1))).getCount()
                        + ((TElPDFObject)(FContentsObj)).getSize()
                        + ((TElPDFByteRange)(FByteRanges.getItem(0))).getCount();

                SBStreams.copyStream(FOwner.FStream, Stream,
                        ((TElPDFByteRange)(FByteRanges.getItem(0))).getStartOffset(), Count, true);

            }
            else
                throw new EElPDFSignatureError(721163, "Invalid signature contents");
        }
        else
            
            throw new EElPDFSignatureError(720966, "Document not found");
    }
    
    /**
     * Runs the same layout checks as getSignedVersion but returns false instead of throwing. It
     * throws only when there is no owner or the document is not opened.
     */
    public final boolean isDocumentSigned()
    {
        boolean result = false;
        
        TElPDFByteRange BR = null;
        long Offset = 0;
        long OldPos = 0;
        result = false;
        
        if (FOwner != null)
        {

            if (!FOwner.getOpened())
                throw new EElPDFSignatureError(720967, "Document is not opened");

            // No contents string, or any range count other than two, means not signed.
            if (FContentsObj == null || FByteRanges.getCount() != 2)
                return result;

            BR = (TElPDFByteRange)FByteRanges.getItem(0);

            if (BR.getStartOffset() != 0)
                return result;

            // For types other than 1 and 2, the first range only has to end before the second
            // starts, without matching the contents offset. For example, (0, 1000) and (1000, ...)
            // fails because 1000 >= 1000.
            if (getSignatureType() != 1
                    && getSignatureType() != 2)
            {
                if (BR.getStartOffset() + BR.getCount()
                        >= ((TElPDFByteRange)FByteRanges.getItem(1)).getStartOffset())
                    return result;
                BR = (TElPDFByteRange)FByteRanges.getItem(1);
            }
            else
            {
                // Types 1 and 2 need the gap to match the contents string exactly: the first range
                // ends at its original offset, and the second starts at that offset plus its size.
                Offset = ((TElPDFObject)FContentsObj).getOrigOffset();

                if (BR.getStartOffset() + BR.getCount() != Offset)
                    return result;

                BR = (TElPDFByteRange)FByteRanges.getItem(1);
                if (BR.getStartOffset() != Offset + ((TElPDFObject)FContentsObj).getSize())
                    return result;
            }

            // Same EOF rule as getSignedVersion. The handler's document stream is searched and its
            // position restored.
            if (BR.getStartOffset() + BR.getCount() < FOwner.getPDFFile().getStream().getLength())
            {
                OldPos = FHandler.getDocument().FStream.getPosition();
                try
                {
                    Offset = FHandler.getDocument().getPDFFile().searchForEOFOffset(
                            FHandler.getDocument().FStream,
                            BR.getStartOffset() + BR.getCount());                    
                } finally {
                    FHandler.getDocument().FStream.setPosition(OldPos);
                }

                if (BR.getStartOffset() > Offset ||
                        BR.getStartOffset() + BR.getCount() < Offset)
                    return result;
            }            
            result = true;            
        }
        else
            
            throw new EElPDFSignatureError(720966, "Document not found");        
        return result;
    }

    /**
     * Asks the handler to rebuild the signature value. It requires an opened document, a contents
     * string, two byte ranges and a handler. It refuses when the document is both encrypted and
     * signed, or after an earlier update or timestamp.
     */
    public final void update()
    {
        TSBBoolean SigValueChanged = new TSBBoolean();
        TSBBoolean DocChanged = new TSBBoolean();
        byte[] UpdSig = new byte[0];
        int OldLen = 0;
        
        if (FOwner != null)
        {            
            if (!FOwner.getOpened())
                throw new EElPDFSignatureError(720967, "Document is not opened");
            if (FContentsObj != null)
            {
                if (FByteRanges.getCount() != 2)
                    throw new EElPDFSignatureError(721164, "Invalid signature byte range");
                if (FHandler != null)
                {
                    if (FOwner.getEncrypted() && FOwner.getSigned())
                        throw new EElPDFSignatureError(721171,
                                "Cannot update signature in encrypted document");
                    if (FOwner.FSignatureUpdatePerformed)
                        throw new EElPDFSignatureError(721175,
                                "Cannot modify document after signature update");

                    // Both out flags start false, so any flag the handler leaves alone reads as
                    // unchanged.
                    TSBBoolean.assign(false).fpcDeepCopy(SigValueChanged);
                    TSBBoolean.assign(false).fpcDeepCopy(DocChanged);
                    UpdSig = FHandler.updateSignature(SigValueChanged, DocChanged);
                    try
                    {
                        // Only a changed value is stored and locks the document. An unchanged
                        // value leaves FUpdatedSigValue and the owner's flag alone.
                        if (TSBBoolean.assign(SigValueChanged))
                        {
                            if (FContentsObj.getStr() == null)
                                OldLen = 0;
                            else
                                OldLen = FContentsObj.getStr().length();
                            // The limit is the current contents string's length, and a null string
                            // counts as 0. For example, an old length of 8000 and a new value of
                            // 8100 bytes throws.
                            if ((UpdSig != null ? UpdSig.length : 0) > OldLen)
                                throw new EElPDFSignatureError(721177,
                                        "No enough space to place the timestamp");

                            // A copy is stored because the finally block below releases UpdSig.
                            FUpdatedSigValue = SBUtils.cloneArray(UpdSig);
                            FOwner.FSignatureUpdatePerformed = true;
                        }
                    } finally {
                        byte[][] updSig = new byte[][] { UpdSig };
                        SBUtils.releaseArray(updSig);
                        UpdSig = updSig[0];
                    }
                    // Runs whether or not the value changed. It is skipped only if the size check
                    // threw.
                    FOwner.FDocChangedBySecHandler = TSBBoolean.assign(DocChanged);
                    
                }
                else
                    throw new EElPDFSignatureError(721156, "No security handler available");

            }
            else
                throw new EElPDFSignatureError(721163, "Invalid signature contents");
            
        }
        else

            throw new EElPDFSignatureError(720966, "Document not found");
    }
    
    /**
     * Like update, but the value always comes from addSignatureTimestamp and is always stored if
     * it fits. The owner flag is set after the finally block, so only when the size check passed.
     */
    public final void timestamp()
    {
        byte[] UpdSig = new byte[0];
        int OldLen = 0;
        
        if (FOwner != null)
        {

            if (!FOwner.getOpened())
                throw new EElPDFSignatureError(720967, "Document is not opened");

            if (FContentsObj != null)
            {

                if (FByteRanges.getCount() != 2)
                    throw new EElPDFSignatureError(721164, "Invalid signature byte range");
                
                if (FHandler != null)
                {
                    
                    if (FOwner.getEncrypted() && FOwner.getSigned())
                        throw new EElPDFSignatureError(721170,
                                "Cannot timestamp encrypted document");
                    if (FOwner.FSignatureUpdatePerformed)
                        throw new EElPDFSignatureError(721175,
                                "Cannot modify document after signature update");

                    UpdSig = FHandler.addSignatureTimestamp();
                    try
                    {

                        if (FContentsObj.getStr() == null)
                            OldLen = 0;
                        else
                            OldLen = FContentsObj.getStr().length();
                        // Same fit rule as update: the new value may not be longer than the
                        // existing contents string, and a null string counts as 0.
                        if ((UpdSig != null ? UpdSig.length : 0) > OldLen)
                            throw new EElPDFSignatureError(721178,
                                    "No enough space to place the timestamp");

                        FUpdatedSigValue = SBUtils.cloneArray(UpdSig);
                    } finally {
                        byte[][] updSig = new byte[][] { UpdSig };
                        SBUtils.releaseArray(updSig);
                        UpdSig = updSig[0];
                    }
                    
                    FOwner.FSignatureUpdatePerformed = true;
                }
                else
                    throw new EElPDFSignatureError(721156, "No security handler available");

            }
            else
                throw new EElPDFSignatureError(721163, "Invalid signature contents");
        }
        else

            throw new EElPDFSignatureError(720966, "Document not found");
    }

    /**
     * validate and isDocumentSigned choose their checks by this value. The constructor sets 1.
     */
    public short getSignatureType()
    {
        short result = 0;
        result = FSignatureType;
        return result;
    }

    /**
     * No range check. A value outside 1 to 3 makes validate return false.
     */
    public void setSignatureType(short value)
    {
        FSignatureType = value;
    }

    public short getAllowedChanges()
    {
        short result = 0;
        result = FAllowedChanges;
        return result;
    }

    public void setAllowedChanges(short value)
    {
        FAllowedChanges = value;
    }

    public TElPDFSecurityHandler getHandler()
    {
        TElPDFSecurityHandler result = null;
        result = FHandler;
        return result;
    }

    public String getSignatureName()
    {
        String result = "";
        result = FSignatureName;
        return result;
    }

    public void setSignatureName(String value)
    {
        FSignatureName = value;
    }

    public String getAuthorName()
    {
        String result = "";
        result = FAuthorName;
        return result;
    }

    public void setAuthorName(String value)
    {
        FAuthorName = value;
    }

    public String getContactInfo()
    {
        String result = "";
        result = FContactInfo;
        return result;
    }

    public void setContactInfo(String value)
    {
        FContactInfo = value;
    }

    public String getLocation()
    {
        String result = "";
        result = FLocation;
        return result;
    }

    public void setLocation(String value)
    {
        FLocation = value;
    }

    public String getReason()
    {
        String result = "";
        result = FReason;
        return result;
    }

    public void setReason(String value)
    {
        FReason = value;
    }

    public Date getSigningTime()
    {
        Date result = null;
        result = FSigningTime;
        return result;
    }

    public void setSigningTime(Date value)
    {
        FSigningTime = value;
    }
    
    public TElPDFSignatureWidgetProps getWidgetProps()
    {
        TElPDFSignatureWidgetProps result = null;
        result = FWidgetProps;
        return result;
    }

    public boolean getInvisible()
    {
        boolean result = false;
        result = FInvisible;
        return result;
    }

    public void setInvisible(boolean value)
    {
        FInvisible = value;
    }

    public boolean getUseHexEncoding()
    {
        boolean result = false;
        result = FUseHexEncoding;
        return result;
    }

    public void setUseHexEncoding(boolean value)
    {
        FUseHexEncoding = value;
    }

    public short getMDPHashAlgorithm()
    {
        short result = 0;
        result = FMDPHashAlgorithm;
        return result;
    }

    public void setMDPHashAlgorithm(short value)
    {
        FMDPHashAlgorithm = value;
    }

    public boolean getDisableDocMDPTransformDigestValue()
    {
        boolean result = false;
        result = FDisableDocMDPTransformDigestValue;
        return result;
    }

    public void setDisableDocMDPTransformDigestValue(boolean value)
    {
        FDisableDocMDPTransformDigestValue = value;
    }

    public boolean getDisableFieldMDPTransformDigestValue()
    {
        boolean result = false;
        result = FDisableFieldMDPTransformDigestValue;
        return result;
    }

    public void setDisableFieldMDPTransformDigestValue(boolean value)
    {
        FDisableFieldMDPTransformDigestValue = value;
    }

    public int getExtraSpace()
    {
        int result = 0;
        result = FExtraSpace;
        return result;
    }

    public void setExtraSpace(int value)
    {
        FExtraSpace = value;
    }

    public boolean getEmptyField()
    {
        boolean result = false;
        result = FEmptyField;
        return result;
    }

    public void setEmptyField(boolean value)
    {
        FEmptyField = value;
    }

    public boolean getExplicitElementSignature()
    {
        boolean result = false;
        result = FExplicitElementSignature;
        return result;
    }

    public void setExplicitElementSignature(boolean value)
    {
        FExplicitElementSignature = value;
    }

    public TElPDFObject getExplicitElement()
    {
        TElPDFObject result = null;
        result = FExplicitElement;
        return result;
    }

    public void setExplicitElement(TElPDFObject value)
    {
        FExplicitElement = value;
    }
    
    /**
     * Returns the stored array itself, so changes by the caller affect this signature.
     */
    public byte[] getCustomData()
    {
        byte[] result = new byte[0];
        result = FCustomData;
        return result;
    }

    /**
     * Stores the given reference as is, and Destroy later releases it.
     */
    public void setCustomData(byte[] value)
    {
    	FCustomData = value;
    }
    
    /**
     * The seBinary initial value is always overwritten. The constructor sets seHexadecimal.
     */
    public TPDFStringEncoding getCustomDataEncoding()
    {
        TPDFStringEncoding result = TPDFStringEncoding.seBinary;
        result = FCustomDataEncoding;
        return result;
    }

    public void setCustomDataEncoding(TPDFStringEncoding value)
    {
    	FCustomDataEncoding = value;
    }
    
    public int getOptions()
    {
        int result = 0;
        result = FOptions;
        return result;
    }

    public void setOptions(int value)
    {
        FOptions = value;
    }

    /**
     * Nothing in this class assigns FObject, so it is null unless set from elsewhere.
     */
    public TElPDFObject getPDFObject()
    {
        TElPDFObject result = null;
        result = FObject;
        return result;
    }
    
    public short getLockAction()
    {
        short result = 0;
        result = FLockAction;
        return result;
    }

    public void setLockAction(short value)
    {
        FLockAction = value;
    }
    
    /**
     * Returns the owned list itself. Callers edit it in place, and Destroy frees it.
     */
    public TElStringList getLockFields()
    {
        TElStringList result = null;
        result = FLockFields;
        return result;
    }
        
    public short getLockAllowedChanges()
    {
        short result = 0;
        result = FLockAllowedChanges;
        return result;
    }

    public void setLockAllowedChanges(short value)
    {
        FLockAllowedChanges = value;
    }

    /**
     * Sets no fields, so the lists, widget props and owner stay null until assigned.
     */
    public TElPDFSignature()
    {
    }

    /**
     * Empty. It is called only from the static block.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
