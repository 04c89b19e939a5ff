package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBMD;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TMessageDigest128;
import ObnoRix.Base.TSBBaseObject;
import java.util.Date;

public class TElPDFDocument extends TSBBaseObject
{

	// State shared by removeDeletedSignatures and its helper routines
	protected static final class RemoveSignaturesState
	{
		TElPDFDocument owner;
		ArrayList /* of TElPDFObject */ Processed;
		ArrayList /* of TElPDFObject */ Removed;
		boolean Changed;
	}

	protected TElPDFFile FPDFFile;
	protected TElStream FStream;

	protected final void generateDocumentID(TElPDFArray Obj)
	{
		TMessageDigest128 M128 = new TMessageDigest128();
		String Salt = "";
		byte[] Data = new byte[0];
		TElPDFString Str1 = null, Str2 = null;
		int C = 0;

		Str1 = new TElPDFString(FPDFFile);
		Str2 = new TElPDFString(FPDFFile);
		try
		{
			Salt = new Date().toString();
			Salt = Salt + SBStrUtils.intToStr(FStream.getLength());
			C = (int)SBUtils.getTickCount();
			Salt = Salt + SBUtils.intToHex(C, 8);
			// MD5 of the salt gives the 16 ID bytes. The salt is the current date text, the stream
			// length and the tick count as 8 hex digits, so two documents saved at different
			// moments or with different lengths get different IDs.
			SBMD.hashMD5(SBUtils.bytesOfString(Salt)).fpcDeepCopy(M128);
			byte[][] DataRef = new byte[][] { Data };
			SBUtils.setLength(DataRef, 16);
			Data = DataRef[0];
			SBUtils.sbMove(SBUtils.digestToByteArray128(M128), 0, Data, 0, 16);

			Str1.setEncoding(TPDFStringEncoding.seHexadecimal);
			Str2.setEncoding(TPDFStringEncoding.seHexadecimal);
			// Both ID entries get the same value, so a freshly generated ID has identical first
			// and second elements, written in hex form.
			Str1.setStr(SBUtils.stringOfBytes(Data));
			Str2.setStr(SBUtils.stringOfBytes(Data));
			Obj.setRender(true);
			Obj.add(Str1);
			Obj.add(Str2);
		}
		finally
		{
			String[] SaltRef = new String[] { Salt };
			SBUtils.releaseString(SaltRef);
			Salt = SaltRef[0];
			byte[][] DataRef = new byte[][] { Data };
			SBUtils.releaseArray(DataRef);
			Data = DataRef[0];
		}
	}

	protected final void removeDeletedSignatures()
	{
		RemoveSignaturesState state = new RemoveSignaturesState();
		TElPDFObject Root = null, AcroForm = null, Fields = null;
		int I = 0;

		state.owner = this;
		if (state.owner.FRemovedSignatures.getCount() > 0)
		{
			Root = state.owner.FPDFFile.getTrailer().getItemByName("Root");
			state.Changed = false;
			// Without an indirect Root dictionary nothing is changed and nothing is saved.
			if ((Root == null) || !(Root instanceof TElPDFRef) || (((TElPDFRef)Root).getObj() == null) || 
				!(((TElPDFRef)Root).getObj().getObj() instanceof TElPDFDictionary))
				return;
			((TElPDFRef)Root).getObj().xrefAdd();
			Root = ((TElPDFRef)Root).getObj().getObj();
			((TElPDFDictionary)Root).setRender(true);
			AcroForm = ((TElPDFDictionary)Root).getItemByName("AcroForm");
			if ((AcroForm instanceof TElPDFRef) && (((TElPDFRef)AcroForm).getObj() != null) && 
				(((TElPDFRef)AcroForm).getObj().getObj() instanceof TElPDFDictionary))
			{
				((TElPDFRef)AcroForm).getObj().xrefAdd();
				AcroForm = ((TElPDFRef)AcroForm).getObj().getObj();
			}
			else if (!(AcroForm instanceof TElPDFDictionary))
				throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");
			((TElPDFDictionary)AcroForm).setRender(true);
			Fields = ((TElPDFDictionary)AcroForm).getItemByName("Fields");
			if ((Fields instanceof TElPDFRef) && (((TElPDFRef)Fields).getObj() != null) && 
				(((TElPDFRef)Fields).getObj().getObj() instanceof TElPDFArray))
			{
				((TElPDFRef)Fields).getObj().xrefAdd();
				Fields = ((TElPDFRef)Fields).getObj().getObj();
			}
			else if (!(Fields instanceof TElPDFArray))
				throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");
			else
				((TElPDFArray)Fields).setRender(true);
			((TElPDFArray)Fields).setRender(true);
			state.Processed = new ArrayList();
			state.Removed = new ArrayList();
			try
			{
				// Walk backwards because processFields may remove the current entry from Fields,
				// and that must not shift entries not yet visited.
				for (I = (int)(((TElPDFArray)Fields).getCount() - 1); I >= 0; I--)
					processFields(state, ((TElPDFArray)Fields).getItems(I), (TElPDFArray)Fields);

				// removeReferences reuses Processed as its visited set, so the field walk's
				// entries must not carry over.
				state.Processed.clear();
				I = 0;
				// Repeat until a pass adds nothing to Removed. A pass can empty an OBJR holder and
				// add its own reference to Removed, and references to that holder can only be
				// dropped in a later pass.
				while (state.Removed.getCount() != I)
				{
					removeReferences(state, state.owner.FPDFFile.getTrailer());
					I = state.Removed.getCount();
				}
			}
			finally
			{
				Object[] ProcessedRef = new Object[] { state.Processed };
				SBUtils.freeAndNil(ProcessedRef);
				state.Processed = (ArrayList)ProcessedRef[0];
				Object[] RemovedRef = new Object[] { state.Removed };
				SBUtils.freeAndNil(RemovedRef);
				state.Removed = (ArrayList)RemovedRef[0];
			}
		}

		// The file is saved only if at least one field was actually removed.
		if (state.Changed)
			state.owner.FPDFFile.save();
	}

