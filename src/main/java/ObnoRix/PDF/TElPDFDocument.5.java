package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject {
	/**
	 * Holds the preloaded PDF file of the document.
	 */
	protected TElPDFFile FPDFFile;

	/**
	 * Encrypts every string and stream in place, then adds an Encrypt dictionary as a new indirect
	 * object and references it from the trailer. Throws if the document is already encrypted or if
	 * FHandler is missing or is not an encryption handler.
	 */
	protected final void internalEncrypt()
	{

		TElPDFDictionary EncObj;

		TElPDFIndirect IndObj;

		TElPDFRef RefObj;


		EncObj = null;
		IndObj = null;
		RefObj = null;
		if (!getEncrypted())
		{
			if (!((FHandler != null) && (FHandler.isEncryptionHandler())))
			{
				throw new EElPDFDocumentError(721154,
						"Security handler not found");
			}
			refreshAttachedFiles();
			FHandler.initializeEncryption(FPDFFile);
			// Strings and streams are encrypted before the Encrypt dictionary is created, so that
			// dictionary is never passed to encryptCallback.
			enumerateStringsAndStreams(new TSBPDFCallbackFunc(this,
					"encryptCallback",
					new Class[] { TElPDFObject.class }),  true, true, 0, null,
					false);
			EncObj = new TElPDFDictionary(FPDFFile);
			((TElPDFObject)EncObj).setBetween(TByteArrayConst.assign(SBConstants.CRLFByteArray));
			((TElPDFObject)EncObj).setAfter(TByteArrayConst.assign(SBConstants.CRLFByteArray));
			saveEncryptionInformation(EncObj);
			IndObj = new TElPDFIndirect(FPDFFile);
			IndObj.setObj(EncObj);
			// The new object takes the next free number. For example, with FLastObjectNum 10 the
			// object becomes "11 0 obj", the object count becomes 12 (numbers 0 to 11), and
			// FLastObjectNum ends at 11.
			IndObj.setObjNumber(FLastObjectNum + 1);
			IndObj.setGenNumber(0);
			FPDFFile.add(IndObj);
			RefObj = new TElPDFRef(FPDFFile);
			((TElPDFObject)RefObj).setBetween(SBUtils.bytesOfString((AnsistringClass.CreateFromLiteralStringBytes
					(" ", (short) 0))));
			RefObj.setNumbers(FLastObjectNum + 1, 0);
			((TElPDFArray)FPDFFile.getTrailer()).setRender(true);
			FPDFFile.getTrailer().add(
					SBUtils.bytesOfString("Encrypt"), RefObj);
			setObjectCount(FLastObjectNum + 2);
			FLastObjectNum++;
		}
		else
		{
			throw new EElPDFDocumentError(721168,
					"Cannot encrypt encrypted document");
		}
	}

	protected final void saveEncryptionInformation(TElPDFDictionary Dictionary)
	{
		if (FHandler != null)
		{
			((TElPDFArray)(TElPDFDictionary)Dictionary).setRender(true);
			
			((TElPDFObject)(TElPDFDictionary)Dictionary).setBetween(TByteArrayConst.assign(SBConstants.CRLFByteArray));
			FHandler.saveCustomEncryptionProps (Dictionary);
			FHandler.saveBaseEncryptionProps (Dictionary);
		}
	}

	protected final void encodeFilterStack(TElStringList Filters, TElPDFObject Obj)
	{
		
	}

	/**
	 * Runs each named filter over the stream data in list order, and each filter's output becomes
	 * the next filter's input. Throws if Obj is not a TElPDFStream.
	 */
	protected final void decodeFilterStack(TElStringList Filters, TElPDFObject Obj)
	{
		byte[] SrcData;

		byte[] DestData;

		TElPDFEncodingHandler Handler;

		ArrayList Handlers;

		int Count;

		int HandlerIndex;

		byte[] Empty;

		int OldCount;

		SrcData = new byte[0];
		DestData = new byte[0];
		Empty = new byte[0];
		Handler = null;
		Handlers = null;
		OldCount = 0;
		Count = 0;
		HandlerIndex = 0;
		try
		{
			
			if (!(Obj instanceof TElPDFStream ))
				throw new EElPDFDocumentError(721183,
				 "Cannot decode object %s",
				 Obj.getClass().getName());



			SrcData = ((TElPDFStream)Obj).getStream();
			Handlers = new ArrayList();
			try
			{
				for(HandlerIndex = 0;HandlerIndex <= (Filters.getCount() - 1);HandlerIndex++)
				{
					Handler = SBPDF.getEncodingHandler(Filters.getString(HandlerIndex));
					Handler.loadCustomEncodingProps(((TElPDFStream)Obj).getDict());
					Handler.beginDecode();
					Count = 0;
					Empty = SBUtils.emptyArray();
					byte[][] __dummyVar0 = new byte[1][];
					system.fpc_initialize_array_dynarr(__dummyVar0, 0);
					__dummyVar0[0] = Empty;
					int[] __dummyVar1 = new int[1];
					__dummyVar1[0] = Count;
					// This first call passes an empty buffer and only returns the needed output
					// size in Count; the second call below decodes into a buffer of that size.
					Handler.decodeBlock(SrcData, 0, ((SrcData != null) ? SrcData.length : 0), __dummyVar0, 0, __dummyVar1);
					Empty = __dummyVar0[0];
					Count = __dummyVar1[0];
					byte[][] __dummyVar2 = new byte[1][];
					system.fpc_initialize_array_dynarr(__dummyVar2, 0);
					__dummyVar2[0] = DestData;
					SBUtils.setLength(__dummyVar2, Count);
					DestData = __dummyVar2[0];
					byte[][] __dummyVar3 = new byte[1][];
					system.fpc_initialize_array_dynarr(__dummyVar3, 0);
					__dummyVar3[0] = DestData;
					int[] __dummyVar4 = new int[1];
					__dummyVar4[0] = Count;
					if (!(Handler.decodeBlock(SrcData, 0, ((SrcData != null) ? SrcData.length : 0), __dummyVar3, 0, __dummyVar4)))
					{
						DestData = __dummyVar3[0];
						Count = __dummyVar4[0];
						
						throw new EElPDFDocumentError(720897,
							 "Internal error %s",
							 "ElPDFDocument.DecodeFilterStack.1");
					}
					else
					{
						DestData = __dummyVar3[0];
						Count = __dummyVar4[0];
						byte[][] __dummyVar5 = new byte[1][];
						system.fpc_initialize_array_dynarr(__dummyVar5, 0);
						__dummyVar5[0] = SrcData;
						SBUtils.setLength(__dummyVar5, Count);
						SrcData = __dummyVar5[0];
						SBUtils.sbMove(DestData, 0, SrcData, 0, Count);
						OldCount = 0;
						Count = 0;
						Empty = SBUtils.emptyArray();
						byte[][] __dummyVar6 = new byte[1][];
						system.fpc_initialize_array_dynarr(__dummyVar6, 0);
						__dummyVar6[0] = Empty;
						int[] __dummyVar7 = new int[1];
						__dummyVar7[0] = Count;
						// endDecode is also called twice: once to size the buffer and once to
						// fetch the remaining output.
						Handler.endDecode(__dummyVar6, 0, __dummyVar7);
						Empty = __dummyVar6[0];
						Count = __dummyVar7[0];
						byte[][] __dummyVar8 = new byte[1][];
						system.fpc_initialize_array_dynarr(__dummyVar8, 0);
						__dummyVar8[0] = DestData;
						SBUtils.setLength(__dummyVar8, Count);
						DestData = __dummyVar8[0];
						byte[][] __dummyVar9 = new byte[1][];
						system.fpc_initialize_array_dynarr(__dummyVar9, 0);
						__dummyVar9[0] = DestData;
						int[] __dummyVar10 = new int[1];
						__dummyVar10[0] = Count;
						if (!(Handler.endDecode(__dummyVar9, 0, __dummyVar10)))
						{
							DestData = __dummyVar9[0];
							Count = __dummyVar10[0];
							
							throw new EElPDFDocumentError(720897,
								 "Internal error %s",
								 "ElPDFDocument.DecodeFilterStack.2");
						}
						else
						{
							DestData = __dummyVar9[0];
							Count = __dummyVar10[0];
							byte[][] __dummyVar11 = new byte[1][];
							system.fpc_initialize_array_dynarr(__dummyVar11, 0);
							__dummyVar11[0] = SrcData;
							SBUtils.setLength(__dummyVar11, OldCount + Count);
							SrcData = __dummyVar11[0];
							SBUtils.sbMove(DestData, 0, SrcData, OldCount, Count);
						}
					}
				}
				((TElPDFStream)Obj).setStream(SrcData);
			}
			finally
			{
				for(HandlerIndex = 0;HandlerIndex <= (Handlers.getCount() - 1);HandlerIndex++)
				{
					((TElPDFEncodingHandler)Handlers.getItem(HandlerIndex)).Free();
					Handlers.setItem(HandlerIndex, null);
				}

				Object[] __dummyVar14 = new Object[1];
				__dummyVar14[0] = Handlers;
				SBUtils.freeAndNil(__dummyVar14);
				Handlers = (ArrayList)__dummyVar14[0];
			}
		}
		finally
		{
			byte[][] __dummyVar12 = new byte[1][];
			system.fpc_initialize_array_dynarr(__dummyVar12, 0);
			__dummyVar12[0] = DestData;
			SBUtils.releaseArray(__dummyVar12);
			DestData = __dummyVar12[0];
			byte[][] __dummyVar13 = new byte[1][];
			system.fpc_initialize_array_dynarr(__dummyVar13, 0);
			__dummyVar13[0] = Empty;
			SBUtils.releaseArray(__dummyVar13);
			Empty = __dummyVar13[0];
		}
	}

	protected TElPDFSecurityHandler FHandler;

	protected int FLastObjectNum;

	protected TNotifyEvent FOnDecryptionInfoNeeded;

	protected short FDecryptionMode;

	/**
	 * Reloads FPDFFile from Stream, discarding any objects loaded before.
	 */
	protected final void loadFromStream(TElStream Stream, int Count)
	{
		
		FPDFFile.clear(true);
		FPDFFile.setStream(Stream);
		FPDFFile.setOnProgress(new TSBPDFProgressEvent(this, "handlePDFFileProgress", new Class[] { TObject.class, int.class }));
		try
		{
			FPDFFile.load();
		}
		finally
		{
			// The progress handler is detached even if load throws, so later FPDFFile progress
			// does not reach this document.
			FPDFFile.setOnProgress(new TSBPDFProgressEvent());
		}
		// Under the PDF standard, objects held in object streams are encrypted as part of those
		// streams. On this path the file information is therefore read only after decrypt(), and
		// FOnDecryptionInfoNeeded runs first so decryption parameters can be supplied.
		if ((FPDFFile.getEncrypted() && (FPDFFile.getContainsObjectStreams())))
		{
			extractSecurityInformation();
			if (FOnDecryptionInfoNeeded.method.code != null)
			{
				FOnDecryptionInfoNeeded.invoke(this);
			}
			decrypt();
			extractFileInformation();
		}
		else
		{
			extractFileInformation();
			extractSecurityInformation();
		}
	}

	/**
	 * Returns false for objects that are neither strings nor streams, or when there is no handler.
	 * enumerateStringsAndStreams turns false into an internal error. The xrefAdd step is skipped
	 * when FDecryptionMode is 2.
	 */
	protected final boolean decryptCallback(TElPDFObject Obj)
	{
		boolean result = false;
		result = true;
		if (!(Obj instanceof TElPDFStream ))
		{
			if (!(Obj instanceof TElPDFString ))
			{
				result = false;
			}
			else
			{
				if (FHandler == null)
				{
					result = false;
				}
				else
				{
					FHandler.decryptObject(Obj);
					if (((TElPDFString)Obj).getParent() instanceof TElPDFIndirect && (FDecryptionMode != 2))
					{
						((TElPDFIndirect)((TElPDFString)Obj).getParent()).xrefAdd();
					}
				}
			}
		}
		else
		{
			if (FHandler == null)
			{
				result = false;
			}
			else
			{
				FHandler.decryptObject(Obj);
				if (((TElPDFStream)Obj).getParent() instanceof TElPDFIndirect && (FDecryptionMode != 2))
				{
					((TElPDFIndirect)((TElPDFStream)Obj).getParent()).xrefAdd();
				}
			}
		}
		return result;
	}

	/**
	 * Same contract as decryptCallback, except that xrefAdd always runs for objects whose parent
	 * is an indirect object.
	 */
	protected final boolean encryptCallback(TElPDFObject Obj)
	{
		boolean result = false;
		result = true;
		if (!(Obj instanceof TElPDFStream ))
		{
			if (!(Obj instanceof TElPDFString ))
			{
				result = false;
			}
			else
			{
				if (FHandler == null)
				{
					result = false;
				}
				else
				{
					FHandler.encryptObject(Obj);
					if (((TElPDFString)Obj).getParent() instanceof TElPDFIndirect)
					{
						((TElPDFIndirect)((TElPDFString)Obj).getParent()).xrefAdd();
					}
				}
			}
		}
		else
		{
			if (FHandler == null)
			{
				result = false;
			}
			else
			{
				FHandler.encryptObject(Obj);
				if (((TElPDFStream)Obj).getParent() instanceof TElPDFIndirect)
				{
					((TElPDFIndirect)((TElPDFStream)Obj).getParent()).xrefAdd();
				}
			}
		}
		return result;
	}

	/**
	 * Collects the strings and/or streams reachable from document root items from Start on, plus
	 * IncludeObjects, and passes each one to func exactly once. Progress runs from 0 to 45 while
	 * collecting, 45 to 84 while unwinding, and 84 to 100 while calling back.
	 */
	protected final void enumerateStringsAndStreams(TSBPDFCallbackFunc func, boolean IncludeStrings,
                          boolean IncludeStreams, int Start, ArrayList IncludeObjects, boolean DecryptionMode)
	{
		final EnumerateStringsAndStreamsVars nestedVars = new EnumerateStringsAndStreamsVars();

		TSBPDFCallbackFunc Callback = new TSBPDFCallbackFunc();
		func.fpcDeepCopy(Callback);

		ArrayList ComplexObjects;

		ArrayList OpaqueObjects;

		TElPDFObject Obj;

		TElPDFRef Ref;

		TElPDFXrefEntry XrefEntry;

		int I;

		boolean R;



		nestedVars.self = this;

		nestedVars.IncludeStreams = IncludeStreams;
		nestedVars.IncludeStrings = IncludeStrings;
		ComplexObjects = null;
		OpaqueObjects = null;
		Obj = null;
		Ref = null;
		XrefEntry = null;
		I = 0;
		R = false;
		ComplexObjects = new ArrayList();
		OpaqueObjects = new ArrayList();
		try
		{
			for(I = Start;I <= (nestedVars.self.getDocumentRoot().getCount() - 1);I++)
			{
				if (nestedVars.self.getDocumentRoot().getItems(I) instanceof TElPDFRef &&
						( (TElPDFRef)nestedVars.self.getDocumentRoot().getItems(I) ).getObj() != null )
				{
					ComplexObjects.add(((TElPDFRef)nestedVars.self.getDocumentRoot().getItems(I)).getObj().getObj());
				}
				if (!nestedVars.self.doProgress((int)((I * 45) / (nestedVars.self.getDocumentRoot().getCount() - Start))))
				{
					throw new EElPDFDocumentError(720901,
						 "Operation was interrupted by user");
				}
			}
		
			if (IncludeObjects != null)
			{
				for(I = 0;I <= (IncludeObjects.getCount() - 1);I++)
				{
					Obj = (TElPDFObject)IncludeObjects.getItem(I);
					// References are replaced by the object they point to, so the duplicate check
					// compares the same instances that come from the root.
					if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
					{
						Obj = ((TElPDFRef)Obj).getObj().getObj();
					}
					if (ComplexObjects.indexOf(Obj) < 0)
					{
						ComplexObjects.add(Obj);
					}
				}
			}
			unwindComplexObjects(nestedVars, ComplexObjects, OpaqueObjects);

			if (DecryptionMode)
			{
				// objects stored inside object streams are left out of the enumeration
				for(I = 0;I <= (nestedVars.self.getDocumentRoot().getCount() - 1);I++)
				{
					if (nestedVars.self.getDocumentRoot().getItems(I) instanceof TElPDFRef)
					{
						Ref = (TElPDFRef)nestedVars.self.getDocumentRoot().getItems(I);
						if (Ref.getObj() != null)
						{
							XrefEntry = nestedVars.self.getPDFFile().getXRefEntry(Ref.getObjNumber(), Ref.getGenNumber());
							if ((XrefEntry != null) && (XrefEntry.getEntryType().fpcOrdinal()==1))
							{
								excludeObjects(nestedVars, OpaqueObjects, Ref.getObj().getObj());
							}
						}
					}
				}
				nestedVars.self.FPDFFile.setOnDecryptStream (new TSBPDFCallbackFunc());
			}

			for(I = 0;I <= (OpaqueObjects.getCount() - 1);I++)
			{
				if ((OpaqueObjects.getItem(I) instanceof TElPDFStream ||
					OpaqueObjects.getItem(I) instanceof TElPDFString ) && (Callback.method.code != null))
				{
		
					// A false result aborts the whole enumeration with an internal error.
					R = Callback.invoke((TElPDFObject)OpaqueObjects.getItem(I));
					if (!R)
					{
						throw new EElPDFDocumentError(720897,
							 "Internal error %s",
							 "ElPDFDocument.EnumerateStringsAndStreams.1");
					}
		
					// Maps the item index into the 84–100 range. For example, item 5 of 10 reports
					// 84 + 80/10 = 92.
					if (!nestedVars.self.doProgress(((I << 4) / OpaqueObjects.getCount()) + 84))
					{
						throw new EElPDFDocumentError(720901,
							 "Operation was interrupted by user");
					}
				}
			}
		}
		finally
		{
			Object[] ComplexHolder = new Object[1];
			ComplexHolder[0] = ComplexObjects;
			SBUtils.freeAndNil(ComplexHolder);
			ComplexObjects = (ArrayList)ComplexHolder[0];
			Object[] OpaqueHolder = new Object[1];
			OpaqueHolder[0] = OpaqueObjects;
			SBUtils.freeAndNil(OpaqueHolder);
			OpaqueObjects = (ArrayList)OpaqueHolder[0];
		}
	}

        // State of enumerateStringsAndStreams shared with its helper routines
        private static class EnumerateStringsAndStreamsVars {
            TElPDFDocument self = null;
            boolean IncludeStreams = false;
            boolean IncludeStrings = false;
        }

	/**
	 * ComplexList is used as a work queue. Children of arrays, dictionaries and stream
	 * dictionaries are appended to it while it is being iterated, and the loop bound is re-read on
	 * every pass. References are not expanded here, so reference cycles cannot make the queue grow
	 * without end. Strings and streams are added to OpaqueList at most once each.
	 */
	public static final void unwindComplexObjects(EnumerateStringsAndStreamsVars parentFp,
                                            ArrayList ComplexList, ArrayList OpaqueList)
	{
		TElPDFObject Obj;

		TElPDFDictionary Dict;

		int J;

		int OldPercent;

		int CurrPercent;

		int ComplexObjectsProcessed;



		Obj = null;
		Dict = null;
		J = 0;
		OldPercent = 0;
		CurrPercent = 0;
		ComplexObjectsProcessed = 0;
		OldPercent = 0;
		for(ComplexObjectsProcessed = 0;ComplexObjectsProcessed <= ComplexList.getCount() - 1;ComplexObjectsProcessed++)
		{
			Obj = (TElPDFObject)ComplexList.getItem(ComplexObjectsProcessed);
			if (Obj instanceof TElPDFString && parentFp.IncludeStrings)
			{
				if (OpaqueList.indexOf(Obj) < 0)
				{
					OpaqueList.add(Obj);
				}
			}
			else
			{
				if (!(Obj instanceof TElPDFStream ))
				{
					if (!(Obj instanceof TElPDFDictionary ))
					{
						if (Obj instanceof TElPDFArray)
						{
							for(J = 0;J <= (((TElPDFArray)Obj).getCount() - 1);J++)
							{
								// Nested items are queued rather than recursed into, which keeps
								// the traversal flat regardless of nesting depth.
								ComplexList.add(((TElPDFArray)Obj).getItems(J));
							}
						}
					}
					else
					{
						Dict = (TElPDFDictionary)Obj;
						for(J = 0;J <= (((TElPDFArray)Dict).getCount() - 1);J++)
						{
							ComplexList.add(((TElPDFArray)Dict).getItems(J));
						}
					}
				}
				else
				{
					if (parentFp.IncludeStreams)
					{
						if (OpaqueList.indexOf(Obj) < 0)
						{
							OpaqueList.add(Obj);
						}
					}
					Dict = ((TElPDFStream)Obj).getDict();
					for(J = 0;J <= (((TElPDFArray)Dict).getCount() - 1);J++)
					{
						ComplexList.add(((TElPDFArray)Dict).getItems(J));
					}
				}
			}
			// The queue can grow faster than it is consumed, which would make the raw percentage
			// drop. It is held at its previous maximum instead. For example, 1 of 4 gives 25%;
			// then 2 of 10 would give 20%, so 25% is kept, and the reported progress is 45 +
			// 25*39/100 = 54.
			CurrPercent = (int)(((ComplexObjectsProcessed + 1) * 100L) / ComplexList.getCount());
			if (OldPercent > CurrPercent)
			{
				CurrPercent = OldPercent;
			}
			OldPercent = CurrPercent;
			if (!parentFp.self.doProgress((CurrPercent * 39) / 100 + 45))
			{
				throw new EElPDFDocumentError(720901,
					 "Operation was interrupted by user");
			}
		}
	}

	/**
	 * Removes Obj and every object nested directly inside it from List. References are not
	 * followed, which bounds the recursion. Only the first occurrence is removed, which is enough
	 * because unwindComplexObjects adds each object only once.
	 */
	public static final void excludeObjects(EnumerateStringsAndStreamsVars parentFp, ArrayList List, TElPDFObject Obj)
	{
		TElPDFDictionary Dict;

		int I;

		int K;



		Dict = null;
		I = 0;
		K = 0;
		K = List.indexOf(Obj);
		if (K >= 0)
		{
			List.removeAt(K);
		}
		if (!(Obj instanceof TElPDFStream ))
		{
			if (!(Obj instanceof TElPDFDictionary ))
			{
				if (Obj instanceof TElPDFArray)
				{
					for(I = 0;I <= (((TElPDFArray)Obj).getCount() - 1);I++)
					{
						excludeObjects(parentFp, List, ((TElPDFArray)Obj).getItems(I));
					}
				}
			}
			else
			{
				Dict = (TElPDFDictionary)Obj;
				for(I = 0;I <= (((TElPDFArray)Dict).getCount() - 1);I++)
				{
					excludeObjects(parentFp, List, ((TElPDFArray)Dict).getItems(I));
				}
			}
		}
		else
		{
			Dict = ((TElPDFStream)Obj).getDict();
			for(I = 0;I <= (((TElPDFArray)Dict).getCount() - 1);I++)
			{
				excludeObjects(parentFp, List, ((TElPDFArray)Dict).getItems(I));
			}
		}
	}
}
