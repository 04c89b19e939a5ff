package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;

public class TElPDFDocument extends TSBBaseObject 
{
	protected TElPDFFile FPDFFile;
	protected ArrayList FSignatureEntries;
	protected ArrayList FRemovedSignatures;
	protected TElStream FStream;

	protected TSBPDFBeforeSignEvent FOnBeforeSign;

	protected boolean FDecrypted;
	protected boolean FOpened;

	protected int FDecryptedObjectsCount;

	protected TElStream FTempStream;
	protected TSBBoolean FDestroyTempStream;

	protected TElStream FRealStream;

	protected boolean FSignAndEncrypt;
	protected boolean FSignatureUpdatePerformed;
	protected boolean FDocChangedBySecHandler;

	protected short FDecryptionMode;

	/**
	 * Returns a copy of the value stored under SB_OID_DC_PDF_USER_DATA in the handler's
	 * asynchronous data, or an empty array when that data is empty or holds no such entry. Buf and
	 * AsyncPars are released on every path.
	 */
	public static byte[] extractAdditionalDataFromAsyncState(TElPDFSecurityHandler Handler, TElDCAsyncState State) 
	{
		byte[] result = new byte[0];

		byte[] Buf = new byte[0];
		TElRelativeDistinguishedName AsyncPars;
		int I = 0;

		result =  SBUtils.emptyArray();
		Buf = Handler.extractAsyncData(State);
		AsyncPars = new TElRelativeDistinguishedName();
		try {
			// An empty buffer is not parsed, so the loop below runs zero times and the empty
			// result is returned.
			if ((Buf != null ? Buf.length : 0) > 0) 
				AsyncPars.loadFromBuffer(Buf, 0, (Buf != null ? Buf.length : 0), false);

			// Only the lookup loop is wrapped, so errors here become EElPDFError 721211 unless the
			// default handler claims them.
			try {
				for (I = 0; I <= AsyncPars.getCount() - 1; I++) 
				{
					if ( SBUtils.compareContent(AsyncPars.getOID(I), TByteArrayConst.assign(SBPDF.SB_OID_DC_PDF_USER_DATA)) ) 
					{
						// Cloned because AsyncPars and its values are freed in the finally block
						// before the caller sees the result.
						result =  SBUtils.cloneArray(AsyncPars.getValue(I));
						return result;
					}
				}
			} 
			catch (Exception E) 
			{
				if( !SBUtils.defaultExceptionHandler(E) )
					throw new EElPDFError(721211, "Bad asynchronous operation state");
				else
					throw E;
			}
		} 
		finally 
		{
			Object[] parsRef = new Object[1];
			parsRef[0] = AsyncPars;
			SBUtils.freeAndNil(parsRef);
			AsyncPars = (TElRelativeDistinguishedName) parsRef[0];
			byte[][] bufRef = new byte[1][];
			bufRef[0] = Buf;
			SBUtils.releaseArray(bufRef);Buf = bufRef[0];
		}

		return result;
	}

	/**
	 * The source is copied into a temporary stream and parsed there. Stream is kept as the
	 * write-back target only after parsing succeeds; on failure the document stays closed.
	 */
	public final void open(TElStream Stream) 
	{
		SBUtils.checkLicenseKey(32);
		if (!SBUtils.swSPackageIncluded(5))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		if (1L - (SBUtils.getTimeLen() & 0xffffffffL) != 0L)
			SBPDFUtils.tickCounter();

		SBRandom.sbRndSeed(SBUtils.emptyArray());
		reset();
		createTemporaryStream();
		// the document is worked on in a temporary copy of the source stream
		SBStreams.copyStream(Stream, FTempStream, 0L);
		FStream = FTempStream;
		try 
		{
			loadFromStream(FStream, 0);
		} 
		catch (Throwable e) 
		{
			FStream = null;
			throw e;
		}
		FRealStream = Stream;
		FOpened = true;
	}

