package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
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
		NestedVars1516 nestedVars = new NestedVars1516();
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
					TElPDFDocument.$close$4049$reloadPDFFile(nestedVars, true, SignEncrypted);

				if (doc.FPDFFile.getAssembleType().fpcOrdinal() == 0 && doc.FDocChangedBySecHandler)
					TElPDFDocument.$close$4049$reloadPDFFile(nestedVars, true, SignEncrypted);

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

					TElPDFDocument.$close$4049$reloadPDFFile(nestedVars, true, SignEncrypted);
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
							doc.insertActualSignatureInformation(IncrementalUpdate);

						((TElPDFSignature)SigList.getItem(I)).FCalculated = true;
						if (SigList.getCount() - 1 > I)
							TElPDFDocument.$close$4049$reloadPDFFile(nestedVars, false, false);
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

	/** Saves the document and answers the bytes written to the stream it was opened from. */
	static byte[] save(TElPDFDocument doc)
	{
		TElMemoryStream real = (TElMemoryStream)doc.FRealStream;
		close(doc, true);
		return TestPdf.content(real);
	}
}
