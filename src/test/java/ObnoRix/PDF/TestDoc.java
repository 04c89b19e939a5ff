package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBConstants;
import org.freepascal.rtl.TObject;

/**
 * The steps of TElPDFDocument.open and close that follow their licence check, in their order:
 * the tests begin behind the check, which no key passes.
 */
final class TestDoc
{
	/** open(Stream) after its licence check. */
	static TElPDFDocument open(TElPDFDocument doc, TElStream Stream)
	{
		doc.reset();
		doc.createTemporaryStream();
		SBStreams.copyStream(Stream, doc.FTempStream, 0L);
		doc.FStream = doc.FTempStream;
		doc.loadFromStream(doc.FStream, 0);
		doc.FRealStream = Stream;
		doc.FOpened = true;
		return doc;
	}

	static TElPDFDocument open(byte[] Data)
	{
		return open(new TElPDFDocument(), TestPdf.stream(Data));
	}

	/** close(Save) after its licence check. */
	static void close(TElPDFDocument doc, boolean Save)
	{
		CloseVars nestedVars = new CloseVars();
		TElPDFObject Obj = null;
		ArrayList SigList = null;
		ArrayList ObjList = null;
		int I = 0;
		int Count = 0;
		boolean RecalcNeeded = false;
		boolean IncrementalUpdate = false;
		boolean AttachedFilesChanged = false;
		boolean SignEncrypted = false;
		boolean WasSigned = false;

		nestedVars.$self = doc;
		if (!doc.FOpened)
			return;

		SBRandom.sbRndSeed(SBUtils.emptyArray());
		if (Save) 
		{
			if (!doc.FSignatureUpdatePerformed) 
			{
				doc.FPDFFile.setOnProgress(new TSBPDFProgressEvent(doc, "handlePDFFileProgress", new Class[] { TObject.class, int.class }));
				RecalcNeeded = false;
				if (doc.FSignatureEntries.getCount() <= 0 && doc.FRemovedSignatures.getCount() <= 0) 
				{
					doc.FPDFFile.setAssembleType(TPDFAssembleType.atReassemble);
					IncrementalUpdate = false;
				} 
				else 
				{
					IncrementalUpdate = false;
					for (I = 0; I <= doc.FSignatureEntries.getCount() - 1; I++) 
					{
						if (((TElPDFSignature)doc.FSignatureEntries.getItem(I)).FCalculated) 
						{
							IncrementalUpdate = true;
							break;
						}
					}
					if (!IncrementalUpdate)
						doc.FPDFFile.setAssembleType(TPDFAssembleType.atReassemble);
					else
						doc.FPDFFile.setAssembleType(TPDFAssembleType.atAppendChanges);

					for (I = 0; I <= doc.FSignatureEntries.getCount() - 1; I++) 
					{
						if (!((TElPDFSignature)doc.FSignatureEntries.getItem(I)).FCalculated) 
						{
							RecalcNeeded = true;
							break;
						}
					}
					if (RecalcNeeded && ((TElPDFSignature)doc.FSignatureEntries.getItem(0)).getSignatureType() == 2) 
					{
						if (!doc.documentSupportsMDP())
							throw new EElPDFDocumentError(720968, "Unsupported document format");

						doc.normalizeDocumentForMDP();
					}
					if (!doc.FSignAndEncrypt && doc.FSignatureEntries.getCount() > 0)
						doc.FPDFFile.setAssembleType(TPDFAssembleType.atAppendChanges);
				}

				AttachedFilesChanged = doc.refreshAttachedFiles();
				if (doc.FPDFFile.getAssembleType().fpcOrdinal() == 1) 
				{
					Obj = doc.FPDFFile.getTrailer().getItemByName("Prev");
					if (Obj != null)
						((TElPDFArray)doc.FPDFFile.getTrailer()).remove(Obj);

					if (doc.FSignatureEntries.getCount() == 0 && doc.FRemovedSignatures.getCount() == 0)
						doc.FPDFFile.save();
				}

				SignEncrypted = false;
				if (doc.FDecrypted) 
				{
					for (I = 0; I <= doc.FSignatureEntries.getCount() - 1; I++) 
					{
						if (!((TElPDFSignature)doc.FSignatureEntries.getItem(I)).FCalculated) 
						{
							SignEncrypted = true;
							break;
						}
					}
					if (!SignEncrypted && doc.FDecryptionMode == 2)
						SignEncrypted = true;
				}

				if (SignEncrypted) 
				{
					if (doc.FDecryptionMode != 2)
						throw new EElPDFDocumentError(721173, "Invalid decryption mode");

					doc.enumerateStringsAndStreams(new TSBPDFCallbackFunc(doc, "encryptCallback", new Class[] { TElPDFObject.class }), true, false, 0, null, false);
					doc.enumerateStringsAndStreams(new TSBPDFCallbackFunc(doc, "encryptCallback", new Class[] { TElPDFObject.class }), false, true, doc.FDecryptedObjectsCount, null, false);
				}

				if (doc.FPDFFile.getAssembleType().fpcOrdinal() == 0 && AttachedFilesChanged)
					TElPDFDocument.reloadPDFFile(nestedVars, true, SignEncrypted);

				if (doc.FPDFFile.getAssembleType().fpcOrdinal() == 0 && doc.FDocChangedBySecHandler)
					TElPDFDocument.reloadPDFFile(nestedVars, true, SignEncrypted);

				if (doc.FSignatureEntries.getCount() <= 0 || !((TElPDFSignature)doc.FSignatureEntries.getItem(0)).FCalculated)
					WasSigned = false;
				else
					WasSigned = true;

				if (((doc.FSignAndEncrypt || doc.FDecrypted) && !SignEncrypted || doc.FPDFFile.getPromptReassemble() && !WasSigned)
						&& doc.FPDFFile.getAssembleType().fpcOrdinal() == 0) 
				{
					if (SignEncrypted)
						doc.FPDFFile.setOnDecryptStream(new TSBPDFCallbackFunc());

					doc.FPDFFile.setAssembleType(TPDFAssembleType.atReassemble);
					Obj = doc.FPDFFile.getTrailer().getItemByName("Prev");
					if (Obj != null)
						((TElPDFArray)doc.FPDFFile.getTrailer()).remove(Obj);

					TElPDFDocument.reloadPDFFile(nestedVars, true, SignEncrypted);
				}

				doc.removeDeletedSignatures();
				ObjList = null;
				SigList = new ArrayList();
				try 
				{
					for (I = 0; I <= doc.FSignatureEntries.getCount() - 1; I++) 
					{
						if (!((TElPDFSignature)doc.FSignatureEntries.getItem(I)).FCalculated)
							SigList.add((Object)doc.FSignatureEntries.getItem(I));
					}

					for (I = 0; I <= SigList.getCount() - 1; I++) 
					{
						if (RecalcNeeded) 
						{
							Count = (int)doc.getDocumentRoot().getCount();
							if (doc.FSignAndEncrypt || SignEncrypted) 
							{
								Obj = doc.FPDFFile.getTrailer().getItemByName("Root");
								if (Obj != null) 
								{
									if (ObjList == null) 
									{
										ObjList = new ArrayList();
										if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
											Obj = ((TElPDFRef)Obj).getObj().getObj();

										ObjList.add(Obj);
										if (Obj instanceof TElPDFDictionary) 
										{
											Obj = ((TElPDFDictionary)Obj).getItemByName("AcroForm");
											if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null
													&& ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary) 
											{
												Obj = ((TElPDFRef)Obj).getObj().getObj();
												ObjList.add(Obj);
											}
											if (Obj instanceof TElPDFDictionary) 
											{
												Obj = ((TElPDFDictionary)Obj).getItemByName("Fields");
												if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null
														&& ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFArray)
													ObjList.add(((TElPDFRef)Obj).getObj().getObj());
											}
										}
									}
									doc.enumerateStringsAndStreams(new TSBPDFCallbackFunc(doc, "decryptCallback", new Class[] { TElPDFObject.class }), true, true, Count, ObjList, false);
								}
							}

							doc.preCalculateSignatures(IncrementalUpdate);
							if (doc.FOnBeforeSign.method.code != null)
								doc.FOnBeforeSign.invoke(doc, (TElPDFSignature)SigList.getItem(I));

							if (doc.FSignAndEncrypt || SignEncrypted)
								doc.enumerateStringsAndStreams(new TSBPDFCallbackFunc(doc, "encryptCallback", new Class[] { TElPDFObject.class }), true, true, Count, ObjList, false);
						}

						doc.FPDFFile.save();
						if (RecalcNeeded)
							insertActualSignatureInformation(doc, IncrementalUpdate);

						((TElPDFSignature)SigList.getItem(I)).FCalculated = true;
						if (SigList.getCount() - 1 > I)
							TElPDFDocument.reloadPDFFile(nestedVars, false, false);
					}
				} 
				finally 
				{
					Object[] objListRef = new Object[1];
					objListRef[0] = ObjList;
					SBUtils.freeAndNil(objListRef);
					ObjList = (ArrayList) objListRef[0];
					Object[] sigListRef = new Object[1];
					sigListRef[0] = SigList;
					SBUtils.freeAndNil(sigListRef);
					SigList = (ArrayList) sigListRef[0];
				}
			} 
			else 
			{
				doc.refreshUpdatedSignatures();
			}