	/**
	 * Returns true when FieldArray's holder must be re-rendered by the caller. When the change
	 * sits in an indirect object, that object is flagged through xrefAdd and false is returned.
	 */
	public static final boolean processFields(RemoveSignaturesState parentState, TElPDFObject FieldRef, TElPDFArray FieldArray)
	{
		boolean result = false;
		TElPDFObject V = null, Field = null, Obj = null, ObjCh = null;
		int J = 0;
		short SigRemoveOption = 0;

		result = false;
		if (!(FieldRef instanceof TElPDFRef) || (((TElPDFRef)FieldRef).getObj() == null))
			Field = FieldRef;
		else
			Field = ((TElPDFRef)FieldRef).getObj().getObj();
		// Processed stops shared or cyclic Kids from being visited twice.
		if (!(Field instanceof TElPDFDictionary) || (parentState.Processed.indexOf(Field) >= 0))
			return result;
		parentState.Processed.add(Field);
		Obj = ((TElPDFDictionary)Field).getItemByName("Kids");
		if ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
			Obj = ((TElPDFRef)Obj).getObj().getObj();
		if (Obj instanceof TElPDFArray)
		{
			for (J = (int)(((TElPDFArray)Obj).getCount() - 1); J >= 0; J--)
				if (!(result || processFields(parentState, ((TElPDFArray)Obj).getItems(J), (TElPDFArray)Obj)))
					result = false;
				else
					result = true;
			if (result)
			{
				Obj = ((TElPDFDictionary)Field).getItemByName("Kids");
				if ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
				{
					((TElPDFRef)Obj).getObj().xrefAdd();
					result = false;
				}
				else
				{
					((TElPDFDictionary)Field).setRender(true);
					if ((FieldRef instanceof TElPDFRef) && (((TElPDFRef)FieldRef).getObj() != null))
					{
						((TElPDFRef)FieldRef).getObj().xrefAdd();
						result = false;
					}
					else
						FieldArray.setRender(true);
				}
			}
		}

		V = ((TElPDFDictionary)Field).getItemByName("V");
		if ((V instanceof TElPDFRef) && (((TElPDFRef)V).getObj() != null))
			V = ((TElPDFRef)V).getObj().getObj();
		// A removed signature matches this field by its annotation object when there is no
		// signature dictionary, else by the same signature dictionary or byte-equal Contents.
		// Breaking leaves J at the match, and J equal to the count means no match.
		for (J = 0; J < parentState.owner.FRemovedSignatures.getCount(); J++)
		{
			if (!(V instanceof TElPDFDictionary) || (((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).getSignature() == null))
			{
				if ((((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).getSignatureInfo() != null) && (((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).getSignatureInfo().FAnnotObject == Field))
					break;
			}
			else
			{
				Obj = ((TElPDFDictionary)((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).getSignature().FObject).getItemByName("Contents");
				ObjCh = ((TElPDFDictionary)V).getItemByName("Contents");
				if ((((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).getSignature().FObject == V) || (Obj != null && ObjCh != null && SBUtils.compareMem(Obj.getData(), ObjCh.getData())))
				{
					V = ((TElPDFDictionary)Field).getItemByName("V");
					if ((V instanceof TElPDFRef) && (((TElPDFRef)V).getObj() != null))
						((TElPDFRef)V).getObj().xrefFree();
					break;
				}
			}
		}

		if (J < parentState.owner.FRemovedSignatures.getCount())
		{
			SigRemoveOption = ((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).getRemoveOption();
			// Options 0 and 1 drop the appearance. Only option 0 also frees the field object and
			// queues its reference for removeReferences. Any other option just unlinks the field.
			switch (SigRemoveOption)
			{
				case 0:
				case 1:
					Obj = ((TElPDFDictionary)Field).getItemByName("AP");
					if (Obj != null)
					{
						if ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
						{
							((TElPDFRef)Obj).getObj().xrefFree();
							Obj = ((TElPDFRef)Obj).getObj().getObj();
						}
						if (Obj instanceof TElPDFDictionary)
						{
							ObjCh = ((TElPDFDictionary)Obj).getItemByName("N");
							if ((ObjCh instanceof TElPDFRef) && (((TElPDFRef)ObjCh).getObj() != null))
								((TElPDFRef)ObjCh).getObj().xrefFree();
						}
						((TElPDFDictionary)Field).removeItemByName("AP");
					}
					break;
			}

			if (SigRemoveOption == 0 && (FieldRef instanceof TElPDFRef) && (((TElPDFRef)FieldRef).getObj() != null))
			{
				((TElPDFRef)FieldRef).getObj().xrefFree();
				parentState.Removed.add(FieldRef);
			}
			FieldArray.setRender(true);
			FieldArray.remove(FieldRef);
			((TElPDFRemovedSignatureInfo)parentState.owner.FRemovedSignatures.getItem(J)).Free();
			// Each removed-signature entry is consumed by at most one field.
			parentState.owner.FRemovedSignatures.removeAt(J);
			parentState.Changed = true;
			result = true;
		}

		return result;
	}

	/**
	 * Walks everything reachable from Ref and drops array entries whose reference has the same
	 * object and generation number as one in Removed. Returns true when a directly held container
	 * was modified.
	 */
	public static final boolean removeReferences(RemoveSignaturesState parentState, TElPDFObject Ref)
	{
		boolean result = false;
		TElPDFObject Obj = null, ObjCh = null;
		int i = 0, j = 0;
		boolean Found = false;

		result = false;
		if (!(Ref instanceof TElPDFRef))
			Obj = Ref;
		else if (((TElPDFRef)Ref).getObj() == null)
			Obj = null;
		else
			Obj = ((TElPDFRef)Ref).getObj().getObj();

		parentState.Processed.add(Obj);
		if (Obj instanceof TElPDFArray)
		{
			for (i = (int)(((TElPDFArray)Obj).getCount() - 1); i >= 0; i--)
			{
				ObjCh = ((TElPDFArray)Obj).getItems(i);
				Found = false;
				if (ObjCh instanceof TElPDFRef)
					for (j = parentState.Removed.getCount() - 1; j >= 0; j--)
						if ((((TElPDFRef)parentState.Removed.getItem(j)).getObjNumber() == ((TElPDFRef)ObjCh).getObjNumber()) && (((TElPDFRef)parentState.Removed.getItem(j)).getGenNumber() == ((TElPDFRef)ObjCh).getGenNumber()))
						{
							Found = true;
							break;
						}
				if (!Found)
				{
					try
					{
						if (((ObjCh instanceof TElPDFRef) && (((TElPDFRef)ObjCh).getObj() != null) && (parentState.Processed.indexOf(((TElPDFRef)ObjCh).getObj().getObj()) < 0)) || (!(ObjCh instanceof TElPDFRef) && (parentState.Processed.indexOf(ObjCh) < 0)))
						{
							if (!(result || removeReferences(parentState, ObjCh)))
								result = false;
							else
								result = true;
						}
					}
					catch (java.lang.Exception e)
					{
						// Errors while descending into one entry are swallowed unless the default
						// handler asks to rethrow, so one bad branch does not stop the walk.
						if (SBUtils.defaultExceptionHandler(e)) 
							throw e;
					}
				}
				else
				{
					// An OBJR holder whose target is gone is emptied as a whole and detached from
					// its parent array. Failing that, its own reference is queued for the next
					// pass.
					if (Obj instanceof TElPDFDictionary && SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary)Obj), "Type", "", false), "OBJR") == 0)
					{
						((TElPDFArray)Obj).clear();
						if (Obj.getParent() == null || !(Obj.getParent() instanceof TElPDFArray))
						{
							if (Ref instanceof TElPDFRef)
								parentState.Removed.add(Ref);
						}
						else
							((TElPDFArray)Obj.getParent()).remove(Obj);
						result = true;
						break;
					}
					else
					{
						((TElPDFArray)Obj).remove(ObjCh);
						result = true;
					}
				}
			}
			if (result)
				((TElPDFArray)Obj).setRender(true);
		}
		else if (Obj instanceof TElPDFStream)
			result = removeReferences(parentState, ((TElPDFStream)Obj).getDict());

		// A modified indirect object is flagged itself, so the parent does not need re-rendering.
		if (result && (Ref instanceof TElPDFRef))
		{
			((TElPDFRef)Ref).getObj().xrefAdd();
			result = false;
		}

		return result;
	}

}
