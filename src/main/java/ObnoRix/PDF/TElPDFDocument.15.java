package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject
{
    protected TElPDFFile FPDFFile;

    protected ArrayList FSignatureEntries;

    protected TElStream FStream;

    protected int FLastObjectNum;

    protected TSBPDFProgressEvent FOnProgress;

    protected boolean FEncrypted;

    /*
     * Hashes stream chunk with given security handler.
     */
    public static final void $insertActualSignatureInformation$3916$hashStreamChunk(
		final $SBPDF$$_fpc_nestedvars$1465 frame, 
		TElPDFSecurityHandler Handler, 
		int StartOffset, 
		int Count) 
    {
		byte[] buffer = new byte[0]; 
		int toRead = 0; 
		int actualRead = 0; 
				
		buffer = new byte[0];
		byte[][] bufHolder = new byte[][] { buffer };
		SBUtils.setLength(bufHolder, 8192);
		buffer = bufHolder[0];
		try 
		{
			// The stream position is not restored and stays at the end of the hashed range.
			frame.$self.FStream.setPosition(StartOffset);
			while (Count > 0) 
			{
				// Chunks are at most 8192 bytes. Count 20000 is hashed as 8192, 8192 and 3616.
				toRead = (int)SBUtils.min(Count, buffer.length);
				actualRead = frame.$self.FStream.read(buffer, 0, toRead);
				Handler.hashBlock(buffer, 0, actualRead);
				Count -= actualRead;
				// A zero-length read means the stream ended before Count bytes. Without the break,
				// the loop would never end. A zero-byte hashBlock call happens before leaving.
				if (actualRead==0) 
					break;
			}
		}
		finally 
		{
			byte[][] releaseHolder = new byte[][] { buffer };
			SBUtils.releaseArray(releaseHolder);
			buffer = releaseHolder[0];
		}
    }
    
    /*
     * Writes the first updated signature value back to the stream.
     */
    protected final void refreshUpdatedSignatures() 
    {
		byte[] updValue = new byte[0]; 
		String S = ""; 
		byte[] tmpBuf = new byte[0]; 
		TElPDFSignature Sig = null;
		int sigOffset = 0;
		int sigLength = 0;
		int oldLen = 0;
		int oldUpdLen = 0; 
		int index = 0; 
				
		updValue = new byte[0];
		S = "";
		tmpBuf = new byte[0];
		Sig = null;
		sigOffset = 0;
		sigLength = 0;
		oldLen = 0;
		oldUpdLen = 0;

		for (int i = 0, stop2 = FSignatureEntries.getCount() - 1; i <= stop2; i++ ) 
		{
			updValue = ((TElPDFSignature)FSignatureEntries.getItem(i)).FUpdatedSigValue;
			if ((updValue!=null?updValue.length:0) > 0) 
			{
				Sig = (TElPDFSignature)FSignatureEntries.getItem(i);
				sigOffset = (int)(Sig.FContentsObj).getOrigOffset();
				sigLength = (int)(Sig.FContentsObj).getSize();
				oldLen = ((Sig.FContentsObj.getStr()) == null ? 0 : (Sig.FContentsObj.getStr()).length());
				// An updated value longer than the original string cannot fit in its reserved
				// span, so it is rejected.
				if ((Sig.FUpdatedSigValue!=null?Sig.FUpdatedSigValue.length:0) > oldLen) 
				{
					throw new EElPDFDocumentError(720897, "Internal error %s", "ElPDFDocument.RefreshUpdatedSignatures");
				}
				else 
				{
					
					// A shorter updated value is zero-padded to the original length. For example,
					// oldLen 4 and 3 updated bytes gives one zero byte, then "<" plus 8 hex digits
					// plus ">" for 10 characters, which must equal sigLength.
					if ((updValue!=null?updValue.length:0) < oldLen) 
					{
						oldUpdLen = (updValue!=null?updValue.length:0);
						byte[][] updHolder = new byte[][] { updValue };
						SBUtils.setLength(updHolder, oldLen);
						updValue = updHolder[0];
						SBUtils.fillChar(updValue, oldLen - oldUpdLen, (byte)0, oldUpdLen);
					}

					S = "<";
					for (index = 0; index < oldLen; index++) 
					{
						S = S + SBUtils.intToHex((int)(updValue[index] & 0xFF), 2);
					}

					S = S + ">";
					// The hex form must fill exactly the original Contents span. Any other length
					// would shift every later byte in the file, so a mismatch is raised as an
					// error instead of being written.
					if ((S == null ? 0 : S.length()) == sigLength) 
					{
						//write old signature with new value to the stream.
						tmpBuf = SBUtils.bytesOfString(S);
						writeChunkToStream(FStream, sigOffset, tmpBuf, 0, (tmpBuf!=null?tmpBuf.length:0));
						byte[][] tmpHolder = new byte[][] { tmpBuf };
						SBUtils.releaseArray(tmpHolder);
						tmpBuf = tmpHolder[0];
						String[] strHolder = new String[] { S };
						SBUtils.releaseString(strHolder);
						S = strHolder[0];
						// Only the first entry with a non-empty updated value is written; later
						// entries are left untouched.
						return;
					}
					else 
					{
						throw new EElPDFDocumentError(720897, "Internal error %s", "ElPDFDocument.InsertActualSignatureInformation.3");
					}

				}

			}

		}
    }
    
    /*
     * Writes given buffer to the given stream.
     */
    protected final void writeChunkToStream(TElStream Stream, long Offset, byte[] Buffer, int StartIndex, int Size) 
    {
		long OldPos = 0; 

		OldPos = 0;

		OldPos = Stream.getPosition();
		Stream.setPosition(Offset);
		Stream.write(Buffer, StartIndex, Size);
		// The caller's stream position is restored, so patching a chunk does not disturb
		// sequential reads or writes.
		Stream.setPosition(OldPos);
    }
    
    /*
     * Creates indirect object from given elementar object.
     * Returns object and generation numbers for the newly created object using out parameters.
     */
    protected final TElPDFIndirect createIndirectObject(TElPDFObject Obj, int []ObjNum, int []GenNum) 
    {
		TElPDFIndirect result = null;

		result = null;

		// An object with no trailing bytes gets the file's newline, so the next object does not
		// run into it.
		if ((Obj.getAfter()==null?0:Obj.getAfter().length) == 0) 
			Obj.setAfter(SBUtils.bytesOfString(FPDFFile.getNewLine()));

		result = new TElPDFIndirect(FPDFFile);
		result.setObj(Obj);
		result.setObjNumber(FLastObjectNum + 1);
		// New objects always get generation 0 and the number one above the last one used.
		result.setGenNumber(0);
		ObjNum[0] = result.getObjNumber();
		GenNum[0] = result.getGenNumber();

		FPDFFile.add(result);
		(result).xrefAdd();

		// The object count is the new object number plus one. With FLastObjectNum 10, the new
		// object is 11 and the count becomes 12.
		setObjectCount(FLastObjectNum + 2);

		FLastObjectNum++;

		return result;
    }
    
    protected final TElPDFRef createReference(int ObjNum, int GenNum) 
    {
		TElPDFRef result = null;

		result = null;
		result = new TElPDFRef(FPDFFile);

		(result).setBetween(SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes(" ", (short)0)));
		result.setNumbers(ObjNum, GenNum);

		return result;
    }
    
    /*
     * Expands kids of the given object.
     */
    protected final ArrayList expandKids(TElPDFObject RootObj) 
    {
		ArrayList result = null;

		TElPDFObject Obj = null; 
		TElPDFObject ObjCh = null; 
		int I = 0; 
		int J = 0; 
				
		result = null;
		Obj = null;
		ObjCh = null;
		I = 0;
		J = 0;
		if ((RootObj instanceof TElPDFRef) && ((TElPDFRef)RootObj).getObj() != null) 
			RootObj = ((TElPDFRef)RootObj).getObj().getObj();

		if (RootObj instanceof TElPDFDictionary) 
		{
			result = new ArrayList();
			try 
			{
				result.add(RootObj);
				// The count is re-read on every pass, so dictionaries inserted below are visited
				// too, which walks the whole Kids tree.
				for (J = 0; J < result.getCount(); J++ ) 
				{
					Obj = ((TElPDFDictionary)result.getItem(J)).getItemByName("Kids");
					if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) 
						Obj = ((TElPDFRef)Obj).getObj().getObj();

					if (Obj instanceof TElPDFArray) 
					{
						for (int I0 = 0, stop1 = (int)(((TElPDFArray)Obj).getCount() - 1); I0 <= stop1; I0++ ) 
						{
							I = I0;
							ObjCh = ((TElPDFArray)Obj).getItems(I);
							if ((ObjCh instanceof TElPDFRef) && ((TElPDFRef)ObjCh).getObj() != null) 
								ObjCh = ((TElPDFRef)ObjCh).getObj().getObj();

							if (ObjCh instanceof TElPDFDictionary) 
							{
								// Skipping dictionaries already in the list keeps cyclic or shared
								// Kids from looping forever or repeating.
								if (result.indexOf(ObjCh) < 0) 
									result.insert(J + I + 1, ObjCh);
							}
						}

					}
				}

			}
			catch (Throwable e)
			{
				Object[] resultHolder = new Object[] { result };
				// The partial list is freed before the exception propagates, so callers never
				// receive it.
				SBUtils.freeAndNil(resultHolder);
				result = (ArrayList)resultHolder[0];
				throw e;
			}
		}

		// This is null when the root does not resolve to a dictionary.
		return result;
    }

    /*
     * Retrieves signature content objects.
     */
    protected final void getSignatureContentsObj(ArrayList List) 
    {
    	$SBPDF$$_fpc_nestedvars$1471 frame = new $SBPDF$$_fpc_nestedvars$1471(); 

		String S = ""; 
		TElPDFObject Obj = null; 
		TElPDFObject FieldObj = null; 
		TElPDFObject RootObj = null; 
		TElPDFObject Tp = null; 
		TElPDFArray FieldArr = null; 
		ArrayList Fields = null; 
		ArrayList DigestLst = null; 
		int I = 0; 
		int K = 0; 
		
		S = "";
		Obj = null;
		FieldObj = null;
		RootObj = null;
		Tp = null;
		FieldArr = null;
		Fields = null;
		DigestLst = null;
		I = 0;
		K = 0;

		// Results are always rebuilt from scratch.
		List.clear();
		// An unencrypted file is walked from the catalog. Otherwise every top-level object is
		// scanned for signature-like dictionaries.
		if (!FEncrypted) 
		{
			RootObj = FPDFFile.getTrailer().getItemByName("Root");
			if (RootObj!=null && (RootObj instanceof TElPDFRef) && (((TElPDFRef)RootObj)).getObj().getObj() instanceof TElPDFDictionary) 
			{

				//look for catalog here
				Obj = ((TElPDFDictionary)((((TElPDFRef)RootObj)).getObj()).getObj()).getItemByName("Perms");
				if (Obj instanceof TElPDFRef) 
					Obj = ((TElPDFRef)Obj).getObj().getObj();

				if (Obj!=null && Obj instanceof TElPDFDictionary) 
				{
					Obj = ((TElPDFDictionary)Obj).getItemByName("UR3");
					if (Obj instanceof TElPDFRef) 
						Obj = ((TElPDFRef)Obj).getObj().getObj();

					if (Obj instanceof TElPDFDictionary) 
					{
						Obj = ((TElPDFDictionary)Obj).getItemByName("Contents");
						if (Obj instanceof TElPDFString) 
							List.add(Obj);

					}

				}

				Obj = ((TElPDFDictionary)((((TElPDFRef)RootObj)).getObj()).getObj()).getItemByName("AcroForm");
				if (Obj instanceof TElPDFRef) 
					Obj = ((TElPDFRef)Obj).getObj().getObj();

				if ((Obj!=null) && (Obj instanceof TElPDFDictionary)) 
				{
					Obj = ((TElPDFDictionary)Obj).getItemByName("Fields");
					if ((Obj!=null) && (Obj instanceof TElPDFRef) && ((((TElPDFRef)Obj)).getObj().getObj() instanceof TElPDFArray)) 
						Obj = (((TElPDFRef)Obj)).getObj().getObj();

					if (Obj!=null && Obj instanceof TElPDFArray) 
					{
						FieldArr = (TElPDFArray)Obj;
						Fields = new ArrayList();
						try 
						{
							for (int I0 = 0, stop1 = (int)(FieldArr.getCount() - 1); I0 <= stop1; I0++ ) 
							{
								I = I0;
								if (!(FieldArr.getItems(I) instanceof TElPDFRef)) 
									Obj = FieldArr.getItems(I);
								else 
									Obj = ((TElPDFRef)FieldArr.getItems(I)).getObj().getObj();

								if (Obj instanceof TElPDFDictionary) 
									Fields.add(Obj);

							}

							//iterating through form fields for sigs and second level of "fields".
							$getSignatureContentsObj$3940$expandFields(frame, Fields);

							for (int I0 = 0, stop1 = Fields.getCount() - 1; I0 <= stop1; I0++ ) 
							{
								I = I0;
								FieldObj = (TElPDFObject)Fields.getItem(I);
								if (FieldObj instanceof TElPDFRef) 
									FieldObj = ((TElPDFRef)FieldObj).getObj().getObj();

								if (FieldObj instanceof TElPDFDictionary) 
								{
									Tp = ((TElPDFDictionary)FieldObj).getItemByName("FT");
									// The field type is compared case-insensitively, so "Sig" and
									// "sig" both match.
									if ((Tp instanceof TElPDFName) && system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLowerInvariant(((TElPDFName)Tp).getName()), "sig") == 0) 
									{
										Obj = ((TElPDFDictionary)FieldObj).getItemByName("V");
										if (Obj instanceof TElPDFRef) 
											Obj = ((TElPDFRef)Obj).getObj().getObj();

										if (Obj instanceof TElPDFDictionary) 
										{
											Obj = ((TElPDFDictionary)Obj).getItemByName("Contents");
											if (Obj instanceof TElPDFString) 
												List.add(Obj);

										}

									}

								}

							}

						}
						finally 
						{
							Object[] fieldsHolder = new Object[] { Fields };
							SBUtils.freeAndNil(fieldsHolder);
							Fields = (ArrayList)fieldsHolder[0];
						}
					}

				}

			}

		}
		else 
		{
			try 
			{
				for (int I0 = 0, stop1 = (int)(FPDFFile.getRoot().getCount() - 1); I0 <= stop1; I0++ ) 
				{
					I = I0;
					Obj = FPDFFile.getRoot().getItems(I);
					if (!(Obj instanceof TElPDFRef)) 
					{
						if (Obj instanceof TElPDFIndirect) 
							Obj = ((TElPDFIndirect)Obj).getObj();

					}
					else 
					{
						try 
						{
							// A reference that does not resolve is treated as absent.
							if (((TElPDFRef)Obj).getObj() == null) 
								Obj = null;
							else 
								Obj = ((TElPDFRef)Obj).getObj().getObj();

						}
						catch (Exception e)
						{
							// Resolution errors are swallowed unless the default handler asks to
							// rethrow, so one broken object does not stop the scan.
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
							Obj = null;
						}
					}

					if (Obj instanceof TElPDFDictionary) 
					{
						S = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "Type", "", false);
						if ((S == null? 0 : S.length()) == 0) 
							S = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "FT", "", false);

						// For the catalog, the scan switches to its Perms dictionary. S is cleared
						// so the UR3 check below applies to it.
						if (SBUtils.compareStr(S, "Catalog") == 0) 
						{
							Obj = ((TElPDFDictionary)Obj).getItemByName("Perms");
							if (!(Obj instanceof TElPDFDictionary)) 
								continue;

							S = "";
						}

						if ((S == null? 0 : S.length()) == 0) 
						{
							Tp = ((TElPDFDictionary)Obj).getItemByName("UR3");
							if (Tp != null) 
							{
								if (!(Tp instanceof TElPDFDictionary)) 
									continue;

								Obj = Tp;
								S = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "Type", "", false);
							}

						}

						// A dictionary counts as a signature if its type says so, or if it has
						// both SubFilter and ByteRange.
						if ((SBUtils.compareStr(S, "Sig") == 0) || (SBUtils.compareStr(S, "DocTimeStamp") == 0) || (((TElPDFDictionary)Obj).getItemByName("SubFilter") != null && ((TElPDFDictionary)Obj).getItemByName("ByteRange") != null)) 
						{
							Obj = ((TElPDFDictionary)Obj).getItemByName("Contents");
							if (Obj instanceof TElPDFString) 
								List.add(Obj);

						}

					}

				}
			}
			finally 
			{
				String[] strHolder = new String[] { S };
				SBUtils.releaseString(strHolder);
				S = strHolder[0];
			}

		}

		// DigestValue strings from signature Reference entries are appended after all Contents
		// strings. The loop bound is fixed beforehand, so the appended items are not scanned
		// again.
		DigestLst = new ArrayList();
		try 
		{
			for (int I0 = 0, stop2 = List.getCount() - 1; I0 <= stop2; I0++ ) 
			{
				I = I0;
				//look for sig/time stamp dictionary
				if ((TObject)(List.getItem(I)) instanceof TElPDFString) 
				{
					Obj = ((TElPDFString)(TObject)List.getItem(I)).getParent();
					if (Obj instanceof TElPDFDictionary) 
					{
						Obj = SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)Obj, "Reference", false);
						if (Obj instanceof TElPDFArray) 
						{
							FieldArr = (TElPDFArray)Obj;
							for (int K0 = 0, stop3 = (int)(FieldArr.getCount() - 1); K0 <= stop3; K0++ ) 
							{
								K = K0;
								Obj = FieldArr.getItems(K);
								if (Obj instanceof TElPDFRef) 
									Obj = ((TElPDFRef)Obj).getObj().getObj();

								if (Obj instanceof TElPDFDictionary) 
								{
									FieldObj = ((TElPDFDictionary)Obj).getItemByName("DigestValue");
									if (FieldObj instanceof TElPDFString) 
										DigestLst.add(FieldObj);

								}

							}

						}

					}

				}

			}

			for (int I0 = 0, stop3 = DigestLst.getCount() - 1; I0 <= stop3; I0++ ) 
			{
				I = I0;
				List.add(DigestLst.getItem(I));
			}

		}
		finally 
		{
			Object[] digestHolder = new Object[] { DigestLst };
			SBUtils.freeAndNil(digestHolder);
			DigestLst = (ArrayList)digestHolder[0];
		}
    }
    
    /*
     * Expands form fields.
     */
    public static final void $getSignatureContentsObj$3940$expandFields($SBPDF$$_fpc_nestedvars$1471 frame, ArrayList F) 
    {
		ArrayList Expanded = null;
		TElPDFObject Obj = null; 
		TElPDFObject ObjCh = null; 
		int I = 0; 
		
		Expanded = null;
		Obj = null;
		ObjCh = null;
		I = 0;

		Expanded = new ArrayList();
		try 
		{
			for (int I0 = 0, stop1 = F.getCount() - 1; I0 <= stop1; I0++ ) 
			{
				I = I0;
				Expanded.add(F.getItem(I));
			}

			F.clear();
			while (Expanded.getCount() > 0) 
			{
				// The cast holds because only dictionaries are ever put into F and Expanded.
				Obj = ((TElPDFDictionary)Expanded.getItem(0)).getItemByName("Kids");
				if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) 
					Obj = ((TElPDFRef)Obj).getObj().getObj();

				if (Obj instanceof TElPDFArray) 
				{
					for (int I0 = 0, stop2 = (int)(((TElPDFArray)Obj).getCount() - 1); I0 <= stop2; I0++ ) 
					{
						I = I0;
						ObjCh = ((TElPDFArray)Obj).getItems(I);
						if ((ObjCh instanceof TElPDFRef) && ((TElPDFRef)ObjCh).getObj() != null) 
							ObjCh = ((TElPDFRef)ObjCh).getObj().getObj();

						// Checking both lists keeps a node reachable twice, or through a cycle,
						// from being queued again.
						if ((ObjCh instanceof TElPDFDictionary) && (F.indexOf(ObjCh) < 0) && (Expanded.indexOf(ObjCh) < 0)) 
							Expanded.insert(I + 1, ObjCh);

					}

				}

				// The head moves to F only after its kids are queued.
				F.add(Expanded.getItem(0));
				Expanded.removeAt(0);
			}

		}
		finally 
		{
			Object[] expandedHolder = new Object[] { Expanded };
			SBUtils.freeAndNil(expandedHolder);
			Expanded = (ArrayList)expandedHolder[0];
		}
    }

    /*
     * If the progress handler is set, sends report; returns 'false' if the operation is cancelled
     */
    protected final boolean doProgress(int Percent) 
    {
		TSBBoolean Cancel = new TSBBoolean();
		boolean result = false;
		
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		// With no handler set, the result is always true.
		if (FOnProgress.method.code != null) 
			TSBBoolean.assign(FOnProgress.invoke(this, Percent)).fpcDeepCopy(Cancel);

		// The handler's return value is a cancel flag, so true from the handler yields false here.
		result = TSBBoolean.not(Cancel);

		return result;
    }
}