			doc.FTempStream.setPosition(0L);
			doc.FRealStream.setLength(0L);
			doc.FRealStream.setPosition(0L);
			SBStreams.copyStream(doc.FTempStream, doc.FRealStream, 0L);
		}

		if (TSBBoolean.assign(doc.FDestroyTempStream)) 
		{
			Object[] streamRef = new Object[1];
			streamRef[0] = doc.FTempStream;
			SBUtils.freeAndNil(streamRef);
			doc.FTempStream = (TElStream) streamRef[0];
		}
		doc.FRealStream = null;
		doc.FPDFFile.setOnProgress(new TSBPDFProgressEvent());
		doc.FStream = null;
		doc.FOpened = false;
	}

	/** internalInitiateAsyncOperation, which saves through close. */
	static TElDCAsyncState initiateAsyncOperation(TElPDFDocument doc, TSBDCAsyncSignMethod AsyncSignMethod, byte[] UserData)
	{
		doc.FAsyncMode = true;
		doc.FAsyncSignMethod = AsyncSignMethod;
		doc.FAsyncPars = null;
		doc.FAsyncUserData = SBUtils.cloneArray(UserData);
		try
		{
			close(doc, true);
			return doc.FAsyncState;
		}
		finally
		{
			doc.FAsyncMode = false;
			doc.FAsyncUserData = new byte[0];
		}
	}

	/** Saves the document and answers the bytes written to the stream it was opened from. */
	static byte[] save(TElPDFDocument doc)
	{
		TElMemoryStream real = (TElMemoryStream)doc.FRealStream;
		close(doc, true);
		return TestPdf.content(real);
	}

	/** insertActualSignatureInformation, which signs through signHash. */
	static void insertActualSignatureInformation(TElPDFDocument doc, boolean IncrementalUpdate) {
	    InsertActualSignatureInformationVars nestedVars = new InsertActualSignatureInformationVars();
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
	    nestedVars.$self = doc;

	    EncDigLen = 0;
	    try {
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
	                        if ((Ref != null) && ((Ref.getCount() == 2) || (Ref.getCount() == 1))) {
	                            for (J = 0; J <= (Ref.getCount() - 1); J++) {
	                                Entry = new TElPDFSigRefEntry();
	                                try {
	                                    Obj = Ref.getItems(J);
	                                    if (Obj instanceof TElPDFRef) {
	                                        if (((TElPDFRef)Obj).getObj() != null)
	                                            Obj = ((TElPDFRef)Obj).getObj().getObj();
	                                    }

	                                    if (Obj instanceof TElPDFDictionary) {
	                                        MDPRef = (TElPDFDictionary)Obj;
	                                        Entry.loadFromDictionary(MDPRef);
	                                        if (((Entry.getTransformMethod() == 1) && (Sig.getDisableDocMDPTransformDigestValue())) ||
	                                            ((Entry.getTransformMethod() == 3) && (Sig.getDisableFieldMDPTransformDigestValue())))
	                                        {
	                                            byte[][] HashRef = new byte[][] { Hash };
	                                            SBUtils.setLength(HashRef, 1);
	                                            Hash = HashRef[0];
	                                            Hash[0] = (byte) 0xAA;
	                                        }
	                                        else
	                                        {
	                                            Hash = Sig.getHandler().calculateObjectHash(Sig, Entry);
	                                        }

	                                        DigestOffset = 0;
	                                        Obj = MDPRef.getItemByName("DigestValue");
	                                        if (Obj != null) {
	                                            S = "<";
	                                            for (K = 0; K <= ((Hash != null ? Hash.length : 0) - 1); K++) {
	                                                S = S + SBUtils.intToHex(Hash[K] & 0xFF, 2);
	                                            }
	                                            S = S + ">";
	                                            EncDigLen = S.length();
	                                            S = SBStrUtils.suffixString(S, (int)(Obj.getSize() - S.length()), ' ');
	                                            DigestOffset = Obj.getOffset();
	                                            for (; Obj.getParent() != null; Obj = Obj.getParent()) {
	                                                DigestOffset = DigestOffset + Obj.getParent().getOffset();
	                                            }

	                                            TmpBuf = SBUtils.bytesOfString(S);
	                                            TElPDFDocument.writeChunkToStream(nestedVars, nestedVars.$self.FStream, DigestOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);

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

	                                            S = "[" + SBStrUtils.intToStr(DigestOffset) + " " + SBStrUtils.intToStr(EncDigLen) + "]";
	                                            S = SBStrUtils.suffixString(S, LocationLength - S.length(), ' ');

	                                            TmpBuf = SBUtils.bytesOfString(S);
	                                            TElPDFDocument.writeChunkToStream(nestedVars, nestedVars.$self.FStream, LocationOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);

	                                            byte[][] TmpBufRef = new byte[][] { TmpBuf };
	                                            SBUtils.releaseArray(TmpBufRef); // free up memory in the buffer
	                                            TmpBuf = TmpBufRef[0];
	                                            String[] SRef = new String[] { S };
	                                            SBUtils.releaseString(SRef);
	                                            S = SRef[0];
	                                        }
	                                    }
	                                } finally {
	                                    Object[] EntryRef = new Object[] { Entry };
	                                    SBUtils.freeAndNil(EntryRef);
	                                    Entry = (TElPDFSigRefEntry) EntryRef[0];
	                                }
	                            }
	                        }
	                    }
	                }

	                DigestOffset = Sig.FContentsObj.getOffset();
	                DigestLength = (int)Sig.FContentsObj.getSize();
	                if (Sig.FContentsObj.getParent() != null) {
	                    DigestOffset = DigestOffset + Sig.FContentsObj.getParent().getOffset();
	                    if (Sig.FContentsObj.getParent().getParent() != null)
	                        DigestOffset = DigestOffset + Sig.FContentsObj.getParent().getParent().getOffset();
	                }

	                ByteRangeOffset = Sig.FByteRangeObj.getOffset();
	                ByteRangeLength = (int)Sig.FByteRangeObj.getSize();
	                if (ByteRangeLength != 46)
	                    throw new EElPDFDocumentError(720897, "Internal error %s", "ElPDFDocument.InsertActualSignatureInformation.1");
	                if (Sig.FByteRangeObj.getParent() != null) {
	                    ByteRangeOffset += Sig.FByteRangeObj.getParent().getOffset();
	                    if (Sig.FByteRangeObj.getParent().getParent() != null)
	                        ByteRangeOffset += Sig.FByteRangeObj.getParent().getParent().getOffset();
	                }

	                B1 = 0;
	                B2 = DigestOffset;
	                B3 = DigestOffset + DigestLength;
	                B4 = nestedVars.$self.FStream.getLength() - B3;

	                S = "[" + SBStrUtils.intToStr(B1) + " " + SBStrUtils.intToStr(B2) + " " + SBStrUtils.intToStr(B3) + " " + SBStrUtils.intToStr(B4) + "]";
	                S = SBStrUtils.suffixString(S, ByteRangeLength - S.length(), ' ');

	                TmpBuf = SBUtils.bytesOfString(S);
	                TElPDFDocument.writeChunkToStream(nestedVars, nestedVars.$self.FStream, ByteRangeOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
	                byte[][] TmpBufRef = new byte[][] { TmpBuf };
	                SBUtils.releaseArray(TmpBufRef);
	                TmpBuf = TmpBufRef[0];
	                String[] SRef = new String[] { S };
	                SBUtils.releaseString(SRef);
	                S = SRef[0];

	                Sig.getHandler().initializeSigning(nestedVars.$self.FPDFFile);
	                Sig.getHandler().beginHashCalculation();
	                TElPDFDocument.hashStreamChunk(nestedVars, Sig.getHandler(), (int)B1, (int)B2);
	                TElPDFDocument.hashStreamChunk(nestedVars, Sig.getHandler(), (int)B3, (int)B4);
	                Hash = Sig.getHandler().endHashCalculation();

	                if (!nestedVars.$self.FAsyncMode) {
	                    Hash = signHash((TElPDFPublicKeySecurityHandler)Sig.getHandler(), Hash, 0, Hash != null ? Hash.length : 0);
	                }
	                else {
	                    AsyncPars = new TElRelativeDistinguishedName();
	                    try {
	                        AsyncPars.add(TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_SIGNATURE_OFFSET), SBUtils.bytesOfString(SBStrUtils.intToStr(DigestOffset)), (byte)0);
	                        AsyncPars.add(TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_SIGNATURE_LENGTH), SBUtils.bytesOfString(SBStrUtils.intToStr(DigestLength)), (byte)0);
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

	                OldLen = Sig.FContentsObj.getStr() == null ? 0 : Sig.FContentsObj.getStr().length();
	                if ((Hash != null ? Hash.length : 0) > OldLen)
	                    throw new EElPDFDocumentError(721180, "Signature is too large to fit in the allocated window. Please consider extending the window by assigning the number of bytes to add to the TElPDFSignature.ExtraSpace property before closing the document.");

	                if ((Hash != null ? Hash.length : 0) < OldLen) {
	                    OldHashLen = Hash != null ? Hash.length : 0;
	                    byte[][] HashRef = new byte[][] { Hash };
	                    SBUtils.setLength(HashRef, OldLen);
	                    Hash = HashRef[0];
	                    SBUtils.fillChar(Hash, (OldLen - OldHashLen), (byte)0x00, OldHashLen);
	                }

	                S = "<";
	                char[][] StrBufRef = new char[][] { StrBuf };
	                SBUtils.setLength(StrBufRef, OldLen << 1);
	                StrBuf = StrBufRef[0];
	                for (K = 0; K <= (OldLen - 1); K++) {
	                    StrBuf[K << 1] = SBConstants.HexChars[(Hash[K] & 0xFF) >>> 4];
	                    StrBuf[(K << 1) + 1] = SBConstants.HexChars[(((Hash[K] & 0xFF) & 0xF) & 0xFFFF)];
	                }
	                S = S + new String(StrBuf) + ">";
	                byte[][] HashRef = new byte[][] { Hash };
	                SBUtils.releaseArray(HashRef);
	                Hash = HashRef[0];

	                if ((S != null ? S.length() : 0) != DigestLength)
	                    throw new EElPDFDocumentError(720897, "Internal error %s", "ElPDFDocument.InsertActualSignatureInformation.3");

	                TmpBuf = SBUtils.bytesOfString(S);
	                TElPDFDocument.writeChunkToStream(nestedVars, nestedVars.$self.FStream, DigestOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
	                TmpBufRef = new byte[][] { TmpBuf };
	                SBUtils.releaseArray(TmpBufRef); // free up memory in the buffer
	                TmpBuf = TmpBufRef[0];
	                SRef = new String[] { S };
	                SBUtils.releaseString(SRef);
	                S = SRef[0];
	                Sig.getHandler().signingCompleted(Sig.FContentsObj.getParent());
	                return;
	            }
	        }
	    } finally {
	        byte[][] HashRef = new byte[][] { Hash };
	        SBUtils.releaseArray(HashRef);
	        Hash = HashRef[0];
	    }
	}

	/** TElPDFPublicKeySecurityHandler.signHash after its licence check. */
	static byte[] signHash(TElPDFPublicKeySecurityHandler h, byte[] Hash, int StartIndex, int Count)
	{
		switch (h.FSignatureType)
		{
			case pstX509RSASHA1:
				return h.signHashPKCS1(Hash, StartIndex, Count, false, null, SBUtils.emptyArray());
			case pstPKCS7SHA1:
				return h.signHashPKCS7(Hash, StartIndex, Count, false, TSBDCAsyncSignMethod.asmPKCS1, null, SBUtils.emptyArray());
			default:
				throw new EElPDFSecurityHandlerError(721204, "Unsupported signature type");
		}
	}

	/** TElPDFSignature.validate, which checks the hash through validateHash. */
    static boolean validate(TElPDFSignature sig, boolean MDPLiberalMode)
    {
        ValidateVars nestedVars = new ValidateVars();
        
        byte[] Hash = new byte[0];
        boolean result = false;
        
        long OldPos = 0;
        int NeededLen = 0;
        int I = 0;

        nestedVars.$self = sig;
        Hash = SBUtils.emptyArray();
        result = false;

        try
        {            
            if (sig.FHandler == null)
                throw new EElPDFSignatureError(721156, "No security handler available");

            if (sig.getSignatureType() >= 1 && sig.getSignatureType() <= 3)
            {
                
                if (sig.FHandler.FDocument == null || sig.FHandler.FDocument.FStream == null)
                    throw new EElPDFSignatureError(720966, "Document not available");
                OldPos = sig.FHandler.FDocument.FStream.getPosition();
                try
                {
                    sig.FHandler.initializeVerifying(sig.FOwner.FPDFFile);

                    sig.FHandler.beginHashCalculation();                    
                    int byteRangeLimit = sig.getByteRangeCount() - 1;
                    for (I = 0; I <= byteRangeLimit; I++)
                    {
                        TElPDFSignature.hashStreamChunk(nestedVars, sig.FHandler.FDocument.FStream,
                                sig.getByteRanges(I).getStartOffset(),
                                sig.getByteRanges(I).getCount());
                    }
                    Hash = sig.FHandler.endHashCalculation();                    
                }
                finally{
                    sig.FHandler.FDocument.FStream.setPosition(OldPos);
                }

                result = validateHash((TElPDFPublicKeySecurityHandler)sig.FHandler, Hash, 0, Hash != null ? Hash.length : 0);

                if (sig.getSignatureType() == 2
                        && result)
                {
                    if (0 == sig.getSigRefEntryCount())
                        throw new EElPDFSignatureError(721161, "Invalid signature reference");
                    if (!sig.FHandler.FDocument.documentSupportsMDP())
                        throw new EElPDFDocumentError(720968, "Unsupported document format");
                    
                    if (!MDPLiberalMode)
                    {
                        int sigRefLimit = sig.getSigRefEntryCount() - 1;
                        for (I = 0; I <= sigRefLimit; I++)
                        {
                            Hash = sig.FHandler.calculateObjectHash(nestedVars.$self,
                                    sig.getSigRefEntries(I));
                            switch (sig.getSigRefEntries(I).getDigestMethod())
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
                            if ((sig.getSigRefEntries(I).FDigestValue != null ? sig.getSigRefEntries(I).FDigestValue.length : 0)
                                    != NeededLen)
                                throw new EElPDFSignatureError(721160, "Invalid digest");
                            if (!result || !SBUtils.compareMem(Hash, sig.getSigRefEntries(I).FDigestValue))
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

	/** TElPDFPublicKeySecurityHandler.validateHash after its licence check. */
	static boolean validateHash(TElPDFPublicKeySecurityHandler h, byte[] Hash, int StartIndex, int Count)
	{
		boolean result = false;
		if (SBUtils.compareContent(h.FSubfilter, "adbe.x509.rsa_sha1"))
			result = h.validateHashPKCS1(Hash, StartIndex, Count);
		else if (SBUtils.compareContent(h.FSubfilter, "adbe.pkcs7.detached"))
			result = h.validateHashPKCS7Detached(Hash, StartIndex, Count, true);
		else if (SBUtils.compareContent(h.FSubfilter, "adbe.pkcs7.sha1"))
			result = h.validateHashPKCS7Detached(Hash, StartIndex, Count, false);
		return result;
	}
}