	/**
	 * Does nothing when not opened. With Save, the temporary stream replaces the whole content of
	 * the stream given to open.
	 */
	public final void close(boolean Save) 
	{
		$SBPDF$$_fpc_nestedvars$1516 nestedVars = new $SBPDF$$_fpc_nestedvars$1516();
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

		nestedVars.$self = this;
		if (!FOpened)
			return;

		SBUtils.checkLicenseKey(32);
		if (!SBUtils.swSPackageIncluded(5))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		SBRandom.sbRndSeed(SBUtils.emptyArray());
		if (Save) 
		{
			if (!FSignatureUpdatePerformed) 
			{
				FPDFFile.setOnProgress(new TSBPDFProgressEvent(this, "handlePDFFileProgress", new Class[] { TObject.class, int.class }));
				RecalcNeeded = false;
				// With no signatures added or removed, the file is fully reassembled.
				if (FSignatureEntries.getCount() <= 0 && FRemovedSignatures.getCount() <= 0) 
				{
					FPDFFile.setAssembleType(TPDFAssembleType.atReassemble);
					IncrementalUpdate = false;
				} 
				else 
				{
					// already calculated signatures require an incremental update
					IncrementalUpdate = false;
					for (I = 0; I <= FSignatureEntries.getCount() - 1; I++) 
					{
						if (((TElPDFSignature)FSignatureEntries.getItem(I)).FCalculated) 
						{
							IncrementalUpdate = true;
							break;
						}
					}
					if (!IncrementalUpdate)
						FPDFFile.setAssembleType(TPDFAssembleType.atReassemble);
					else
						FPDFFile.setAssembleType(TPDFAssembleType.atAppendChanges);

					for (I = 0; I <= FSignatureEntries.getCount() - 1; I++) 
					{
						if (!((TElPDFSignature)FSignatureEntries.getItem(I)).FCalculated) 
						{
							RecalcNeeded = true;
							break;
						}
					}
					// Only the first entry's type is checked; type 2 with pending signatures needs
					// an MDP-capable document, which is normalized first.
					if (RecalcNeeded && ((TElPDFSignature)FSignatureEntries.getItem(0)).getSignatureType() == 2) 
					{
						if (!documentSupportsMDP())
							throw new EElPDFDocumentError(720968, "Unsupported document format");

						normalizeDocumentForMDP();
					}
					// Any signature entry without sign-and-encrypt forces appending changes,
					// overriding the reassembly chosen above.
					if (!FSignAndEncrypt && FSignatureEntries.getCount() > 0)
						FPDFFile.setAssembleType(TPDFAssembleType.atAppendChanges);
				}

				AttachedFilesChanged = refreshAttachedFiles();
				if (FPDFFile.getAssembleType().fpcOrdinal() == 1) 
				{
					Obj = FPDFFile.getTrailer().getItemByName("Prev");
					if (Obj != null)
						((TElPDFArray)FPDFFile.getTrailer()).remove(Obj);

					if (FSignatureEntries.getCount() == 0 && FRemovedSignatures.getCount() == 0)
						FPDFFile.save();
				}

				SignEncrypted = false;
				if (FDecrypted) 
				{
					for (I = 0; I <= FSignatureEntries.getCount() - 1; I++) 
					{
						if (!((TElPDFSignature)FSignatureEntries.getItem(I)).FCalculated) 
						{
							SignEncrypted = true;
							break;
						}
					}
					// Decryption mode 2 forces re-encryption even when every signature is already
					// calculated.
					if (!SignEncrypted && FDecryptionMode == 2)
						SignEncrypted = true;
				}

				if (SignEncrypted) 
				{
					// Re-encryption is supported in decryption mode 2 only.
					if (FDecryptionMode != 2)
						throw new EElPDFDocumentError(721173, "Invalid decryption mode");

					enumerateStringsAndStreams(new TSBPDFCallbackFunc(this, "encryptCallback", new Class[] { TElPDFObject.class }), true, false, 0, null, false);
					enumerateStringsAndStreams(new TSBPDFCallbackFunc(this, "encryptCallback", new Class[] { TElPDFObject.class }), false, true, FDecryptedObjectsCount, null, false);
				}

				if (FPDFFile.getAssembleType().fpcOrdinal() == 0 && AttachedFilesChanged)
					$close$4049$reloadPDFFile(nestedVars, true, SignEncrypted);

				if (FPDFFile.getAssembleType().fpcOrdinal() == 0 && FDocChangedBySecHandler)
					$close$4049$reloadPDFFile(nestedVars, true, SignEncrypted);

				if (FSignatureEntries.getCount() <= 0 || !((TElPDFSignature)FSignatureEntries.getItem(0)).FCalculated)
					WasSigned = false;
				else
					WasSigned = true;

				// Because && binds tighter than ||, this reassembles when (encrypted or
				// sign-and-encrypt, with no re-encryption pending) or (reassembly is prompted and
				// the first signature is uncalculated), and in either case only for assemble type
				// 0.
				if (((FSignAndEncrypt || FDecrypted) && !SignEncrypted || FPDFFile.getPromptReassemble() && !WasSigned)
						&& FPDFFile.getAssembleType().fpcOrdinal() == 0) 
				{
					if (SignEncrypted)
						FPDFFile.setOnDecryptStream(new TSBPDFCallbackFunc());

					FPDFFile.setAssembleType(TPDFAssembleType.atReassemble);
					Obj = FPDFFile.getTrailer().getItemByName("Prev");
					if (Obj != null)
						((TElPDFArray)FPDFFile.getTrailer()).remove(Obj);

					$close$4049$reloadPDFFile(nestedVars, true, SignEncrypted);
				}

				removeDeletedSignatures();
				ObjList = null;
				SigList = new ArrayList();
				try 
				{
					for (I = 0; I <= FSignatureEntries.getCount() - 1; I++) 
					{
						if (!((TElPDFSignature)FSignatureEntries.getItem(I)).FCalculated)
							SigList.add((Object)FSignatureEntries.getItem(I));
					}

					// Pending signatures are written one per save, and the file is reloaded
					// between them but not after the last, so each later signature is computed
					// over the previous output.
					for (I = 0; I <= SigList.getCount() - 1; I++) 
					{
						if (RecalcNeeded) 
						{
							// The same Count bounds both the decryption before pre-calculation and
							// the re-encryption after it.
							Count = (int)getDocumentRoot().getCount();
							if (FSignAndEncrypt || SignEncrypted) 
							{
								Obj = FPDFFile.getTrailer().getItemByName("Root");
								if (Obj != null) 
								{
									// collects the catalog, the form dictionary and its fields array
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
									enumerateStringsAndStreams(new TSBPDFCallbackFunc(this, "decryptCallback", new Class[] { TElPDFObject.class }), true, true, Count, ObjList, false);
								}
							}

							// Runs between decryption and re-encryption, so pre-calculation and
							// the OnBeforeSign handler see decrypted strings and streams.
							preCalculateSignatures(IncrementalUpdate);
							if (FOnBeforeSign.method.code != null)
								FOnBeforeSign.invoke(this, (TElPDFSignature)SigList.getItem(I));

							if (FSignAndEncrypt || SignEncrypted)
								enumerateStringsAndStreams(new TSBPDFCallbackFunc(this, "encryptCallback", new Class[] { TElPDFObject.class }), true, true, Count, ObjList, false);
						}

						FPDFFile.save();
						if (RecalcNeeded)
							insertActualSignatureInformation(IncrementalUpdate);

						((TElPDFSignature)SigList.getItem(I)).FCalculated = true;
						if (SigList.getCount() - 1 > I)
							$close$4049$reloadPDFFile(nestedVars, false, false);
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
				refreshUpdatedSignatures();
			}

			// The target is truncated first so no old bytes remain past the new end.
			FTempStream.setPosition(0L);
			FRealStream.setLength(0L);
			FRealStream.setPosition(0L);
			SBStreams.copyStream(FTempStream, FRealStream, 0L);
		}

		// The temporary stream is freed only when FDestroyTempStream is set.
		if (TSBBoolean.assign(FDestroyTempStream)) 
		{
			Object[] streamRef = new Object[1];
			streamRef[0] = FTempStream;
			SBUtils.freeAndNil(streamRef);
			FTempStream = (TElStream) streamRef[0];
		}
		FRealStream = null;
		FPDFFile.setOnProgress(new TSBPDFProgressEvent());
		FStream = null;
		FOpened = false;
	}

	public static final void $close$4049$reloadInfo($SBPDF$$_fpc_nestedvars$1516 parentFrame) 
	{
		String SigNames = "";
		TElPDFObject Obj = null;
		TElPDFRef Ref = null;
		int I = 0;

		// The used signature names are saved and restored, since extractFileInformation may
		// overwrite them.
		SigNames = parentFrame.$self.FUsedSignatureNames.getText();
		try 
		{
			parentFrame.$self.extractFileInformation();
			parentFrame.$self.FUsedSignatureNames.setText(SigNames);
		} 
		finally 
		{
			String[] namesRef = new String[1];
			namesRef[0] = SigNames;
			SBUtils.releaseString(namesRef);
			SigNames = namesRef[0];
		}

		// After a reload, each signature object is re-pointed to the reloaded object with the same
		// object and generation numbers; objects not held in an indirect object are kept.
		for (I = 0; I <= parentFrame.$self.FSignatureEntries.getCount() - 1; I++) 
		{
			if (((TElPDFSignature)parentFrame.$self.FSignatureEntries.getItem(I)).FObject != null) 
			{
				Obj = ((TElPDFSignature)parentFrame.$self.FSignatureEntries.getItem(I)).FObject;
				if( Obj.getParent() instanceof TElPDFIndirect )
				{
					Ref = parentFrame.$self.getPDFFile().findObj(((TElPDFIndirect)Obj.getParent()).getObjNumber(), ((TElPDFIndirect)Obj.getParent()).getGenNumber());
					if (Ref == null) 
						throw new EElPDFSignatureError(721179, "Failed to reload a signature");

					((TElPDFSignature)parentFrame.$self.FSignatureEntries.getItem(I)).FObject = Ref.getObj().getObj();
				}
			}
		}
	}

	/**
	 * Rewinds and optionally saves, then reloads; afterwards the file is always in append-changes
	 * mode. Signature info of an encrypted file is refreshed only in the SignEncrypted branch,
	 * while its strings are decrypted.
	 */
	public static final void $close$4049$reloadPDFFile($SBPDF$$_fpc_nestedvars$1516 parentFrame, boolean SavePDFFile,
			boolean SignEncrypted) 
	{
		TElPDFDocument document = parentFrame.$self;

		document.FTempStream.setPosition(0L);
		if (SavePDFFile)
			document.FPDFFile.save();

		document.FPDFFile.clear(false);
		document.FPDFFile.load();
		document.FPDFFile.setAssembleType(TPDFAssembleType.atAppendChanges);
		if (!document.FPDFFile.getEncrypted())
			$close$4049$reloadInfo(parentFrame);

		if (SignEncrypted) 
		{
			// reloaded strings are decrypted to refresh the signature info and encrypted again
			document.enumerateStringsAndStreams(new TSBPDFCallbackFunc(document, "decryptCallback", new Class[] { TElPDFObject.class }), true, false, 0, null, false);
			document.FPDFFile.setOnDecryptStream(new TSBPDFCallbackFunc(document, "decryptCallback", new Class[] { TElPDFObject.class }));
			$close$4049$reloadInfo(parentFrame);
			document.enumerateStringsAndStreams(new TSBPDFCallbackFunc(document, "encryptCallback", new Class[] { TElPDFObject.class }), true, false, 0, null, false);
		}
	}

	/**
	 * Refused for signed documents and after a signature update.
	 */
	public final void encrypt() 
	{
		if (getSigned())
			throw new EElPDFDocumentError(721167, "Cannot encrypt signed document");

		if (FSignatureUpdatePerformed)
			throw new EElPDFSignatureError(721175, "Cannot modify document after signature update");

		internalEncrypt();
	}

	public final void signAndEncrypt() 
	{
		int I = 0;

		for (I = 0; I <= FSignatureEntries.getCount() - 1; I++) 
		{
			if (((TElPDFSignature)FSignatureEntries.getItem(I)).FCalculated)
				throw new EElPDFDocumentError(721167, "Cannot encrypt signed document");
		}

		if (FSignatureUpdatePerformed)
			throw new EElPDFSignatureError(721175, "Cannot modify document after signature update");

		// Sign-and-encrypt allows at most one signature entry, and none of them calculated.
		if (FSignatureEntries.getCount() > 1)
			throw new EElPDFDocumentError(721172, "Cannot sign and encrypt document with more than one signature.");

		// Set before encrypting; close reads it to decide re-encryption and assembly.
		FSignAndEncrypt = true;
		internalEncrypt();
	}
}
