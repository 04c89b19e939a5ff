package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;
import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject
{
	protected TElPDFFile FPDFFile;
	protected TElPDFSecurityHandler FHandler;
	protected ArrayList FSignatureEntries;
	protected ArrayList FRemovedSignatures;
	protected TElStream FStream;
	protected int FLastObjectNum;
	protected TElStringList FUsedSignatureNames;
	protected boolean FLinearized;
	protected boolean FActivateSecurityHandlers;
	protected boolean FOwnActivatedSecurityHandlers;
	protected ArrayList FActivatedSecurityHandlers;
	protected TSBPDFProgressEvent FOnProgress;
	protected TSBPDFCreateTemporaryStreamEvent FOnCreateTemporaryStream;
	protected TNotifyEvent FOnDecryptionInfoNeeded;
	protected TSBPDFBeforeSignEvent FOnBeforeSign;
	protected boolean FEncrypted;
	protected boolean FDecrypted;
	protected boolean FOpened;
	protected int FDecryptedObjectsCount;
	protected TElStream FTempStream;
	protected TSBBoolean FDestroyTempStream;
	protected TElStream FRealStream;
	protected ArrayList FDocumentRequirements;
	protected ArrayList FPageInfos;
	protected ArrayList FEmptySigFields;
	protected boolean FCompress;
	protected boolean FSignAndEncrypt;
	protected ArrayList FAttachedFiles;
	protected ArrayList FRemovedAttachedFiles;
	protected int FAssemblyOptions;
	protected boolean FSignatureUpdatePerformed;
	protected boolean FDocChangedBySecHandler;
	protected boolean FAsyncMode;
	protected boolean FAdobe8Compatibility;
	protected boolean FExtractSignaturesFromPages;
	protected TElPDFLegalContentAttestation FLegalContentAttestation;
	protected TSBDCAsyncSignMethod FAsyncSignMethod;
	protected TElDCParameters FAsyncPars;
	protected TElDCAsyncState FAsyncState;
	protected byte []FAsyncUserData;
    protected short FDecryptionMode;
	protected String FSignatureCustomDataName;
	protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;

	/**
	 * Returns the trailer ID array. A non-array ID throws. A missing ID is generated and stored in
	 * the trailer only when the document is not encrypted. For an encrypted document without an
	 * ID, the result is null and the trailer is not changed.
	 */
	public final TElPDFArray getDocumentID()
	{
		TElPDFArray result = null;
		TElPDFDictionary Trailer = null;
		TElPDFObject Obj = null;
		Trailer = FPDFFile.getTrailer();
		Obj = Trailer.getItemByName("ID");
		if ((Obj == null) || (!(Obj instanceof TElPDFArray)))
		{
			if (Obj != null)
			{
				throw new EElPDFDocumentError(720972, "Invalid document ID");
			}
			else
			{
				if (!FEncrypted)
				{
					Obj = new TElPDFArray(FPDFFile);
					generateDocumentID((TElPDFArray)Obj);
					Trailer.setItemByName("ID", Obj);
					result = (TElPDFArray)Obj;
				}
				else
				{
					result = null;
				}
			}
		}
		else
		{
			result = (TElPDFArray)Obj;
		}
		return result;
	}

	public final int getDocumentVersion()
	{
		int result = 0;
		result = FPDFFile.getVersion();
		return result;
	}

	/**
	 * Only entries whose signature is already calculated block a version change. An empty
	 * signature list or uncalculated entries let the change through.
	 */
	public final void setDocumentVersion(int Version)
	{
		for (int stop = FSignatureEntries.getCount() - 1, index = 0; index <= stop; index++)
		{
			if (((TElPDFSignature)FSignatureEntries.getItem(index)).FCalculated)
			{
				throw new EElPDFDocumentError(720979, "Cannot modify version in signed document");
			}
		}
		FPDFFile.setVersion(Version);
	}

	public final TElPDFArray getDocumentRoot()
	{
		TElPDFArray result = null;
		result = FPDFFile.getRoot();
		return result;
	}

	protected final int getSignatureEntryCount()
	{
		int result = 0;
		result = FSignatureEntries.getCount();
		return result;
	}

	/**
	 * Value must not be null, since its FDocument is set unconditionally. Encryption information
	 * goes into the new handler only when the document is encrypted and the trailer's Encrypt
	 * entry is a resolved reference to a dictionary. Any other form of the entry is skipped
	 * without error.
	 */
	protected final void setHandler(TElPDFSecurityHandler Value)
	{
		TElPDFDictionary Trailer = null;
		TElPDFObject EncObj = null;
		TElPDFDictionary EncDic = null;
		if (getEncrypted())
		{
			Trailer = FPDFFile.getTrailer();
			EncObj = Trailer.getItemByName("Encrypt");
			if (((EncObj != null) && (EncObj instanceof TElPDFRef)) && (((TElPDFRef)EncObj).getObj() != null))
			{
				EncObj = ((TElPDFRef)EncObj).getObj().getObj();
				if ((EncObj != null) && (EncObj instanceof TElPDFDictionary))
				{
					EncDic = (TElPDFDictionary)EncObj;
					extractEncryptionInformation(EncDic, Value);
				}
			}
		}
		FHandler = Value;
		Value.FDocument = this;
	}

	/**
	 * A missing Size entry is created as a number. An existing Size of any other type is left
	 * unchanged without error.
	 */
	protected final void setObjectCount(int Value)
	{
		TElPDFObject Obj = null;
		Obj = FPDFFile.getTrailer().getItemByName("Size");
		if (Obj == null)
		{
			Obj = new TElPDFReal(FPDFFile);
			FPDFFile.getTrailer().add(SBUtils.bytesOfString("Size"), Obj);
		}
		if (Obj instanceof TElPDFReal)
		{
			((TElPDFReal)Obj).setIntValue(Value);
		}
	}

	/**
	 * Only a bad Root entry throws. A missing Pages, empty or missing Kids, or an unresolved first
	 * kid all return null. The first Kids entry is returned without checking whether it is a page
	 * or a nested node.
	 */
	protected final TElPDFDictionary getFirstPage()
	{
		TElPDFDictionary result = null;
		TElPDFObject Obj = null;
		result = null;
		Obj = FPDFFile.getTrailer().getItemByName("Root");
		if (((!(Obj instanceof TElPDFRef)) || (((TElPDFRef)Obj).getObj() == null)) || (!(((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary))
			)
		{
			throw new EElPDFDocumentError(720970, "Invalid ROOT entry");
		}
		Obj = ((TElPDFRef)Obj).getObj().getObj();
		Obj = ((TElPDFDictionary)Obj).getItemByName("Pages");
		if (((!(Obj instanceof TElPDFRef)) || (((TElPDFRef)Obj).getObj() == null)) || (!(((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary)))
		{
			return result;
		}
		Obj = SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj(), "Kids", false);
		if (((Obj == null) || (((TElPDFArray)Obj).getCount() <= 0)))
		{
			return result;
		}
		Obj = ((TElPDFArray)Obj).getItems(0L);
		if (((!(Obj instanceof TElPDFRef)) || (((TElPDFRef)Obj).getObj() == null)) || (!(((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary)))
		{
			return result;
		}
		result = (TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj();
		return result;
	}

	/**
	 * An absent Root returns null. A present Root must resolve, through any chain of references,
	 * to a dictionary, or this throws. A reference whose target is null ends the loop and
	 * therefore throws.
	 */
	public final TElPDFDictionary getDocumentCatalog()
	{
		TElPDFDictionary result = null;
		TElPDFObject Obj = null;
		Obj = FPDFFile.getTrailer().getItemByName("Root");
		if (Obj != null)
		{
			while ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
			{
				Obj = ((TElPDFRef)Obj).getObj().getObj();
			}
			if (!(Obj instanceof TElPDFDictionary))
			{
				throw new EElPDFDocumentError(720973, "Invalid document (%s)", new Object[]{"Bad document catalog"});
			}
			result = (TElPDFDictionary)Obj;
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Same rules as the catalog lookup: an absent Info returns null, and one that doesn't resolve
	 * to a dictionary throws.
	 */
	protected final TElPDFDictionary getDocumentInfoDictionary()
	{
		TElPDFDictionary result = null;
		TElPDFObject Obj = null;
		Obj = FPDFFile.getTrailer().getItemByName("Info");
		if (Obj != null)
		{
			while ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
			{
				Obj = ((TElPDFRef)Obj).getObj().getObj();
			}
			if (!(Obj instanceof TElPDFDictionary))
			{
				throw new EElPDFDocumentError(720974, "Invalid document (%s)", new Object[]{"Bad information dictionary"});
			}
			result = (TElPDFDictionary)Obj;
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Unlike the other lookups, a Names value that does not resolve to a dictionary yields null
	 * instead of throwing.
	 */
	protected final TElPDFDictionary getDocumentNameDictionary()
	{
		TElPDFDictionary result = null;
		TElPDFDictionary Cat = null;
		TElPDFObject Obj = null;
		result = null;
		Cat = getDocumentCatalog();
		if (Cat != null)
		{
			Obj = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "Names", false);
			if (Obj != null)
			{
				while ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
				{
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				}
				if (!(Obj instanceof TElPDFDictionary))
				{
					return result;
				}
				result = (TElPDFDictionary)Obj;
			}
		}
		return result;
	}

	/**
	 * An absent catalog or Pages entry yields null. A Pages value that doesn't resolve to an array
	 * throws.
	 */
	protected final TElPDFArray getDocumentPages()
	{
		TElPDFArray result = null;
		TElPDFDictionary Cat = null;
		TElPDFObject Obj = null;
		result = null;
		Cat = getDocumentCatalog();
		if (Cat != null)
		{
			Obj = Cat.getItemByName("Pages");
			if (Obj != null)
			{
				while ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
				{
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				}
				if (!(Obj instanceof TElPDFArray))
				{
					throw new EElPDFDocumentError(720975, "Invalid document (%s)", new Object[]{"Invalid pages dictionary"});
				}
				result = (TElPDFArray)Obj;
			}
		}
		return result;
	}

	protected final TElPDFArray getDocumentRequirementsArray()
	{
		TElPDFArray result = null;
		TElPDFDictionary Cat = null;
		TElPDFObject Obj = null;
		result = null;
		Cat = getDocumentCatalog();
		if (Cat != null)
		{
			Obj = Cat.getItemByName("Requirements");
			if (Obj != null)
			{
				while ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
				{
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				}
				if (!(Obj instanceof TElPDFArray))
				{
					throw new EElPDFDocumentError(720976, "Invalid document (%s)", new Object[]{"Invalid requirements dictionary"});
				}
				result = (TElPDFArray)Obj;
			}
		}
		return result;
	}

	/**
	 * An absent catalog or Names entry yields null. A resolved value that is not a dictionary
	 * throws.
	 */
	protected final TElPDFDictionary getDocumentNames()
	{
		TElPDFDictionary result = null;
		TElPDFDictionary Cat = null;
		TElPDFObject Obj = null;
		result = null;
		Cat = getDocumentCatalog();
		if (Cat != null)
		{
			Obj = Cat.getItemByName("Names");
			if (Obj != null)
			{
				while ((Obj instanceof TElPDFRef))
				{
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				}
				if (!(Obj instanceof TElPDFDictionary))
				{
					throw new EElPDFDocumentError(720977, "Invalid document (%s)", new Object[]{"Invalid names dictionary"});
				}
				result = (TElPDFDictionary)Obj;
			}
		}
		return result;
	}

	public final boolean getEncrypted()
	{
		boolean result = false;
		result = FEncrypted;
		return result;
	}

	/**
	 * True as soon as at least one signature entry exists, whether or not its signature has been
	 * calculated.
	 */
	public final boolean getSigned()
	{
		boolean result = false;
		if (FSignatureEntries.getCount() <= 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	public final int getDocumentRequirementCount()
	{
		int result = 0;
		result = FDocumentRequirements.getCount();
		return result;
	}

	public final int getPageInfoCount()
	{
		int result = 0;
		result = FPageInfos.getCount();
		return result;
	}

	public final int getEmptySignatureFieldCount()
	{
		int result = 0;
		result = FEmptySigFields.getCount();
		return result;
	}

	public final int getAttachedFileCount()
	{
		int result = 0;
		result = FAttachedFiles.getCount();
		return result;
	}

	/**
	 * Allowed only before the document is opened. Once FOpened is set, any change throws.
	 */
	public final void setDecryptionMode(short Value)
	{
		if (!FOpened)
		{
			FDecryptionMode = Value;
		}
		else
		{
			throw new EElPDFDocumentError(720980, "Cannot change DecryptionMode property for opened document");
		}
	}

	/**
	 * Runs close(true) with async mode and the given method, parameters and user data set, and
	 * returns whatever FAsyncState holds once close returns.
	 */
	protected final TElDCAsyncState internalInitiateAsyncOperation(TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters Pars, byte []UserData)
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		FAsyncSignMethod = AsyncSignMethod;
		FAsyncPars = Pars;
		FAsyncUserData = SBUtils.cloneArray(UserData);
		try
		{
			close(true);
			result = FAsyncState;
		}
		finally
		{
			FAsyncMode = false;
			// releaseArray works through a one-element holder so it can write the released array
			// back; FAsyncUserData is then reloaded from it.
			byte [][]userDataHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(userDataHolder, 0);
			userDataHolder[0] = FAsyncUserData;
			SBUtils.releaseArray(userDataHolder);
			FAsyncUserData = userDataHolder[0];
		}
		return result;
	}

	/**
	 * Signature entries stored in the document.
     */
    public final TElPDFSignature getSignatureEntry(int Index)
    {
    	TElPDFSignature result = null;
    	// Valid indices run from 0 to count - 1. Anything else throws with the offending index.
    	if ((Index < 0) || (FSignatureEntries.getCount() <= Index))
    	{
    		throw new EElPDFError(720899, "Index out of bounds (%d)", new Object[]{Index});
    	}
    	result = (TElPDFSignature)FSignatureEntries.getItem(Index);
    	return result;
    }

	public final TElPDFRequirement getDocumentRequirement(int Index)
	{
		TElPDFRequirement result = null;
        // Valid indices run from 0 to count - 1. Anything else throws with the offending index.
        if ((Index < 0) || (FDocumentRequirements.getCount() <= Index))
        {
                throw new EElPDFError(720899, "Index out of bounds (%d)", new Object[]{Index});
        }
		result = (TElPDFRequirement)FDocumentRequirements.getItem(Index);
        return result;
	}

	public final TElPDFPageInfo getPageInfo(int Index)
	{
		TElPDFPageInfo result = null;
        // Valid indices run from 0 to count - 1. Anything else throws with the offending index.
        if ((Index < 0) || (FPageInfos.getCount() <= Index))
        {
                throw new EElPDFError(720899, "Index out of bounds (%d)", new Object[]{Index});
        }
		result = (TElPDFPageInfo)FPageInfos.getItem(Index);
        return result;
	}

	public final TElPDFSignatureInfo getEmptySignatureField(int Index)
	{
		TElPDFSignatureInfo result = null;
        // Valid indices run from 0 to count - 1. Anything else throws with the offending index.
        if ((Index < 0) || (FEmptySigFields.getCount() <= Index))
        {
                throw new EElPDFError(720899, "Index out of bounds (%d)", new Object[]{Index});
        }
		result = (TElPDFSignatureInfo)FEmptySigFields.getItem(Index);
        return result;
	}

    public final TElPDFFileAttachment getAttachedFile(int Index)
    {
		TElPDFFileAttachment result = null;
        // Valid indices run from 0 to count - 1. Anything else throws with the offending index.
        if ((Index < 0) || (FAttachedFiles.getCount() <= Index))
        {
                throw new EElPDFError(720899, "Index out of bounds (%d)", new Object[]{Index});
        }
		result = (TElPDFFileAttachment)FAttachedFiles.getItem(Index);
        return result;
    }

	/**
	 * Starts unopened, unencrypted and unsigned, with security handler activation on, PKCS1 as the
	 * async sign method and an empty PDF file.
	 */
	public TElPDFDocument() 
	{
        super();
        FOnProgress = new TSBPDFProgressEvent();
        FOnCreateTemporaryStream = new TSBPDFCreateTemporaryStreamEvent();
        FOnDecryptionInfoNeeded = new TNotifyEvent();
        FOnBeforeSign = new TSBPDFBeforeSignEvent();
        FDestroyTempStream = new TSBBoolean();
        FSignatureEntries = new ArrayList();
        FRemovedSignatures = new ArrayList();
        FPDFFile = new TElPDFFile(null);
        FStream = null;
        FHandler = null;
        FUsedSignatureNames = new TElStringList();
        FLinearized = false;
        FActivateSecurityHandlers = true;
        FOwnActivatedSecurityHandlers = false;
        FActivatedSecurityHandlers = new ArrayList();
        FEncrypted = false;
        FDecrypted = false;
        FDecryptedObjectsCount = 0;
        FSignAndEncrypt = false;
        FOpened = false;
        FRealStream = null;
        FTempStream = null;
        // Writes false into the existing FDestroyTempStream holder instead of replacing the
        // holder.
        TSBBoolean.assign(false).fpcDeepCopy(FDestroyTempStream);
        FDocumentRequirements = new ArrayList();
        FPageInfos = new ArrayList();
        FCompress = false;
        FEmptySigFields = new ArrayList();
        FAttachedFiles = new ArrayList();
        FRemovedAttachedFiles = new ArrayList();
        FAssemblyOptions = 1;
        FSignatureUpdatePerformed = false;
        FDocChangedBySecHandler = false;
        FDecryptionMode = 0;
        FAsyncMode = false;
        FAsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;
        FAsyncPars = null;
        FAdobe8Compatibility = true;
        FExtractSignaturesFromPages = true;
        FLegalContentAttestation = new TElPDFLegalContentAttestation();
        FSignatureCustomDataName = "EldoS.ObnoRix.AttachedData";
        FLastObjectNum = 0;
        FAsyncState = null;
        FDSSRevocationInfo = new TElPDFPublicKeyRevocationInfo();
    }

	@Override
	public void Destroy()
	{
		// close(false) runs first, before the PDF file and the lists below are freed.
		close(false);
		// freeAndNil takes a one-element array so it can write back the freed reference. Each
		// field is reloaded from that array afterwards.
		Object[] tempVar = new Object[1];
		tempVar[0] = FPDFFile;
		SBUtils.freeAndNil(tempVar);
		FPDFFile = (TElPDFFile)tempVar[0];
		// Each list is emptied by its clear method before the list object itself is freed.
		clearSignatures();

		Object[] tempVar2 = new Object[1];
        tempVar2[0] = FSignatureEntries;
        SBUtils.freeAndNil(tempVar2);
        FSignatureEntries = (ArrayList)tempVar2[0];
        clearRemovedSignatures();

		Object[] tempVar3 = new Object[1];
        tempVar3[0] = FRemovedSignatures;
        SBUtils.freeAndNil(tempVar3);
        FRemovedSignatures = (ArrayList)tempVar3[0];
        Object[] tempVar4 = new Object[1];
        tempVar4[0] = FUsedSignatureNames;
        SBUtils.freeAndNil(tempVar4);
        FUsedSignatureNames = (TElStringList)tempVar4[0];
        clearActivatedSecurityHandlers();
		Object[] tempVar5 = new Object[1];
        tempVar5[0] = FActivatedSecurityHandlers;
        SBUtils.freeAndNil(tempVar5);
        FActivatedSecurityHandlers = (ArrayList)tempVar5[0];

        clearDocumentRequirements();
		Object[] tempVar6 = new Object[1];
        tempVar6[0] = FDocumentRequirements;
        SBUtils.freeAndNil(tempVar6);
        FDocumentRequirements = (ArrayList)tempVar6[0];
        clearPageInfos();
        Object[] tempVar7 = new Object[1];
        tempVar7[0] = FPageInfos;
        SBUtils.freeAndNil(tempVar7);
        FPageInfos = (ArrayList)tempVar7[0];
        clearEmptySignatureFields();
		Object[] tempVar8 = new Object[1];
        tempVar8[0] = FEmptySigFields;
        SBUtils.freeAndNil(tempVar8);
        FEmptySigFields = (ArrayList)tempVar8[0];

		clearAttachedFiles();
		Object[] tempVar9 = new Object[1];
        tempVar9[0] = FAttachedFiles;
        SBUtils.freeAndNil(tempVar9);
        FAttachedFiles = (ArrayList)tempVar9[0];
		Object[] tempVar10 = new Object[1];
        tempVar10[0] = FRemovedAttachedFiles;
        SBUtils.freeAndNil(tempVar10);
        FRemovedAttachedFiles = (ArrayList)tempVar10[0];
        Object[] tempVar11 = new Object[1];
        tempVar11[0] = FLegalContentAttestation;
        SBUtils.freeAndNil(tempVar11);
        FLegalContentAttestation = (TElPDFLegalContentAttestation)tempVar11[0];

        Object[] tempVar12 = new Object[1];
        tempVar12[0] = FDSSRevocationInfo;
        SBUtils.freeAndNil(tempVar12);
        FDSSRevocationInfo = (TElPDFPublicKeyRevocationInfo)tempVar12[0];
		// The custom data name is released through a holder in the same way, and the field is
		// reloaded from it.
		String [] s = new String[1];
        system.fpc_initialize_array_unicodestring(s, 0);
        s[0] = FSignatureCustomDataName;
        SBUtils.releaseString(s);
        FSignatureCustomDataName = s[0];
        FAsyncState = null;
        super.Destroy();
	}
}
