package ObnoRix.PDF;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFDocument extends TSBBaseObject {

    /**
     * Finishes the first signature that is neither calculated nor an empty field. It writes its
     * reference digests, ByteRange and signature value in place into FStream, then returns. Throws
     * if that signature has no handler, if the ByteRange window has an unexpected size, or if the
     * signature does not fit.
     */
    protected final void insertActualSignatureInformation(boolean IncrementalUpdate) {
        $SBPDF$$_fpc_nestedvars$1465 nestedVars = new $SBPDF$$_fpc_nestedvars$1465();
        String S = "";
        byte[] Hash = new byte[0];
        char[] StrBuf = new char[0];
        byte[] TmpBuf = new byte[0];
        byte[] ParsBuf = new byte[0];
        int I = 0;
        int J = 0;
        int K = 0;
        TElPDFDictionary MDPRef = null;
        TElPDFSigRefEntry Entry = null;
        TElPDFObject Obj = null;
        TElPDFSignature Sig = null;
        long DigestOffset = 0L;
        int DigestLength = 0;
        long ByteRangeOffset = 0L;
        int ByteRangeLength = 0;
        long LocationOffset = 0L;
        int LocationLength = 0;
        long B1 = 0L;
        long B2 = 0L;
        long B3 = 0L;
        long B4 = 0L;
        int OldLen = 0;
        int OldHashLen = 0;
        int EncDigLen = 0;
        TElRelativeDistinguishedName AsyncPars = null;
        TElPDFDictionary V = null;
        TElPDFArray Ref = null;
        nestedVars.$self = this;

        EncDigLen = 0;
        try {
            // Calculated signatures and empty fields are skipped.
            for (I = 0; I <= (nestedVars.$self.FSignatureEntries.getCount() - 1); I++) {
                if (!(((TElPDFSignature) nestedVars.$self.FSignatureEntries.getItem(I)).FCalculated) &&
                    !(((TElPDFSignature) nestedVars.$self.FSignatureEntries.getItem(I)).FEmptyField)) {
                    Sig = (TElPDFSignature) nestedVars.$self.FSignatureEntries.getItem(I);
                    if (Sig.getHandler() == null)
                        throw new EElPDFDocumentError(721157, "Security handler is not assigned");

                    if (((Sig.getSignatureType() == 2) || (Sig.getSignatureType() == 1)) &&
                        (Sig.FObject instanceof TElPDFDictionary)) {
                        V = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary) Sig.FObject, "V", false);
                        if (V != null) {
                            Ref = SBPDFCore.getArrayObjectFromDictionary(V, "Reference", false);
                            // Only Reference arrays with one or two entries are processed; any
                            // other count is ignored.
                            if ((Ref != null) && ((Ref.getCount() == 2) || (Ref.getCount() == 1))) {
                                for (J = 0; J <= (Ref.getCount() - 1); J++) {
                                    Entry = new TElPDFSigRefEntry();
                                    try {
                                        Obj = Ref.getItems(J);
                                        if (Obj instanceof TElPDFRef) {
                                            // An indirect reference is replaced by the object it
                                            // points to. If that object is unresolved, the entry
                                            // stays a reference and is skipped below.
                                            if (((TElPDFRef)Obj).getObj() != null)
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                                        }

                                        if (Obj instanceof TElPDFDictionary) {
                                            MDPRef = (TElPDFDictionary)Obj;
                                            Entry.loadFromDictionary(MDPRef);
                                            if (((Entry.getTransformMethod() == 1) && (Sig.getDisableDocMDPTransformDigestValue())) ||
                                                ((Entry.getTransformMethod() == 3) && (Sig.getDisableFieldMDPTransformDigestValue())))
                                            {
                                                // a single placeholder byte instead of the real digest
                                                byte[][] HashRef = new byte[][] { Hash };
                                                SBUtils.setLength(HashRef, 1);
                                                Hash = HashRef[0];
                                                Hash[0] = (byte) 0xAA;
                                            }
                                            else
                                            {
                                                Hash = Sig.getHandler().calculateObjectHash(Sig, Entry);
                                            }

                                            // Reset so that a dictionary without DigestValue does
                                            // not reuse the offset of an earlier entry.
                                            DigestOffset = 0;
                                            Obj = MDPRef.getItemByName("DigestValue");
                                            if (Obj != null) {
                                                S = "<";
                                                for (K = 0; K <= ((Hash != null ? Hash.length : 0) - 1); K++) {
                                                    S = S + SBUtils.intToHex(Hash[K] & 0xFF, 2);
                                                }
                                                S = S + ">";
                                                EncDigLen = S.length();
                                                // right-padding with spaces
                                                S = SBStrUtils.suffixString(S, (int)(Obj.getSize() - S.length()), ' ');
                                                DigestOffset = Obj.getOffset();
                                                // Offsets are relative to the parent object. Adding
                                                // every ancestor's offset gives the absolute
                                                // position in the stream.
                                                for (; Obj.getParent() != null; Obj = Obj.getParent()) {
                                                    DigestOffset = DigestOffset + Obj.getParent().getOffset();
                                                }

                                                TmpBuf = SBUtils.bytesOfString(S);
                                                $insertActualSignatureInformation$3916$writeChunkToStream(nestedVars, nestedVars.$self.FStream, DigestOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);

                                                byte[][] TmpBufRef = new byte[][] { TmpBuf };
                                                SBUtils.releaseArray(TmpBufRef); // free up memory in the buffer
                                                TmpBuf = TmpBufRef[0];
                                                String[] SRef = new String[] { S };
                                                SBUtils.releaseString(SRef);
                                                S = SRef[0];
                                            }

                                            byte[][] HashRef = new byte[][] { Hash };
                                            SBUtils.releaseArray(HashRef);
                                            Hash = HashRef[0];
                                            Obj = MDPRef.getItemByName("DigestLocation");
                                            if (Obj != null) {
                                                LocationOffset = Obj.getOffset();
                                                LocationLength = (int)Obj.getSize();
                                                for (; Obj.getParent() != null; Obj = Obj.getParent()) {
                                                    LocationOffset = LocationOffset + Obj.getParent().getOffset();
                                                }

                                                // DigestLocation records where the DigestValue text
                                                // starts and its encoded length, brackets included.
                                                // If the entry has no DigestValue, the offset is 0.
                                                S = "[" + SBStrUtils.intToStr(DigestOffset) + " " + SBStrUtils.intToStr(EncDigLen) + "]";
                                                S = SBStrUtils.suffixString(S, LocationLength - S.length(), ' ');

                                                TmpBuf = SBUtils.bytesOfString(S);
                                                $insertActualSignatureInformation$3916$writeChunkToStream(nestedVars, nestedVars.$self.FStream, LocationOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);

                                                byte[][] TmpBufRef = new byte[][] { TmpBuf };
                                                SBUtils.releaseArray(TmpBufRef); // free up memory in the buffer
                                                TmpBuf = TmpBufRef[0];
                                                String[] SRef = new String[] { S };
                                                SBUtils.releaseString(SRef);
                                                S = SRef[0];
                                            }
                                        }
                                    } finally {
                                        // The entry is freed on every iteration, even when hashing
                                        // or writing throws.
                                        Object[] EntryRef = new Object[] { Entry };
                                        SBUtils.freeAndNil(EntryRef);
                                        Entry = (TElPDFSigRefEntry) EntryRef[0];
                                    }
                                }
                            }
                        }
                    }

                    // Only the parent and grandparent offsets are added here, unlike the full
                    // ancestor walk used for DigestValue.
                    DigestOffset = Sig.FContentsObj.getOffset();
                    DigestLength = (int)Sig.FContentsObj.getSize();
                    if (Sig.FContentsObj.getParent() != null) {
                        DigestOffset = DigestOffset + Sig.FContentsObj.getParent().getOffset();
                        if (Sig.FContentsObj.getParent().getParent() != null)
                            DigestOffset = DigestOffset + Sig.FContentsObj.getParent().getParent().getOffset();
                    }

                    ByteRangeOffset = Sig.FByteRangeObj.getOffset();
                    ByteRangeLength = (int)Sig.FByteRangeObj.getSize();
                    // The ByteRange placeholder is always 46 bytes, so the four numbers, brackets
                    // and spaces must fit in it. The text is then right-padded with spaces to
                    // exactly that size.
                    if (ByteRangeLength != 46)
                        throw new EElPDFDocumentError(720897, "Internal error %s", "ElPDFDocument.InsertActualSignatureInformation.1");
                    if (Sig.FByteRangeObj.getParent() != null) {
                        ByteRangeOffset += Sig.FByteRangeObj.getParent().getOffset();
                        if (Sig.FByteRangeObj.getParent().getParent() != null)
                            ByteRangeOffset += Sig.FByteRangeObj.getParent().getParent().getOffset();
                    }

                    // calculating the signed byte ranges
                    B1 = 0;
                    B2 = DigestOffset;
                    B3 = DigestOffset + DigestLength;
                    // The signed ranges cover the whole stream except the Contents value, angle
                    // brackets included. With DigestOffset 1000, DigestLength 8194 and a
                    // 10000-byte stream, B3 = 9194 and B4 = 806, so the ranges are [0 1000 9194
                    // 806].
                    B4 = nestedVars.$self.FStream.getLength() - B3;

                    S = "[" + SBStrUtils.intToStr(B1) + " " + SBStrUtils.intToStr(B2) + " " + SBStrUtils.intToStr(B3) + " " + SBStrUtils.intToStr(B4) + "]";
                    S = SBStrUtils.suffixString(S, ByteRangeLength - S.length(), ' ');

                    TmpBuf = SBUtils.bytesOfString(S);
                    $insertActualSignatureInformation$3916$writeChunkToStream(nestedVars, nestedVars.$self.FStream, ByteRangeOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                    byte[][] TmpBufRef = new byte[][] { TmpBuf };
                    SBUtils.releaseArray(TmpBufRef);
                    TmpBuf = TmpBufRef[0];
                    String[] SRef = new String[] { S };
                    SBUtils.releaseString(SRef);
                    S = SRef[0];

                    // Hashing must come after the DigestValue, DigestLocation and ByteRange
                    // writes, since those bytes lie inside the hashed ranges. Any later change
                    // outside the Contents window breaks the signature.
                    Sig.getHandler().initializeSigning(nestedVars.$self.FPDFFile);
                    Sig.getHandler().beginHashCalculation();
                    $insertActualSignatureInformation$3916$hashStreamChunk(nestedVars, Sig.getHandler(), (int)B1, (int)B2);
                    $insertActualSignatureInformation$3916$hashStreamChunk(nestedVars, Sig.getHandler(), (int)B3, (int)B4);
                    Hash = Sig.getHandler().endHashCalculation();

                    // In async mode the offset and length of the Contents window, and any user
                    // data, are passed along with the hash. The signature is then completed
                    // outside this call.
                    if (!nestedVars.$self.FAsyncMode) {
                        Hash = Sig.getHandler().signHash(Hash, 0, Hash != null ? Hash.length : 0);
                    }
                    else {
                        AsyncPars = new TElRelativeDistinguishedName();
                        try {
                            AsyncPars.add(TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_SIGNATURE_OFFSET), SBUtils.bytesOfString(SBStrUtils.intToStr(DigestOffset)), (byte)0);
                            AsyncPars.add(TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_SIGNATURE_LENGTH), SBUtils.bytesOfString(SBStrUtils.intToStr(DigestLength)), (byte)0);
                            // User data is only added when it is non-empty.
                            if ((nestedVars.$self.FAsyncUserData != null ? nestedVars.$self.FAsyncUserData.length : 0) > 0)
                                AsyncPars.add(TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_USER_DATA), nestedVars.$self.FAsyncUserData, (byte)0);
                            ParsBuf = AsyncPars.saveToBuffer();
                        } finally {
                            Object[] AsyncParsRef = new Object[] { AsyncPars };
                            SBUtils.freeAndNil(AsyncParsRef);
                            AsyncPars = (TElRelativeDistinguishedName) AsyncParsRef[0];
                        }

                        TElDCAsyncState[] tempVar = new TElDCAsyncState[1];
                        tempVar[0] = nestedVars.$self.FAsyncState;
                        Hash = Sig.getHandler().initiateAsyncSign(Hash, 0, Hash != null ? Hash.length : 0, nestedVars.$self.FAsyncSignMethod, nestedVars.$self.FAsyncPars, ParsBuf, tempVar);
                        nestedVars.$self.FAsyncState = tempVar[0];
                    }

                    // The existing Contents string length sets the maximum signature size. A
                    // larger result cannot be placed in the window without shifting later bytes.
                    OldLen = Sig.FContentsObj.getStr() == null ? 0 : Sig.FContentsObj.getStr().length();
                    if ((Hash != null ? Hash.length : 0) > OldLen)
                        throw new EElPDFDocumentError(721180, "Signature is too large to fit in the allocated window. Please consider extending the window by assigning the number of bytes to add to the TElPDFSignature.ExtraSpace property before closing the document.");

                    // A shorter signature is padded with zero bytes up to the window size. For
                    // example, a 3000-byte signature in a 4096-byte window gets 1096 zero bytes.
                    if ((Hash != null ? Hash.length : 0) < OldLen) {
                        // resizing the Hash array and adding padding
                        OldHashLen = Hash != null ? Hash.length : 0;
                        byte[][] HashRef = new byte[][] { Hash };
                        SBUtils.setLength(HashRef, OldLen);
                        Hash = HashRef[0];
                        SBUtils.fillChar(Hash, (OldLen - OldHashLen), (byte)0x00, OldHashLen);
                    }

                    S = "<";
                    char[][] StrBufRef = new char[][] { StrBuf };
                    // Each byte becomes two hex digits, so the result is 2 * OldLen + 2
                    // characters. For OldLen 4096 that is 8194, which must equal the size of the
                    // Contents window.
                    SBUtils.setLength(StrBufRef, OldLen << 1);
                    StrBuf = StrBufRef[0];
                    for (K = 0; K <= (OldLen - 1); K++) {
                        // High nibble first, then low nibble.
                        StrBuf[K << 1] = SBConstants.HexChars[(Hash[K] & 0xFF) >>> 4];
                        StrBuf[(K << 1) + 1] = SBConstants.HexChars[(((Hash[K] & 0xFF) & 0xF) & 0xFFFF)];
                    }
                    // converting the actual signature value to a string
                    S = S + new String(StrBuf) + ">";
                    byte[][] HashRef = new byte[][] { Hash };
                    SBUtils.releaseArray(HashRef);
                    Hash = HashRef[0];

                    // The hex text must fill the window exactly; otherwise later offsets in the
                    // file would shift.
                    if ((S != null ? S.length() : 0) != DigestLength)
                        throw new EElPDFDocumentError(720897, "Internal error %s", "ElPDFDocument.InsertActualSignatureInformation.3");

                    TmpBuf = SBUtils.bytesOfString(S);
                    $insertActualSignatureInformation$3916$writeChunkToStream(nestedVars, nestedVars.$self.FStream, DigestOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                    TmpBufRef = new byte[][] { TmpBuf };
                    SBUtils.releaseArray(TmpBufRef); // free up memory in the buffer
                    TmpBuf = TmpBufRef[0];
                    SRef = new String[] { S };
                    SBUtils.releaseString(SRef);
                    S = SRef[0];
                    // The handler is told signing finished, and is given the signature dictionary
                    // that holds Contents.
                    Sig.getHandler().signingCompleted(Sig.FContentsObj.getParent());
                    // only the first pending signature is completed per call
                    return;
                }
            }
        } finally {
            // The hash buffer is released on every exit path, including exceptions.
            byte[][] HashRef = new byte[][] { Hash };
            SBUtils.releaseArray(HashRef);
            Hash = HashRef[0];
        }
    }

    /**
     * Overwrites Size bytes at Offset and then restores the previous position, so the caller's
     * stream position is unchanged. Nothing is inserted, so the caller must supply exactly as many
     * bytes as the placeholder holds.
     */
    public static final void $insertActualSignatureInformation$3916$writeChunkToStream($SBPDF$$_fpc_nestedvars$1465 parentFp, TElStream Stream, long Offset, byte[] Buffer, int StartIndex, int Size) {
        long OldPos = 0L;
        OldPos = Stream.getPosition();
        Stream.setPosition(Offset);
        Stream.write(Buffer, StartIndex, Size);
        Stream.setPosition(OldPos);
    }

}
