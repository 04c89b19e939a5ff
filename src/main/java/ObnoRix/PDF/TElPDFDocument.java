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
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import java.util.Collections;
import org.freepascal.rtl.system;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import ObnoRix.Base.SBMD;
import ObnoRix.Base.TMessageDigest128;
import java.util.Date;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBEncoding;
import org.freepascal.rtl.FpcBaseProcVarType;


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
	protected byte[] FAsyncUserData;
	protected short FDecryptionMode;
	protected String FSignatureCustomDataName;
	protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;
	static String preCalculateSignatures$$1464$setupSignatureInfo$$3327$SB_EVAL_CONTENT_TPL = "This signature was generated with a TIME-LIMITED version of ObnoRix that will expire in %d days.";
	static String APSTREAM_DATA = "/Tx BMC\r\nq\r\n1 1 %f %f re\r\nW\r\nn\r\nBT\r\n/Arial 10 Tf\r\n0 g\r\n2 2.3816 Td\r\n(%s) Tj\r\nET\r\nQ\r\nEMC\r\n";

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected final void clearSecurityInformation()
	{
		int k;
		k = 0;
		if (FHandler != null)
		{
			// The handler is taken out of the activated list before it is freed, so the list never
			// keeps a freed instance. The freed reference is read back from the array that stands
			// in for a by-reference argument.
			k = ((java.util.ArrayList) FActivatedSecurityHandlers).indexOf(FHandler);
			if (k >= 0)
			{
				FActivatedSecurityHandlers.removeAt(k);
			}
			Object[] os = new Object[]{FHandler};
			SBUtils.freeAndNil(os);
			FHandler = (TElPDFSecurityHandler)os[0];
		}
		
	}
	
	protected final void extractSecurityInformation()
	{
		TElPDFDictionary Trailer;
		TElPDFObject EncObj;
		TElPDFDictionary EncDic;
		Trailer = null;
		EncObj = null;
		EncDic = null;
		clearSecurityInformation();
		{
			Trailer = FPDFFile.getTrailer();
			EncObj = Trailer.getItemByName("Encrypt");
			// Encrypt may be an inline dictionary or a reference whose target is loaded. The
			// document counts as encrypted even if the resolved object is not a dictionary.
			if ((EncObj != null) && (((EncObj instanceof TElPDFRef) && (((TElPDFRef)EncObj).getObj() != null)) || (EncObj instanceof TElPDFDictionary)))
			{
				FEncrypted = true;
				if ((EncObj instanceof TElPDFRef) && (((TElPDFRef)EncObj).getObj() != null))
				{
					EncObj = ((TElPDFRef)EncObj).getObj().getObj();
				}
				if ((EncObj != null) && (EncObj instanceof TElPDFDictionary))
				{
					EncDic = (TElPDFDictionary)EncObj;
					extractEncryptionInformation(EncDic, null);
				}
			}
			// Signature information is read only for unencrypted files.
			if (!FEncrypted)
			{
				extractFileSignatureInformation();
			}
		}
		
	}
	
	protected final void extractFileInformation()
	{
		TElPDFDictionary Dict;
		TElPDFObject Obj;
		double Ver;
		int I;
		Dict = null;
		Obj = null;
		Ver = 0.0;
		I = 0;
		FLinearized = false;
		// skip leading comments to reach the first object of the file
		I = 0;
		while (I < FPDFFile.getRoot().getCount() - 1)
		{
			if (!(FPDFFile.getRoot().getItems(I) instanceof TElPDFComment))
			{
				break;
			}
			I++;
		}
		if ((I < FPDFFile.getRoot().getCount()) && (FPDFFile.getRoot().getItems(I) instanceof TElPDFRef) && ((TElPDFRef)FPDFFile.getRoot().getItems(I)).getObj() instanceof TElPDFIndirect && ((TElPDFIndirect)((TElPDFRef)FPDFFile.getRoot().getItems(I)).getObj()).getObj() instanceof TElPDFDictionary)
		{
			Dict = (TElPDFDictionary)((TElPDFIndirect)((TElPDFRef)FPDFFile.getRoot().getItems(I)).getObj()).getObj();
			Ver = (double)SBPDFCore.getRealObjectFromDictionary(Dict, "Linearized", 0, false);
			// The version is rounded, so 1.0 counts as 1 and 1.5 rounds to 2, which means not
			// linearized.
			if (Math.round(Ver) != 1)
			{
				FLinearized = false;
			}
			else
			{
				try 
				{
					// required entries of the linearization dictionary
					SBPDFCore.getIntObjectFromDictionary(Dict, "L", 0, true);
					SBPDFCore.getIntObjectFromDictionary(Dict, "O", 0, true);
					SBPDFCore.getIntObjectFromDictionary(Dict, "E", 0, true);
					SBPDFCore.getIntObjectFromDictionary(Dict, "N", 0, true);
					SBPDFCore.getIntObjectFromDictionary(Dict, "T", 0, true);
					SBPDFCore.getIntObjectFromDictionary(Dict, "P", 0, false);
					Obj = Dict.getItemByName("H");
					if (!(Obj instanceof TElPDFArray))
					{
						throw new EElPDFSilentError(720902, "");
					}
					FLinearized = true;
				}
				catch (Exception e)
				{
					// When the default handler returns false, any failure here is reported as an
					// invalid linearization dictionary. Otherwise the original exception
					// propagates.
					if (!SBUtils.defaultExceptionHandler(e))
						throw new EElPDFDocumentError(720971, "Invalid linearization dictionary");
					else
						throw e;
				}
			}
		}
		Obj = FPDFFile.getTrailer().getItemByName("Size");
		if ((Obj != null) && (Obj instanceof TElPDFReal))
		{
			// The trailer Size is one past the highest object number. For example, Size 25 gives
			// 24. A missing or non-numeric Size gives 0, and the file's own last object number
			// wins when it is higher.
			FLastObjectNum = (int)(((TElPDFReal)Obj).getIntValue() - 1);
		}
		else
		{
			FLastObjectNum = 0;
		}
		I = FPDFFile.getLastObjectNum();
		if (FLastObjectNum < I)
		{
			FLastObjectNum = I;
		}
		FUsedSignatureNames.clear();
		extractPagesInformation();
		extractRequirementsInformation();
		// Attached files are read only when the file is not encrypted; decrypt() has read them
		// already when the file was decrypted.
		if (!FPDFFile.getEncrypted() && !FDecrypted)
		{
			extractAttachedFilesInformation();
		}
	}
	
	protected final void extractEncryptionInformation(TElPDFDictionary Dictionary, TElPDFSecurityHandler Handler)
	{
		String Filter;
		String SubFilter;
		String StmF;
		String StrF;
		int V;
		int Len;
		TElPDFDictionary CF;
		TElPDFObject Obj;
		Filter = "";
		SubFilter = "";
		StmF = "";
		StrF = "";
		V = 0;
		Len = 0;
		CF = null;
		Obj = null;
		try 
		{
			try 
			{
				Filter = SBPDFCore.getNameObjectFromDictionary(Dictionary, "Filter", "", true);
				SubFilter = SBPDFCore.getNameObjectFromDictionary(Dictionary, "SubFilter", "", false);
				StmF = SBPDFCore.getNameObjectFromDictionary(Dictionary, "StmF", "Identity", false);
				StrF = SBPDFCore.getNameObjectFromDictionary(Dictionary, "StrF", "Identity", false);
				V = SBPDFCore.getIntObjectFromDictionary(Dictionary, "V", 0, false);
				Len = SBPDFCore.getIntObjectFromDictionary(Dictionary, "Length", 40, false);
				Obj = Dictionary.getItemByName("CF");
				if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null)
				{
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				}
				if (!(Obj instanceof TElPDFDictionary))
				{
					CF = null;
				}
				else
				{
					CF = (TElPDFDictionary)Obj;
				}
			}
			catch (Exception e)
			{
				// When the default handler returns false, a malformed encryption dictionary makes
				// this method return without setting FHandler.
				if (!SBUtils.defaultExceptionHandler(e))
					return;
				else
					throw e;
			}
			// A handler is created only when none was passed in and activation is enabled. It is
			// recorded so clearSecurityInformation can later remove it.
			if ((Handler == null) && FActivateSecurityHandlers)
			{
				try 
				{
					Handler = SBPDF.getEncryptionSecurityHandler(Filter, SubFilter);
					if (Handler != null)
					{
						FActivatedSecurityHandlers.add(Handler);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			if (Handler == null)
			{
				FHandler = null;
			}
			else
			{
				Handler.FDocument = this;
				((TElPDFSecurityHandler)Handler).loadBaseEncryptionProps(Dictionary);
				((TElPDFSecurityHandler)Handler).loadCustomEncryptionProps(Dictionary);
				// Object-stream loading is suspended while the handler reads document info and is
				// restored in the finally block even if reading fails.
				FPDFFile.setSkipObjLoadingFromObjStream(true);
				try 
				{
					((TElPDFSecurityHandler)Handler).loadBaseDocumentInfo(FPDFFile);
					((TElPDFSecurityHandler)Handler).loadCustomDocumentInfo(FPDFFile);
				}
				finally
				{
					FPDFFile.setSkipObjLoadingFromObjStream(false);
				}
				if (CF == null)
				{
					// no crypt filters: the same cipher for streams and strings
					Handler.FStreamEncryptionAlgorithm = 28673;
					Handler.FStringEncryptionAlgorithm = 28673;
					// V of 1 forces 40-bit keys whatever Length says. Other versions use Length,
					// which defaults to 40 when absent.
					if (V != 1)
					{
						Handler.FStreamEncryptionKeyBits = Len;
					}
					else
					{
						Handler.FStreamEncryptionKeyBits = 40;
					}
					// Without crypt filters, strings use the same key size as streams.
					Handler.FStringEncryptionKeyBits = Handler.FStreamEncryptionKeyBits;
				}
				else
				{
					Handler.loadBaseCipherInfo(CF, StmF, StrF);
					Handler.loadCustomCipherInfo(CF, StmF, StrF);
				}
				FHandler = (TElPDFSecurityHandler)Handler;
			}
		}
		finally
		{
			// The four parsed names are released on every exit path, including the early return.
			String[] ss = new String[]{Filter};
			SBUtils.releaseString(ss);
			Filter = ss[0];
			ss = new String[]{SubFilter};
			SBUtils.releaseString(ss);
			SubFilter = ss[0];
			ss = new String[]{StmF};
			SBUtils.releaseString(ss);
			StmF = ss[0];
			ss = new String[]{StrF};
			SBUtils.releaseString(ss);
			StrF = ss[0];
		}
	}

    /**
     * Populates FSignatureEntries with signed fields and the usage-rights signature,
     * FEmptySigFields with unsigned signature fields, and FUsedSignatureNames with every non-empty
     * signature field name. Nothing but the DSS step and the final sort runs unless the trailer's
     * Root is a reference that resolves to a dictionary.
     */
    protected final void extractFileSignatureInformation()
    {
        ExtractFileSignatureInformationVars nestedVars = new ExtractFileSignatureInformationVars();
        String SigName = "";
        String ObjType = "";
        String s = "";
        String AlgName = "";
        int I1 = 0;
        int J = 0;
        int K = 0;
        int N = 0;
        TElPDFObject Obj = null;
        TElPDFObject Tp = null;
        TElPDFObject Perms = null;
        TElPDFObject SigDict = null;
        TElPDFObject KidObj = null;
        TElPDFArray FieldArr = null;
        TElPDFSignature SigEntry = null;
        ArrayList Fields = null;
        ArrayList PageLst = null;
        TElPDFObject FieldObj = null;
        TElPDFSignatureInfo SigInfo = null;
        TElPDFDictionary SVDict = null;
        TElPDFDictionary TSDict = null;
        TElPDFDictionary LockDict = null;
        int Ff = 0;
        TElPDFArray Arr = null;
        TElPDFObject TmpObj = null;
        int AlgCode = 0;
        int Cnt = 0;
        TElPDFDictionary Dict = null;
        TElPDFDictionary SigWidget = null;
        TElPDFDictionary PageObj = null;
        TSignatureSortFunc SignatureSortFunc = null;
        nestedVars.$self = this;
        // This runs before any signature is read, and also when the catalog cannot be resolved.
        nestedVars.$self.extractRevocationInfoFromDSS(nestedVars.$self.FDSSRevocationInfo);
        Obj = nestedVars.$self.FPDFFile.getTrailer().getItemByName("Root");
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null &&
            ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary)
        {
            Perms = ((TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj()).getItemByName("Perms");
            if (Perms instanceof TElPDFRef && ((TElPDFRef)Perms).getObj() != null)
                Perms = ((TElPDFRef)Perms).getObj().getObj();

            if (Perms != null && Perms instanceof TElPDFDictionary)
            {
                // The usage-rights signature lives in Perms/UR3 rather than in a form field, so it
                // is read with no field dictionary.
                SigDict = ((TElPDFDictionary)Perms).getItemByName("UR3");
                if (SigDict instanceof TElPDFRef && ((TElPDFRef)SigDict).getObj() != null)
                    SigDict = ((TElPDFRef)SigDict).getObj().getObj();

                if (SigDict instanceof TElPDFDictionary)
                {
                    SigEntry = new TElPDFSignature(nestedVars.$self);
                    try
                    {
                        nestedVars.$self.extractSignatureInformation((TElPDFDictionary)SigDict, null, SigEntry);
                        SigEntry.FCalculated = true;
                        SigEntry.FObject = SigDict;
                        // This entry has no field name of its own, so one is built from a fixed
                        // prefix and a number from SBRandom.
                        SigEntry.FSignatureName = "UsageRightsSignature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(1000000000) & 0xffffffffL);
                        nestedVars.$self.FSignatureEntries.add(SigEntry);
                    }
                    catch (Exception e)
                    {
                        // The shared handler decides whether the error propagates. If it does not,
                        // the half-built entry is freed and this signature is skipped, leaving the
                        // list as it was.
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            Object[] sigEntryRef = { SigEntry };
                            SBUtils.freeAndNil(sigEntryRef);
                            SigEntry = (TElPDFSignature)sigEntryRef[0];
                        }
                    }
                }
            }

            // Fields may hold the same dictionary more than once, because AcroForm fields and page
            // annotations are merged without a check.
            Fields = new ArrayList();
            try
            {
                Dict = (TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj();
                Obj = Dict.getItemByName("AcroForm");
                if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                    Obj = ((TElPDFRef)Obj).getObj().getObj();

                if (Obj != null && Obj instanceof TElPDFDictionary)
                {
                    Obj = ((TElPDFDictionary)Obj).getItemByName("Fields");
                    if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                        Obj = ((TElPDFRef)Obj).getObj().getObj();

                    if (Obj instanceof TElPDFArray)
                    {
                        FieldArr = (TElPDFArray)Obj;
                        // Entries that are not dictionaries, or are references with no resolved
                        // object, are skipped.
                        for (I1 = 0; I1 <= FieldArr.getCount() - 1; I1++)
                        {
                            if (!(FieldArr.getItems(I1) instanceof TElPDFRef))
                                Obj = FieldArr.getItems(I1);
                            else if (((TElPDFRef)FieldArr.getItems(I1)).getObj() == null)
                                Obj = null;
                            else
                                Obj = ((TElPDFRef)FieldArr.getItems(I1)).getObj().getObj();

                            if (Obj instanceof TElPDFDictionary)
                                Fields.add((TElPDFDictionary)Obj);
                        }
                    }
                }

                if (nestedVars.$self.FExtractSignaturesFromPages)
                {
                    // With page scanning on, signature widgets reachable from page annotations are
                    // picked up even when the AcroForm does not list them.
                    Dict = nestedVars.$self.getDocumentCatalog();
                    if (Dict != null)
                        Obj = Dict.getItemByName("Pages");

                    if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                        Obj = ((TElPDFRef)Obj).getObj().getObj();

                    if (Obj instanceof TElPDFDictionary)
                    {
                        PageLst = new ArrayList();
                        try
                        {
                            // The page tree is walked here only when no page infos were built.
                            // Otherwise the already known page objects are used and the tree is
                            // not read again.
                            if (nestedVars.$self.FPageInfos.getCount() <= 0)
                            {
                                PageLst.add(Obj);
                                I1 = 0;
                                try
                                {
                                    // "Pages" nodes are replaced in place by their kids, other nodes are kept
                                    while (PageLst.getCount() > I1)
                                    {
                                        PageObj = (TElPDFDictionary)PageLst.getItem(I1);
                                        // A node with no Type defaults to "Pages", so an untyped
                                        // node is expanded like an intermediate node rather than
                                        // kept as a page.
                                        ObjType = SBPDFCore.getNameObjectFromDictionary(PageObj, "Type", "Pages", false);
                                        if (SBUtils.compareStr(ObjType, "Pages") == 0)
                                        {
                                            Obj = SBPDFCore.getArrayObjectFromDictionary(PageObj, "Kids", false);
                                            if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();

                                            if (Obj instanceof TElPDFArray)
                                            {
                                                // Kids are inserted right after the Pages node, in
                                                // their own order, and the node is then removed at
                                                // I1 without advancing. The kids take its place and
                                                // document order is kept. For example, [A(Pages: p1,
                                                // p2), B] becomes [A, p1, p2, B] and then [p1, p2,
                                                // B], and p1 is examined next.
                                                K = I1 + 1;
                                                for (J = 0; J <= ((TElPDFArray)Obj).getCount() - 1; J++)
                                                {
                                                    KidObj = ((TElPDFArray)Obj).getItems(J);
                                                    if (KidObj instanceof TElPDFRef &&
                                                            ((TElPDFRef)KidObj).getObj() != null)
                                                        KidObj = ((TElPDFRef)KidObj).getObj().getObj();

                                                    if (KidObj instanceof TElPDFDictionary)
                                                    {
                                                        PageLst.insert(K, KidObj);
                                                        K++;
                                                    }
                                                }
                                            }

                                            // A Pages node whose Kids is missing or not an array
                                            // is dropped here without adding anything.
                                            PageLst.removeAt(I1);
                                        }
                                        else
                                            I1++;
                                    }
                                }
                                finally
                                {
                                    // These release calls sit in finally blocks so temporary
                                    // strings are released even when parsing throws.
                                    String[] objTypeRef = { ObjType };
                                    SBUtils.releaseString(objTypeRef);
                                    ObjType = objTypeRef[0];
                                }
                            }
                            else
                            {
                                for (I1 = 0; I1 <= nestedVars.$self.FPageInfos.getCount() - 1; I1++)
                                    PageLst.add(((TElPDFPageInfo)nestedVars.$self.FPageInfos.getItem(I1)).getPageObject());
                            }

                            for (K = 0; K <= PageLst.getCount() - 1; K++)
                            {
                                PageObj = (TElPDFDictionary)PageLst.getItem(K);
                                Obj = PageObj.getItemByName("Annots");
                                if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                                    Obj = ((TElPDFRef)Obj).getObj().getObj();

                                if (Obj instanceof TElPDFArray)
                                {
                                    FieldArr = (TElPDFArray)Obj;
                                    for (I1 = 0; I1 <= FieldArr.getCount() - 1; I1++)
                                    {
                                        Obj = FieldArr.getItems(I1);
                                        if (Obj instanceof TElPDFRef)
                                        {
                                            if (((TElPDFRef)Obj).getObj() == null)
                                                Obj = null;
                                            else
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                                        }

                                        // An annotation is kept when it has any Kids entry, or
                                        // when FT is Sig, compared case-insensitively.
                                        if (Obj instanceof TElPDFDictionary)
                                        {
                                            Tp = ((TElPDFDictionary)Obj).getItemByName("Kids");
                                            if (Tp == null)
                                            {
                                                Tp = ((TElPDFDictionary)Obj).getItemByName("FT");
                                                if (Tp instanceof TElPDFName && "sig".equals(SBStrUtils.stringToLowerInvariant(((TElPDFName)Tp).getName())))
                                                    Fields.add((TElPDFDictionary)Obj);
                                            }
                                            else
                                                Fields.add((TElPDFDictionary)Obj);
                                        }
                                    }
                                }
                            }
                        }
                        finally
                        {
                            Object[] pageLstRef = { PageLst };
                            SBUtils.freeAndNil(pageLstRef);
                            PageLst = (ArrayList)pageLstRef[0];
                        }
                    }
                }

                expandFields(nestedVars, Fields);

                for (I1 = 0; I1 <= Fields.getCount() - 1; I1++)
                {
                    FieldObj = (TElPDFObject)Fields.getItem(I1);
                    if (FieldObj instanceof TElPDFRef && ((TElPDFRef)FieldObj).getObj() != null)
                        FieldObj = ((TElPDFRef)FieldObj).getObj().getObj();

                    if (FieldObj instanceof TElPDFDictionary)
                    {
                        Tp = ((TElPDFDictionary)FieldObj).getItemByName("FT");
                        // FT is compared case-insensitively, so Sig and sig both match.
                        if (Tp instanceof TElPDFName && "sig".equals(SBStrUtils.stringToLowerInvariant(((TElPDFName)Tp).getName())))
                        {
                            // A missing T gives the name produced by decoding the default, which
                            // is also what FFieldName receives below.
                            SigName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)FieldObj, "T", false));
                            try
                            {
                                // Every signature field name is recorded, signed or not, but empty
                                // names are not.
                                if (SigName != null && SigName.length() > 0)
                                    nestedVars.$self.FUsedSignatureNames.add(SigName);

                                Obj = ((TElPDFDictionary)FieldObj).getItemByName("V");
                                // V must be a reference that resolves to a dictionary. A field
                                // whose V is present in any other form is treated as neither
                                // signed nor empty and produces no entry.
                                if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null && (((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary))
                                    // extract the signature
                                {
                                    SigDict = ((TElPDFRef)Obj).getObj().getObj();
                                    // check if the signature has already been processed
                                    if (!isSignatureProcessed(nestedVars, SigDict))
                                    {
                                        SigEntry = new TElPDFSignature(nestedVars.$self);
                                        try
                                        {
                                            nestedVars.$self.extractSignatureInformation((TElPDFDictionary)SigDict, (TElPDFDictionary)FieldObj, SigEntry);
                                            SigEntry.FCalculated = true;
                                            SigEntry.FObject = SigDict;
                                            SigEntry.FSignatureName = SigName;
                                            FSignatureEntries.add(SigEntry);
                                        }
                                        catch (Exception e)
                                        {
                                            // As with the usage-rights entry, a signature that
                                            // fails to parse is either rethrown or freed and left
                                            // out of FSignatureEntries.
                                            if (SBUtils.defaultExceptionHandler(e))
                                                throw e;
                                            else
                                            {
                                                Object[] sigEntryRef = { SigEntry };
                                                SBUtils.freeAndNil(sigEntryRef);
                                                SigEntry = (TElPDFSignature)sigEntryRef[0];
                                            }
                                        }
                                    }
                                }
                                else if (Obj == null)
                                {
                                    // No V means the field has not been signed yet. Its
                                    // requirements are collected for later signing.
                                    SigInfo = new TElPDFSignatureInfo();
                                    SigInfo.FFieldName = SigName;
                                    SigInfo.FMappingName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)FieldObj, "TM", false));
                                    SigInfo.FAlternateName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(
                                        (TElPDFDictionary)FieldObj, "TU", false));
                                    SigInfo.FAnnotObject = FieldObj;

                                    // Only the three lowest bits of Ff are copied and the rest are
                                    // dropped. For example, Ff = 0x0D gives 0x05.
                                    SigInfo.FFieldFlags = 0;
                                    Ff = SBPDFCore.getIntObjectFromDictionary((TElPDFDictionary)FieldObj, "Ff", 0, false);
                                    if ((Ff & 1) == 1)
                                        SigInfo.FFieldFlags |= (int)1;

                                    if ((Ff & 2) == 2)
                                        SigInfo.FFieldFlags |= (int)2;

                                    if ((Ff & 4) == 4)
                                        SigInfo.FFieldFlags |= (int)4;

                                    // Bits 0x1 through 0x100 of the SV Ff value are copied one by
                                    // one, and higher bits are ignored. All SV-derived fields keep
                                    // their defaults when SV is absent.
                                    SigInfo.FRequiredConstraints = 0;
                                    SVDict = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary)FieldObj, "SV", false);
                                    if (SVDict != null)
                                    {
                                        // Filling constraints from SV dictionary
                                        Ff = SBPDFCore.getIntObjectFromDictionary(SVDict, "Ff", 0, false);
                                        if ((Ff & 1) == 1)
                                            SigInfo.FRequiredConstraints |= (int)1;

                                        if ((Ff & 2) == 2)
                                            SigInfo.FRequiredConstraints |= (int)2;

                                        if ((Ff & 4) == 4)
                                            SigInfo.FRequiredConstraints |= (int)4;

                                        if ((Ff & 8) == 8)
                                            SigInfo.FRequiredConstraints |= (int)8;

                                        if ((Ff & 0x10) == 0x10)
                                            SigInfo.FRequiredConstraints |= (int)0x10;

                                        if ((Ff & 0x20) == 0x20)
                                            SigInfo.FRequiredConstraints |= (int)0x20;

                                        if ((Ff & 0x40) == 0x40)
                                            SigInfo.FRequiredConstraints |= (int)0x40;

                                        if ((Ff & 0x80) == 0x80)
                                            SigInfo.FRequiredConstraints |= (int)0x80;

                                        if ((Ff & 0x100) == 0x100)
                                            SigInfo.FRequiredConstraints |= (int)0x100;

                                        SigInfo.FRequiredFilter = SBPDFCore.getNameObjectFromDictionary(SVDict, "Filter", "", false);
                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "SubFilter", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFName)
                                                    SigInfo.FRequiredSubfilters.add(((TElPDFName)TmpObj).getName());
                                            }
                                        }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "DigestMethod", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFName)
                                                {
                                                    AlgName = ((TElPDFName)TmpObj).getName();
                                                    try
                                                    {
                                                        if ("SHA1".equals(AlgName))
                                                            AlgCode = 28929;
                                                        else if ("SHA256".equals(AlgName))
                                                            AlgCode = 28932;
                                                        else if ("SHA384".equals(AlgName))
                                                            AlgCode = 28933;
                                                        else if ("SHA512".equals(AlgName))
                                                            AlgCode = 28934;
                                                        else if ("RIPEMD160".equals(AlgName))
                                                            AlgCode = 28937;
                                                        else
                                                            AlgCode = 32767; // unknown digest algorithm
                                                    }
                                                    finally
                                                    {
                                                        String[] algNameRef = { AlgName };
                                                        SBUtils.releaseString(algNameRef);
                                                        AlgName = algNameRef[0];
                                                    }

                                                    // Only the five listed names are kept, in
                                                    // DigestMethod order. The array grows by one slot
                                                    // per recognised name, so for [SHA256, MD5, SHA1] it
                                                    // ends with two entries.
                                                    if (AlgCode != 32767)
                                                    {
                                                        Cnt = SigInfo.FRequiredDigestAlgorithms != null ? SigInfo.FRequiredDigestAlgorithms.length : 0;
                                                        int[][] digestAlgsRef = { SigInfo.FRequiredDigestAlgorithms };
                                                        SBUtils.setLength(digestAlgsRef, Cnt + 1);
                                                        SigInfo.FRequiredDigestAlgorithms = digestAlgsRef[0];
                                                        SigInfo.FRequiredDigestAlgorithms[Cnt] = AlgCode;
                                                    }
                                                }

                                            }
                                        }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "Reasons", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFString)
                                                    SigInfo.FRequiredReasons.add(((TElPDFString)TmpObj).getStr());
                                            }
                                        }

                                        TSDict = SBPDFCore.getDictionaryObjectFromDictionary(SVDict, "TimeStamp", false);
                                        // FTSPURL is cleared first, so it stays empty when SV has
                                        // no TimeStamp dictionary.
                                        SigInfo.FTSPURL = SBStrUtils.EmptyString;
                                        if (TSDict == null)
                                            SigInfo.FTimestampRequired = false;
                                        else
                                        {
                                            SigInfo.FTSPURL = SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(TSDict, "URL", false));
                                            // Ff must equal 1 exactly, not just have bit 1 set.
                                            // For example, Ff = 3 gives false.
                                            SigInfo.FTimestampRequired = SBPDFCore.getIntObjectFromDictionary(TSDict, "Ff", 0, false) == 1;
                                        }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "LegalAttestation", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFName)
                                                    SigInfo.FLegalAttestations.add(((TElPDFName)TmpObj).getName());
                                            }
                                        }

                                        SigInfo.FAddRevInfo = SBPDFCore.getBooleanObjectFromDictionary(SVDict, "AddRevInfo", false, false);
                                    }

                                    // 255 is left in place when Lock is absent, when Action is
                                    // empty, or when Action names none of All, Include or Exclude.
                                    SigInfo.FRequiredLockAction = 255;
                                    LockDict = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary)FieldObj, "Lock", false);
                                    if (LockDict != null)
                                    {
                                        // P maps 3 to 3, 2 to 1, and everything else to 0,
                                        // including a missing P (default -1) and 1. This value is
                                        // set only when a Lock dictionary exists.
                                        K = SBPDFCore.getIntObjectFromDictionary(LockDict, "P", -1, false);
                                        if (K == 3)
                                            SigInfo.FRequiredAllowedChanges = 3;
                                        else if (K == 2)
                                            SigInfo.FRequiredAllowedChanges = 1;
                                        else
                                            SigInfo.FRequiredAllowedChanges = 0;

                                        s = SBPDFCore.getNameObjectFromDictionary(LockDict, "Action", "", false);
                                        if (s != null && s.length() > 0)
                                        {
                                            if (s.equals("All"))
                                                SigInfo.FRequiredLockAction = 1;
                                            else if (s.equals("Include"))
                                                SigInfo.FRequiredLockAction = 2;
                                            else if (s.equals("Exclude"))
                                                SigInfo.FRequiredLockAction = 3;

                                            // The lock field list is read only when Action is a
                                            // non-empty name.
                                            Arr = SBPDFCore.getArrayObjectFromDictionary(LockDict, "Fields", false);
                                            if (Arr != null)
                                            {
                                                for (K = 0; K <= Arr.getCount() - 1; K++)
                                                {
                                                    TmpObj = Arr.getItems(K);
                                                    if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                        TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                    if (TmpObj instanceof TElPDFString)
                                                        SigInfo.FRequiredLockFields.add(((TElPDFString)TmpObj).getStr());
                                                }
                                            }
                                        }

                                    }


                                    // A field can be its own widget (Type Annot) or hold its
                                    // widgets in Kids. In the second case the first kid with Type
                                    // Annot is used. When neither applies, SigWidget ends null and
                                    // visibility, page and rectangle keep their defaults.
                                    SigWidget = (TElPDFDictionary)FieldObj;
                                    if (SigWidget != null)
                                    {
                                        if (!"Annot".equals(SBPDFCore.getNameObjectFromDictionary(SigWidget, "Type", "", false)))
                                        {
                                            Obj = SBPDFCore.getArrayObjectFromDictionary(SigWidget, "Kids", false);
                                            SigWidget = null;
                                            if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();

                                            if (Obj instanceof TElPDFArray)
                                            {
                                                for (J = 0; J <= ((TElPDFArray)Obj).getCount() - 1; J++)
                                                {
                                                    KidObj = ((TElPDFArray)Obj).getItems(J);
                                                    if (KidObj instanceof TElPDFRef && ((TElPDFRef)KidObj).getObj() != null)
                                                        KidObj = ((TElPDFRef)KidObj).getObj().getObj();

                                                    if ((KidObj instanceof TElPDFDictionary) &&
                                                            "Annot".equals(SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)KidObj, "Type", "", false)))
                                                    {
                                                        SigWidget = (TElPDFDictionary)KidObj;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (SigWidget != null)
                                    {
                                        Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget, "AP", false);
                                        // A widget without an appearance dictionary counts as
                                        // invisible.
                                        SigInfo.FInvisible = (Dict == null);
                                        Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget, "P", false);
                                        // The page is matched by object identity against
                                        // FPageInfos. If no page info holds the widget's P
                                        // dictionary, FPage is left unchanged.
                                        for (N = 0; N <= FPageInfos.getCount() - 1; N++)
                                            if (((TElPDFPageInfo)FPageInfos.getItem(N)).FPageObj == Dict)
                                            {
                                                SigInfo.FPage = N;
                                                break;
                                            }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SigWidget, "Rect", false);
                                        // Rect is used only when all four entries are TElPDFReal
                                        // objects. Otherwise the offset and size keep their
                                        // defaults.
                                        if ( Arr != null && Arr.getCount() == 4  &&
                                                Arr.getItems(0) instanceof TElPDFReal &&
                                                Arr.getItems(1) instanceof TElPDFReal &&
                                                Arr.getItems(2) instanceof TElPDFReal &&
                                                Arr.getItems(3) instanceof TElPDFReal)
                                        {
                                            SigInfo.FOffsetX = (int)((TElPDFReal)Arr.getItems(0)).getIntValue();
                                            SigInfo.FOffsetY = (int)((TElPDFReal)Arr.getItems(1)).getIntValue();
                                            // Width and height are upper-right minus lower-left.
                                            // For example, Rect [100 50 300 110] gives offset
                                            // (100, 50), width 200 and height 60.
                                            SigInfo.FWidth = (int)(((TElPDFReal)Arr.getItems(2)).getIntValue() -  SigInfo.getOffsetX());
                                            SigInfo.FHeight = (int)(((TElPDFReal)Arr.getItems(3)).getIntValue() -  SigInfo.getOffsetY());
                                            // A zero width or height marks the field invisible
                                            // even if it has an appearance. Negative sizes are
                                            // kept as computed.
                                            if (SigInfo.getWidth() == 0 || SigInfo.getHeight() == 0)
                                                SigInfo.FInvisible = true;
                                        }

                                    }

                                    FEmptySigFields.add(SigInfo);
                                }
                            }
                            finally
                            {
                                String[] sigNameRef = { SigName };
                                SBUtils.releaseString(sigNameRef);
                                SigName = sigNameRef[0];
                                String[] sRef = { s };
                                SBUtils.releaseString(sRef);
                                s = sRef[0];
                            }
                        }

                    }
                }
            }
            finally
            {
                // Only the list is freed here. The dictionaries it holds belong to the document.
                Object[] fieldsRef = { Fields };
                SBUtils.freeAndNil(fieldsRef);
                Fields = (ArrayList)fieldsRef[0];
            }
        }

        // After sorting, entries follow TSignatureSortFunc's order rather than the order they were
        // found in. A list of zero or one entry is left as is.
        if (FSignatureEntries.getCount() > 1)
        {
            SignatureSortFunc = new TSignatureSortFunc();
            Collections.sort(FSignatureEntries, SignatureSortFunc);
        }
    }

    /**
     * Matches by object identity against FSignatureEntries. An empty list gives false.
     */
    public static final boolean isSignatureProcessed(ExtractFileSignatureInformationVars state,
            TElPDFObject SigObj) {
        boolean result = false;
        int K = 0;
        result = false;
        
        for (int i = 0, stop = state.$self.FSignatureEntries.getCount() - 1; i <= stop; i++)
        {
            K = i;
            if (((TElPDFSignature)(state.$self.FSignatureEntries.getItem(K))).FObject == SigObj)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    // Flattens the field tree: every field is followed by its "Kids" descendants
    public static final void expandFields(ExtractFileSignatureInformationVars state,
            ArrayList F) {
        ArrayList Expanded = null;
        TElPDFObject Obj = null;
        TElPDFObject ObjCh = null;
        int I = 0;
        int k = 0;
        Expanded = new ArrayList();
        try {
            for (int i = 0, stop = F.getCount() - 1; i <= stop; i++)
            {
                I = i;
                Expanded.add((Object) F.getItem(I));
            }
            ((java.util.ArrayList) F).clear();
            k = 0;
            while (Expanded.getCount() > k) {
                Obj = ((TElPDFDictionary)(Expanded.getItem(k))).getItemByName("Kids");
                if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                    Obj = ((TElPDFRef)(Obj)).getObj().getObj();
                }
                if (Obj instanceof TElPDFArray) {
                    for (int i1 = 0, stop1 = (int)(((TElPDFArray)(Obj)).getCount() - 1L); i1 <= stop1; i1++)
                    {
                        I = i1;
                        ObjCh = ((TElPDFArray)(Obj)).getItems(I);
                        if ((ObjCh instanceof TElPDFRef) && (((TElPDFRef)(ObjCh)).getObj() != null)) {
                            ObjCh = ((TElPDFRef)(ObjCh)).getObj().getObj();
                        }
                        // A kid is queued only if F doesn't already hold it. Each field is added
                        // to F before any of its kids are visited, so a Kids link back to an
                        // ancestor is skipped and the walk ends.
                        if ((ObjCh instanceof TElPDFDictionary) && (((java.util.ArrayList) F).indexOf(ObjCh) < 0)) {
                            // Kids go right after their parent in array order, so F ends up with
                            // each field followed by its descendants. Index k+I+1 is used while it
                            // is still a valid insert position; past the end, the kid is appended.
                            if ((I + 1) <= (Expanded.getCount() - k)) {
                                Expanded.insert(k + I + 1, ObjCh);
                            } else {
                                Expanded.add(ObjCh);
                            }
                        }
                    }
                }
                if (((java.util.ArrayList) F).indexOf(Expanded.getItem(k)) < 0) {
                    F.add((Object) Expanded.getItem(k));
                }
                k++;
            }
        } finally {
            // Expanded is freed even when a cast or lookup throws.
            Object[] tempRef_Expanded = new Object[]{Expanded};
            SBUtils.freeAndNil(tempRef_Expanded);
            Expanded = (ArrayList)(tempRef_Expanded[0]);
        }
    }

    /**
     * Fills Entry from a signature dictionary and its widget. Filter, Contents and ByteRange are
     * read with the required flag set. A malformed Contents, Reference or ByteRange throws
     * EElPDFDocumentError 721186.
     */
    protected final void extractSignatureInformation(TElPDFDictionary Dictionary, TElPDFDictionary SigWidget, TElPDFSignature Entry) {
        ExtractSignatureInformationVars state = new ExtractSignatureInformationVars();
        String SigTypeF = "";
        String SigFilter = "";
        String SigSubFilter = "";
        byte[] SigContents;
        SigContents = new byte[0];
        byte[] SigName;
        SigName = new byte[0];
        byte[] SigLocation;
        SigLocation = new byte[0];
        byte[] SigReason;
        SigReason = new byte[0];
        byte[] SigContactInfo;
        SigContactInfo = new byte[0];
        byte[] SigSingleCert;
        SigSingleCert = new byte[0];
        state.$hiddenProcessed = null;
        TElPDFArray SigByteRange = null;
        boolean CertRequired = false;
        TElPDFSecurityHandler Handler = null;
        int I = 0;
        TElPDFObject ObjStart = null;
        TElPDFObject ObjLen = null;
        TElPDFObject Obj = null;
        short SigType = 0;
        TElPDFDictionary Dict = null;
        TElPDFArray Arr = null;
        int SigPage = 0;
        boolean SigInvis = false;
        int FieldMDPIndex = 0;
        int DocMDPIndex = 0;
        state.$self = this;
        state.Dictionary = Dictionary;
        try {
            SigTypeF = SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"Type", "Sig", false);
            SigFilter = SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"Filter", "", true);
            SigSubFilter = SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"SubFilter", "", false);
            SigContents = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Contents", true);
            Obj = state.Dictionary.getItemByName("Contents");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            // Contents must resolve to a string object, directly or through a reference, or the
            // signature fails with 721186.
            if (Obj instanceof TElPDFString) {
                Entry.FContentsObj = ((TElPDFString)(Obj));
            } else {
                throw new EElPDFDocumentError(721186, "Invalid signature information");
            }
            // Cert is required only for the adbe.x509.rsa_sha1 subfilter. When Cert is not a
            // non-empty string, it is checked as an array under that rule.
            if (!"adbe.x509.rsa_sha1".equals(SigSubFilter)) {
                CertRequired = false;
            } else {
                CertRequired = true;
            }
            SigSingleCert = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Cert", false);
            if ((SigSingleCert != null ? SigSingleCert.length : 0) == 0) {
                SBPDFCore.getArrayObjectFromDictionary(state.Dictionary,"Cert", CertRequired);
            }
            SigByteRange = SBPDFCore.getArrayObjectFromDictionary(state.Dictionary,"ByteRange", true);
            Obj = state.Dictionary.getItemByName("Reference");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            if (Obj instanceof TElPDFArray) {
                extractSignatureReferenceInformation(state, ((TElPDFArray)(Obj)), Entry);
            }
            // When no widget is passed in, the form field tree is searched for one.
            if (SigWidget == null) {
                SigWidget = findSignatureWidget(state);
            }
            // Signature type is derived from the transform method of the first reference entry
            if (Entry.getSigRefEntryCount() != 0) {
                switch (Entry.getSigRefEntries(0).FTransformMethod) {
                    case 1:
                    case 3:
                        SigType = 2;
                        break;
                    case 2:
                    case 5:
                        SigType = 3;
                        break;
                    case 4:
                        SigType = 4;
                        break;
                    default:
                        SigType = 255;
                        break;
                }
            } else {
                // A signature without reference entries gets type 1.
                SigType = 1;
            }
            Entry.FExplicitElementSignature = false;
            if (SigType == 2) {
                FieldMDPIndex =  -1;
                DocMDPIndex =  -1;
                
                // The loop doesn't break, so with repeated transform methods the last index of
                // each is kept.
                for (int i = 0, stop = Entry.getSigRefEntryCount() - 1; i <= stop; i++)
                {
                    I = i;
                    if (Entry.getSigRefEntries(I).FTransformMethod == 3) {
                        FieldMDPIndex = I;
                    } else if (Entry.getSigRefEntries(I).FTransformMethod == 1) {
                        DocMDPIndex = I;
                    }
                }
                // This runs only when a transform-3 reference exists and no transform-1 reference
                // does. The signature then counts as an explicit element signature with type 1,
                // taking its element, lock action and lock fields from the transform-3 reference.
                if ((FieldMDPIndex >= 0) && (DocMDPIndex ==  -1)) {
                    Entry.FExplicitElementSignature = true;
                    Entry.FExplicitElement = Entry.getSigRefEntries(FieldMDPIndex).FData;
                    Entry.setLockAction(Entry.getSigRefEntries(FieldMDPIndex).getFieldMDPAction());
                    Entry.getLockFields().setText(Entry.getSigRefEntries(FieldMDPIndex).getFieldMDPFields().getText());
                    SigType = 1;
                    if (SigWidget != null) {
                        Obj = SigWidget.getItemByName("Lock");
                        if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                            Obj = ((TElPDFRef)(Obj)).getObj().getObj();
                        }
                        if (Obj instanceof TElPDFDictionary) {
                            // A Lock dictionary without P counts as 3.
                            Entry.setLockAllowedChanges(signatureAllowedChangesFromInt(state, SBPDFCore.getIntObjectFromDictionary(((TElPDFDictionary)(Obj)),"P", 3, false)));
                        }
                    }
                }
            }
            SBPDFCore.getArrayObjectFromDictionary(state.Dictionary,"Changes", false);
            SigName = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Name", false);
            // M is decoded as a text string, then as a PDF date.
            Entry.FSigningTime = SBPDFCore.decodePDFDate(SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"M", false)));
            SigLocation = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Location", false);
            SigReason = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Reason", false);
            SigContactInfo = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"ContactInfo", false);
            // Custom data is read under the key held in FSignatureCustomDataName.
            Entry.setCustomData(SBPDFCore.getStringObjectFromDictionary(state.Dictionary,state.$self.FSignatureCustomDataName, false));
            SBPDFCore.getIntObjectFromDictionary(state.Dictionary,"R", 0, false);
            SBPDFCore.getIntObjectFromDictionary(state.Dictionary,"V", 0, false);
            SBPDFCore.getDictionaryObjectFromDictionary(state.Dictionary,"Prop_Build", false);
            SBPDFCore.getIntObjectFromDictionary(state.Dictionary,"Prop_AuthTime", 0, false);
            SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"Prop_AuthType", "", false);
            // Without a widget, the page stays -1 and the signature is invisible. The page also
            // stays -1 when the widget's P matches no page.
            SigPage =  -1;
            SigInvis = true;
            if (SigWidget != null) {
                Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget,"AP", false);
                if (Dict != null) {
                    SigInvis = false;
                } else {
                    SigInvis = true;
                }
                Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget,"P", false);
                
                for (int i1 = 0, stop1 = state.$self.FPageInfos.getCount() - 1; i1 <= stop1; i1++)
                {
                    I = i1;
                    // Pages are matched by object identity; the page number is the index in
                    // FPageInfos.
                    if (((TElPDFPageInfo)(state.$self.FPageInfos.getItem(I))).FPageObj == Dict) {
                        SigPage = I;
                        break;
                    }
                }
                Arr = SBPDFCore.getArrayObjectFromDictionary(SigWidget,"Rect", false);
                // Rect is used only with exactly four numeric items. Width and height are corner
                // differences: [100 200 300 250] gives offset (100,200), width 200 and height 50,
                // each read through getIntValue.
                if ((Arr != null) && (Arr.getCount() == 4) && (Arr.getItems(0) instanceof TElPDFReal) && (Arr.getItems(1) instanceof TElPDFReal) && (Arr.getItems(2) instanceof TElPDFReal) && (Arr.getItems(3) instanceof TElPDFReal)) {
                    Entry.getWidgetProps().setAutoSize(false);
                    Entry.getWidgetProps().setAutoPos(false);
                    Entry.getWidgetProps().setOffsetX((int)(((TElPDFReal)(Arr.getItems(0))).getIntValue()));
                    Entry.getWidgetProps().setOffsetY((int)(((TElPDFReal)(Arr.getItems(1))).getIntValue()));
                    TElPDFSignatureWidgetProps tempVar_getWidgetProps = Entry.getWidgetProps();
                    long offsetX = Entry.getWidgetProps().getOffsetX();
                    tempVar_getWidgetProps.setWidth((int)((((TElPDFReal)(Arr.getItems(2))).getIntValue() - offsetX)));
                    TElPDFSignatureWidgetProps tempVar_getWidgetProps2 = Entry.getWidgetProps();
                    long offsetY = Entry.getWidgetProps().getOffsetY();
                    tempVar_getWidgetProps2.setHeight((int)((((TElPDFReal)(Arr.getItems(3))).getIntValue() - offsetY)));
                    // A zero width or height marks the signature invisible even when the widget
                    // has an appearance dictionary.
                    if ((Entry.getWidgetProps().getWidth() == 0) || (Entry.getWidgetProps().getHeight() == 0)) {
                        SigInvis = true;
                    }
                }
            }
            Entry.FAuthorName = SBPDFCore.decodeTextString(SigName);
            Entry.FContactInfo = SBPDFCore.decodeTextString(SigContactInfo);
            Entry.FLocation = SBPDFCore.decodeTextString(SigLocation);
            Entry.FReason = SBPDFCore.decodeTextString(SigReason);
            Entry.FSignatureType = SigType;
            Entry.FInvisible = SigInvis;
            Entry.setPage(SigPage);
            // ByteRange holds (offset, length) pairs
            if ((SigByteRange.getCount() % 2) == 0) {
                I = 0;
                while (I < SigByteRange.getCount()) {
                    ObjStart = SigByteRange.getItems(I);
                    ObjLen = SigByteRange.getItems(I + 1);
                    if (!(ObjStart instanceof TElPDFReal) || !(ObjLen instanceof TElPDFReal)) {
                        throw new EElPDFDocumentError(721186, "Invalid signature information");
                    }
                    Entry.addByteRange((int)(((TElPDFReal)(ObjStart)).getIntValue()), (int)(((TElPDFReal)(ObjLen)).getIntValue()));
                    I += 2;
                }
            } else {
                throw new EElPDFDocumentError(721186, "Invalid signature information");
            }
            // With handlers off, the entry gets no handler and the method returns here. The
            // finally block still releases the locals.
            if (!state.$self.FActivateSecurityHandlers) {
                Entry.setHandler((TElPDFSecurityHandler)null);
                return;
            }
            try {
                Handler = SBPDF.getSignatureSecurityHandler(SigFilter, SigSubFilter);
                if (Handler != null) {
                    // Every handler created is recorded in FActivatedSecurityHandlers before it is
                    // attached to the entry.
                    state.$self.FActivatedSecurityHandlers.add(Handler);
                }
            } catch (Exception e) { 
                if (SBUtils.defaultExceptionHandler(e)) throw e;
                Handler = null; 
            }
            Entry.setHandler(Handler);
            if (Handler == null) {
                return;
            }
            Handler.FDocument = state.$self;
            try {
                Handler.loadBaseSignatureProps(state.Dictionary, SigType);
                Handler.loadCustomSignatureProps(state.Dictionary, SigType);
            } catch (Exception e) { 
                if (SBUtils.defaultExceptionHandler(e)) throw e; 
            }
        } finally {
            String[] tempRef_SigTypeF = new String[]{SigTypeF};
            SBUtils.releaseString(tempRef_SigTypeF);
            SigTypeF = tempRef_SigTypeF[0];
            String[] tempRef_SigFilter = new String[]{SigFilter};
            SBUtils.releaseString(tempRef_SigFilter);
            SigFilter = tempRef_SigFilter[0];
            String[] tempRef_SigSubFilter = new String[]{SigSubFilter};
            SBUtils.releaseString(tempRef_SigSubFilter);
            SigSubFilter = tempRef_SigSubFilter[0];
            byte[][] tempRef_SigContents = new byte[][]{SigContents};
            SBUtils.releaseArray(tempRef_SigContents);
            SigContents = tempRef_SigContents[0];
            byte[][] tempRef_SigName = new byte[][]{SigName};
            SBUtils.releaseArray(tempRef_SigName);
            SigName = tempRef_SigName[0];
            byte[][] tempRef_SigLocation = new byte[][]{SigLocation};
            SBUtils.releaseArray(tempRef_SigLocation);
            SigLocation = tempRef_SigLocation[0];
            byte[][] tempRef_SigReason = new byte[][]{SigReason};
            SBUtils.releaseArray(tempRef_SigReason);
            SigReason = tempRef_SigReason[0];
            byte[][] tempRef_SigContactInfo = new byte[][]{SigContactInfo};
            SBUtils.releaseArray(tempRef_SigContactInfo);
            SigContactInfo = tempRef_SigContactInfo[0];
            byte[][] tempRef_SigSingleCert = new byte[][]{SigSingleCert};
            SBUtils.releaseArray(tempRef_SigSingleCert);
            SigSingleCert = tempRef_SigSingleCert[0];
        }
    }

    public static final short signatureAllowedChangesFromInt(ExtractSignatureInformationVars state,
            int P) {
        short result = 0;
        // 3 maps to 3 and 2 maps to 1. Every other value, including 1, gives 0.
        switch (P) {
            case 3:
                result = 3;
                break;
            case 2:
                result = 1;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public static final void extractSignatureReferenceInformation(ExtractSignatureInformationVars state,
            TElPDFArray References, TElPDFSignature Entry) {
        TElPDFObject Obj = null;
        TElPDFSigRefEntry SigRef = null;
        int J = 0;
        for (int i = 0, stop = (int)(References.getCount() - 1); i <= stop; i++)
        {
            J = i;
            Obj = References.getItems(J);
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            // A reference entry that does not resolve to a dictionary fails the whole signature
            // with error 721186.
            if (!(Obj instanceof TElPDFDictionary)) {
                throw new EElPDFDocumentError(721186, "Invalid signature information");
            }
            SigRef = Entry.addEntry();
            SigRef.loadFromDictionary(((TElPDFDictionary)(Obj)));
            // This is overwritten for each reference, so the last reference's digest method is
            // kept. Allowed changes likewise come from the last transform-1 reference.
            Entry.FMDPHashAlgorithm = SigRef.getDigestMethod();
            if (SigRef.getTransformMethod() == 1) {
                Entry.setAllowedChanges(signatureAllowedChangesFromInt(state, SigRef.FP));
            }
        }
    }

    // Searches the field tree (depth first, kids in reverse order) for the field whose value is the signature dictionary
    public static final TElPDFDictionary processFields(ExtractSignatureInformationVars state, 
            TElPDFObject FieldRef, 
            TElPDFArray FieldArray) {
        TElPDFDictionary result = null;
        TElPDFObject V = null;
        TElPDFObject Field = null;
        TElPDFObject Obj = null;
        int i = 0;
        result = null;
        if (!(FieldRef instanceof TElPDFRef)) {
            Field = FieldRef;
        } else if (((TElPDFRef)(FieldRef)).getObj() == null) {
            // A reference whose target is null yields no field and so no match.
            Field = null;
        } else {
            Field = ((TElPDFRef)(FieldRef)).getObj().getObj();
        }
        // Processed stops a field from being visited twice, so cyclic Kids links end.
        if ((Field instanceof TElPDFDictionary) && (((java.util.ArrayList) state.Processed).indexOf(Field) < 0)) {
            state.Processed.add(Field);
            Obj = ((TElPDFDictionary)(Field)).getItemByName("Kids");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            if (Obj instanceof TElPDFArray) {
                for (i = (int)(((TElPDFArray)(Obj)).getCount() - 1); i >= 0; i--)
                {
                    result = processFields(state, ((TElPDFArray)(Obj)).getItems(i), ((TElPDFArray)(Obj)));
                    if (result != null) {
                        return result;
                    }
                }
            }
            // Kids are searched before the field's own V, so a matching descendant is returned
            // first. V must be the very same object as state.Dictionary.
            V = ((TElPDFDictionary)(Field)).getItemByName("V");
            if ((V instanceof TElPDFRef) && (((TElPDFRef)(V)).getObj() != null)) {
                V = ((TElPDFRef)(V)).getObj().getObj();
            }
            if ((V instanceof TElPDFDictionary) && (state.Dictionary == V)) {
                result = ((TElPDFDictionary)(Field));
            }
        }
        return result;
    }


    public static final TElPDFDictionary findSignatureWidget(ExtractSignatureInformationVars $parentfp) {
        TElPDFDictionary result = null;
        TElPDFObject Root = null;
        TElPDFObject AcroForm = null;
        TElPDFObject Fields = null;
        int i = 0;
        Root = $parentfp.$self.FPDFFile.getTrailer().getItemByName("Root");
        if ((Root instanceof TElPDFRef) && ((TElPDFRef)Root).getObj() != null && (((TElPDFRef)Root).getObj().getObj() instanceof TElPDFDictionary)) {
            Root = ((TElPDFRef)Root).getObj().getObj();
            AcroForm = ((TElPDFDictionary)Root).getItemByName("AcroForm");
            if ((AcroForm instanceof TElPDFRef) && ((TElPDFRef)AcroForm).getObj() != null && (((TElPDFRef)AcroForm).getObj().getObj() instanceof TElPDFDictionary)) {
                AcroForm = ((TElPDFRef)AcroForm).getObj().getObj();
            }
            else if (!(AcroForm instanceof TElPDFDictionary)) {
                return result;
            }

            Fields = ((TElPDFDictionary)AcroForm).getItemByName("Fields");
            if ((Fields instanceof TElPDFRef) && ((TElPDFRef)Fields).getObj() != null && (((TElPDFRef)Fields).getObj().getObj() instanceof TElPDFArray)) {
                Fields = ((TElPDFRef)Fields).getObj().getObj();
            }
            else if (!(Fields instanceof TElPDFArray)) {
                return result;
            }

            $parentfp.Processed = new ArrayList();
            try {
                // Fields are searched from the last one backwards until a widget is found
                for (i = (int)(((TElPDFArray)Fields).getCount() - 1); (i >= 0) && (result == null); i--) {
                    result = processFields($parentfp, ((TElPDFArray)Fields).getItems(i), ((TElPDFArray)Fields));
                }
            } finally {
                Object[] ProcessedRef = 
                new Object[1];
                ProcessedRef[0] = $parentfp.Processed;
                SBUtils.freeAndNil(ProcessedRef);
                $parentfp.Processed = ((ArrayList)ProcessedRef[0]);
            }

        }

        return result;
    }

    protected final void extractRequirementsInformation() {
        String s = "";
        TElPDFArray Arr = null;
        TElPDFArray Reqs = null;
        TElPDFObject Obj = null;
        TElPDFRequirement Req = null;
        TElPDFRequirementHandler ReqHandler = null;
        int i = 0;
        int j = 0;
        clearDocumentRequirements();
        Reqs = this.getDocumentRequirementsArray();
        if (Reqs != null) {
            try {
                for (i = 0; (i <= (int)(Reqs.getCount() - 1)); i++) {
                    Obj = Reqs.getItems(i);
                    if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                        Obj = ((TElPDFRef)Obj).getObj().getObj();
                    }

                    if (Obj instanceof TElPDFDictionary) {
                        s = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "S", "", false);
                        if (((s == null) ? 0 : s.length()) > 0) {
                            Req = new TElPDFRequirement();
                            Req.FReqType = s;
                            this.FDocumentRequirements.add(Req);
                            Arr = SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)Obj, "RH", false);
                            if (Arr != null) {
                                for (j = 0; (j <= (int)(Arr.getCount() - 1)); j++) {
                                    Obj = Arr.getItems(j);
                                    if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                                        Obj = ((TElPDFRef)Obj).getObj().getObj();
                                    }

                                    if (Obj instanceof TElPDFDictionary) {
                                        ReqHandler = new TElPDFRequirementHandler();
                                        ReqHandler.FHandlerType = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "S", "", false);
                                        ReqHandler.FScriptName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)Obj, "Script", false));
                                        Req.FReqHandlers.add(ReqHandler);
                                    }

                                }
                            }
                        }
                    }

                }
            } finally {
                String[] sRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(sRef, 0);
                sRef[0] = s;
                SBUtils.releaseString(sRef);
                s = sRef[0];
            }

        }

    }

    protected final void extractAttachedFilesInformation() {
        String FName = "";
        String FUName = "";
        String ObjType = "";
        String Desc = "";
        String AFRelationship = "";
        String S = "";
        ArrayList Expanded = null;
        TElPDFDictionary NameDict = null;
        TElPDFObject Obj = null;
        TElPDFObject ObjFile = null;
        TElPDFObject ObjStrm = null;
        TElPDFArray Names = null;
        TElPDFDictionary EFObj = null;
        TElPDFFileAttachment Att = null;
        TElPDFDictionary Params = null;
        int I = 0;
        int J = 0;
        NameDict = this.getDocumentNameDictionary();
        if (NameDict != null) {
            try {
                Obj = NameDict.getItemByName("EmbeddedFiles");
                if (Obj != null) {
                    while (Obj instanceof TElPDFRef) {
                        if (((TElPDFRef)Obj).getObj() != null) {
                            Obj = ((TElPDFRef)Obj).getObj().getObj();
                        }
                        else {
                            break;
                        }

                    }
                    if (Obj instanceof TElPDFDictionary) {
                        Expanded = this.expandKids(Obj);
                        try {
                            for (J = 0; (J <= (int)(Expanded.getCount() - 1)); J++) {
                                Names = SBPDFCore.getArrayObjectFromDictionary(((TElPDFDictionary)Expanded.getItem(J)), "Names", false);
                                if (Names != null) {
                                    // The Names array holds (name, file specification) pairs
                                    for (I = 0; (I <= (int)((Names.getCount() >>> 1) - 1)); I++) {
                                        Obj = Names.getItems((I << 1));
                                        ObjFile = Names.getItems(((I << 1) + 1));
                                        while (ObjFile instanceof TElPDFRef) {
                                            if (((TElPDFRef)ObjFile).getObj() != null) {
                                                ObjFile = ((TElPDFRef)ObjFile).getObj().getObj();
                                            }
                                            else {
                                                break;
                                            }

                                        }
                                        if (ObjFile instanceof TElPDFDictionary) {
                                            ObjType = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)ObjFile, "Type", "", false);
                                            if ((SBUtils.compareStr(ObjType, "Filespec") == 0) || (SBUtils.compareStr(ObjType, "F") == 0)) {
                                                FName = SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)ObjFile, "F", false));
                                                FUName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)ObjFile, "UF", false));
                                                EFObj = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary)ObjFile, "EF", false);
                                                Desc = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)ObjFile, "Desc", false));
                                                AFRelationship = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)ObjFile, "AFRelationship", "", false);
                                                ObjStrm = (EFObj == null) ? null : EFObj.getItemByName("F");
                                                if (ObjStrm != null) {
                                                    while (ObjStrm instanceof TElPDFRef) {
                                                        if (((TElPDFRef)ObjStrm).getObj() != null) {
                                                            ObjStrm = ((TElPDFRef)ObjStrm).getObj().getObj();
                                                        }
                                                        else {
                                                            break;
                                                        }

                                                    }
                                                    if (ObjStrm instanceof TElPDFStream) {
                                                        Att = new TElPDFFileAttachment();
                                                        if (!(Obj instanceof TElPDFString)) {
                                                            Att.FObjectName = SBStrUtils.EmptyString;
                                                        }
                                                        else {
                                                            Att.FObjectName = SBPDFCore.decodeTextString(SBUtils.bytesOfString(((TElPDFString)Obj).getStr()));
                                                        }

                                                        Att.FFilename = FName;
                                                        Att.FUnicodeFilename = FUName;
                                                        Att.FDescription = Desc;
                                                        Att.FStreamObj = ((TElPDFStream)ObjStrm);
                                                        Att.FAttObj = ((TElPDFDictionary)ObjFile);
                                                        Att.FAssociatedFileRelationshipName = AFRelationship;
                                                        if ((((AFRelationship == null) ? 0 : AFRelationship.length()) != 0)) {
                                                            if (system.fpc_unicodestr_compare_equal(AFRelationship, "Source") == 0) {
                                                                Att.FAssociatedFileRelationship = 1;
                                                            }
                                                            else if (system.fpc_unicodestr_compare_equal(AFRelationship, "Data") == 0) {
                                                                Att.FAssociatedFileRelationship = 2;
                                                            }
                                                            else if (system.fpc_unicodestr_compare_equal(AFRelationship, "Alternative") == 0) {
                                                                Att.FAssociatedFileRelationship = 3;
                                                            }
                                                            else if (system.fpc_unicodestr_compare_equal(AFRelationship, "Supplement") == 0) {
                                                                Att.FAssociatedFileRelationship = 4;
                                                            }
                                                            else {
                                                                Att.FAssociatedFileRelationship = 5;
                                                            }

                                                        }
                                                        else {
                                                            Att.FAssociatedFileRelationship = 0;
                                                        }

                                                        Att.FNamesObj = Names;
                                                        Att.FSubType = SBPDFCore.getNameObjectFromDictionary(((TElPDFStream)ObjStrm).getDict(), "Subtype", "", false);
                                                        Params = SBPDFCore.getDictionaryObjectFromDictionary(((TElPDFStream)ObjStrm).getDict(), "Params", false);
                                                        if (Params == null) {
                                                            Att.FSize = -1L;
                                                            Att.FCreationDate = SBUtils.emptyDateTime();
                                                            Att.FModificationDate = Att.FCreationDate;
                                                        }
                                                        else {
                                                            Att.FSize = SBPDFCore.getIntObjectFromDictionary(Params, "Size", -1, false);
                                                            S = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Params, "CreationDate", false));
                                                            if (((S == null) ? 0 : S.length()) <= 0) {
                                                                Att.FCreationDate = SBUtils.emptyDateTime();
                                                            }
                                                            else {
                                                                Att.FCreationDate = SBPDFCore.decodePDFDate(S);
                                                            }

                                                            S = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Params, "ModDate", false));
                                                            if (((S == null) ? 0 : S.length()) <= 0) {
                                                                Att.FModificationDate = SBUtils.emptyDateTime();
                                                            }
                                                            else {
                                                                Att.FModificationDate = SBPDFCore.decodePDFDate(S);
                                                            }

                                                            Att.FMD5Checksum = SBPDFCore.getStringObjectFromDictionary(Params, "CheckSum", false);
                                                        }

                                                        this.FAttachedFiles.add(Att);
                                                    }

                                                }

                                            }

                                        }

                                    }
                                }

                            }
                        } finally {
                            Object[] ExpandedRef = 
                            new Object[1];
                            ExpandedRef[0] = Expanded;
                            SBUtils.freeAndNil(ExpandedRef);
                            Expanded = ((ArrayList)ExpandedRef[0]);
                        }

                    }

                }

            } finally {
                String[] FNameRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(FNameRef, 0);
                FNameRef[0] = FName;
                SBUtils.releaseString(FNameRef);
                FName = FNameRef[0];
                String[] FUNameRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(FUNameRef, 0);
                FUNameRef[0] = FUName;
                SBUtils.releaseString(FUNameRef);
                FUName = FUNameRef[0];
                String[] ObjTypeRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(ObjTypeRef, 0);
                ObjTypeRef[0] = ObjType;
                SBUtils.releaseString(ObjTypeRef);
                ObjType = ObjTypeRef[0];
                String[] DescRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(DescRef, 0);
                DescRef[0] = Desc;
                SBUtils.releaseString(DescRef);
                Desc = DescRef[0];
                String[] AFRelationshipRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(AFRelationshipRef, 0);
                AFRelationshipRef[0] = AFRelationship;
                SBUtils.releaseString(AFRelationshipRef);
                AFRelationship = AFRelationshipRef[0];
                String[] SRef = 
                new String[1];
                system.fpc_initialize_array_unicodestring(SRef, 0);
                SRef[0] = S;
                SBUtils.releaseString(SRef);
                S = SRef[0];
            }

        }

    }

    protected final void extractPagesInformation() {
        String ObjType = "";
        TElPDFDictionary Cat = null;
        TElPDFObject Obj = null;
        TElPDFObject KidObj = null;
        ArrayList Lst = null;
        TElPDFDictionary PageObj = null;
        TElPDFPageInfo PageInfo = null;
        TElPDFArray MediaBox = null;
        TElPDFArray CropBox = null;
        int I = 0;
        int J = 0;
        int Index = 0;
        int Rotate = 0;
        clearPageInfos();
        Cat = this.getDocumentCatalog();
        if (Cat != null) {
            Obj = Cat.getItemByName("Pages");
            if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                Obj = ((TElPDFRef)Obj).getObj().getObj();
            }

            if (Obj instanceof TElPDFDictionary) {
                Lst = new ArrayList();
                try {
                    Lst.add(Obj);
                    I = 0;
                    // Each Pages node is replaced in place by its kids, leaving the pages in document order
                    while ((Lst.getCount() > I)) {
                        PageObj = ((TElPDFDictionary)Lst.getItem(I));
                        ObjType = SBPDFCore.getNameObjectFromDictionary(PageObj, "Type", "Pages", false);
                        if (SBUtils.compareStr(ObjType, "Pages") == 0) {
                            Obj = SBPDFCore.getArrayObjectFromDictionary(PageObj, "Kids", false);
                            if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                            }

                            if (Obj instanceof TElPDFArray) {
                                Index = I + 1;
                                for (J = 0; (J <= (int)(((TElPDFArray)Obj).getCount() - 1)); J++) {
                                    KidObj = ((TElPDFArray)Obj).getItems(J);
                                    if ((KidObj instanceof TElPDFRef) && ((TElPDFRef)KidObj).getObj() != null) {
                                        KidObj = ((TElPDFRef)KidObj).getObj().getObj();
                                    }

                                    if (KidObj instanceof TElPDFDictionary) {
                                        Lst.insert(Index, KidObj);
                                        Index++;
                                    }

                                }
                            }

                            Lst.removeAt(I);
                        }
                        else {
                            I++;
                        }

                    }

                    for (I = 0; (I <= (int)(Lst.getCount() - 1)); I++) {
                        PageInfo = new TElPDFPageInfo();
                        PageInfo.FPageObj = ((TElPDFDictionary)Lst.getItem(I));
                        Obj = ((TElPDFObject)Lst.getItem(I));
                        MediaBox = null;
                        CropBox = null;
                        Rotate = 0;
                        // A missing MediaBox is inherited from the parent nodes
                        while (Obj != null) {
                            if (Obj instanceof TElPDFDictionary) {
                                ObjType = SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary)Obj), "Type", "", false);
                                MediaBox = SBPDFCore.getArrayObjectFromDictionary(((TElPDFDictionary)Obj), "MediaBox", false);
                                CropBox = SBPDFCore.getArrayObjectFromDictionary(((TElPDFDictionary)Obj), "CropBox", false);
                                Rotate = SBPDFCore.getIntObjectFromDictionary(((TElPDFDictionary)Obj), "Rotate", 0, false);
                                if ((MediaBox == null) && ((SBUtils.compareStr(ObjType, "Page") == 0) || (SBUtils.compareStr(ObjType, "Pages") == 0))) {
                                    Obj = ((TElPDFDictionary)Obj).getItemByName("Parent");
                                }
                                else {
                                    break;
                                }

                            }
                            else if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                            }
                            else {
                                break;
                            }

                        }
                        if ((MediaBox != null) && (MediaBox.getCount() == 4) && (MediaBox.getItems(0) instanceof TElPDFReal) && (MediaBox.getItems(1) instanceof TElPDFReal) && (MediaBox.getItems(2) instanceof TElPDFReal) && (MediaBox.getItems(3) instanceof TElPDFReal)) {
                            PageInfo.FMediaLLX = ((TElPDFReal)MediaBox.getItems(0)).getRealValue();
                            PageInfo.FMediaLLY = ((TElPDFReal)MediaBox.getItems(1)).getRealValue();
                            PageInfo.FMediaURX = ((TElPDFReal)MediaBox.getItems(2)).getRealValue();
                            PageInfo.FMediaURY = ((TElPDFReal)MediaBox.getItems(3)).getRealValue();
                            PageInfo.FWidth = (int)(((TElPDFReal)MediaBox.getItems(2)).getIntValue() - ((TElPDFReal)MediaBox.getItems(0)).getIntValue());
                            PageInfo.FHeight = (int)(((TElPDFReal)MediaBox.getItems(3)).getIntValue() - ((TElPDFReal)MediaBox.getItems(1)).getIntValue());
                            PageInfo.FRotate = Rotate;
                        }

                        if ((CropBox != null) && (CropBox.getCount() == 4) && (CropBox.getItems(0) instanceof TElPDFReal) && (CropBox.getItems(1) instanceof TElPDFReal) && (CropBox.getItems(2) instanceof TElPDFReal) && (CropBox.getItems(3) instanceof TElPDFReal)) {
                            PageInfo.FCropLLX = ((TElPDFReal)CropBox.getItems(0)).getRealValue();
                            PageInfo.FCropLLY = ((TElPDFReal)CropBox.getItems(1)).getRealValue();
                            PageInfo.FCropURX = ((TElPDFReal)CropBox.getItems(2)).getRealValue();
                            PageInfo.FCropURY = ((TElPDFReal)CropBox.getItems(3)).getRealValue();
                        }

                        this.FPageInfos.add(PageInfo);
                    }

                } finally {
                    Object[] LstRef = 
                    new Object[1];
                    LstRef[0] = Lst;
                    SBUtils.freeAndNil(LstRef);
                    Lst = ((ArrayList)LstRef[0]);
                    String[] ObjTypeRef = 
                    new String[1];
                    system.fpc_initialize_array_unicodestring(ObjTypeRef, 0);
                    ObjTypeRef[0] = ObjType;
                    SBUtils.releaseString(ObjTypeRef);
                    ObjType = ObjTypeRef[0];
                }

            }

        }

    }

	/**
	 * Holds the preloaded PDF file of the document.
	 */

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
					Handlers.add(Handler);
					Handler.loadCustomEncodingProps(((TElPDFStream)Obj).getDict());
					Handler.beginDecode();
					Count = 0;
					Empty = SBUtils.emptyArray();
					byte[][] sizingOut = new byte[1][];
					system.fpc_initialize_array_dynarr(sizingOut, 0);
					sizingOut[0] = Empty;
					int[] sizingCount = new int[1];
					sizingCount[0] = Count;
					// This first call passes an empty buffer and only returns the needed output
					// size in Count; the second call below decodes into a buffer of that size.
					Handler.decodeBlock(SrcData, 0, ((SrcData != null) ? SrcData.length : 0), sizingOut, 0, sizingCount);
					Empty = sizingOut[0];
					Count = sizingCount[0];
					byte[][] destSizeRef = new byte[1][];
					system.fpc_initialize_array_dynarr(destSizeRef, 0);
					destSizeRef[0] = DestData;
					SBUtils.setLength(destSizeRef, Count);
					DestData = destSizeRef[0];
					byte[][] decodeOut = new byte[1][];
					system.fpc_initialize_array_dynarr(decodeOut, 0);
					decodeOut[0] = DestData;
					int[] decodeCount = new int[1];
					decodeCount[0] = Count;
					if (!(Handler.decodeBlock(SrcData, 0, ((SrcData != null) ? SrcData.length : 0), decodeOut, 0, decodeCount)))
					{
						DestData = decodeOut[0];
						Count = decodeCount[0];
						
						throw new EElPDFDocumentError(720897,
							 "Internal error %s",
							 "ElPDFDocument.DecodeFilterStack.1");
					}
					else
					{
						DestData = decodeOut[0];
						Count = decodeCount[0];
						byte[][] srcSizeRef = new byte[1][];
						system.fpc_initialize_array_dynarr(srcSizeRef, 0);
						srcSizeRef[0] = SrcData;
						SBUtils.setLength(srcSizeRef, Count);
						SrcData = srcSizeRef[0];
						SBUtils.sbMove(DestData, 0, SrcData, 0, Count);
						OldCount = Count;
						Count = 0;
						Empty = SBUtils.emptyArray();
						byte[][] endSizingOut = new byte[1][];
						system.fpc_initialize_array_dynarr(endSizingOut, 0);
						endSizingOut[0] = Empty;
						int[] endSizingCount = new int[1];
						endSizingCount[0] = Count;
						// endDecode is also called twice: once to size the buffer and once to
						// fetch the remaining output.
						Handler.endDecode(endSizingOut, 0, endSizingCount);
						Empty = endSizingOut[0];
						Count = endSizingCount[0];
						byte[][] endDestSizeRef = new byte[1][];
						system.fpc_initialize_array_dynarr(endDestSizeRef, 0);
						endDestSizeRef[0] = DestData;
						SBUtils.setLength(endDestSizeRef, Count);
						DestData = endDestSizeRef[0];
						byte[][] endOut = new byte[1][];
						system.fpc_initialize_array_dynarr(endOut, 0);
						endOut[0] = DestData;
						int[] endCount = new int[1];
						endCount[0] = Count;
						if (!(Handler.endDecode(endOut, 0, endCount)))
						{
							DestData = endOut[0];
							Count = endCount[0];
							
							throw new EElPDFDocumentError(720897,
								 "Internal error %s",
								 "ElPDFDocument.DecodeFilterStack.2");
						}
						else
						{
							DestData = endOut[0];
							Count = endCount[0];
							byte[][] srcGrowRef = new byte[1][];
							system.fpc_initialize_array_dynarr(srcGrowRef, 0);
							srcGrowRef[0] = SrcData;
							SBUtils.setLength(srcGrowRef, OldCount + Count);
							SrcData = srcGrowRef[0];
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

				Object[] handlersRef = new Object[1];
				handlersRef[0] = Handlers;
				SBUtils.freeAndNil(handlersRef);
				Handlers = (ArrayList)handlersRef[0];
			}
		}
		finally
		{
			byte[][] destReleaseRef = new byte[1][];
			system.fpc_initialize_array_dynarr(destReleaseRef, 0);
			destReleaseRef[0] = DestData;
			SBUtils.releaseArray(destReleaseRef);
			DestData = destReleaseRef[0];
			byte[][] emptyReleaseRef = new byte[1][];
			system.fpc_initialize_array_dynarr(emptyReleaseRef, 0);
			emptyReleaseRef[0] = Empty;
			SBUtils.releaseArray(emptyReleaseRef);
			Empty = emptyReleaseRef[0];
		}
	}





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
				if (!nestedVars.self.doProgress((int)(((I - Start) * 45) / (nestedVars.self.getDocumentRoot().getCount() - Start))))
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

	// State shared by removeDeletedSignatures and its helper routines
	protected static final class RemoveSignaturesState
	{
		TElPDFDocument owner;
		ArrayList /* of TElPDFObject */ Processed;
		ArrayList /* of TElPDFObject */ Removed;
		boolean Changed;
	}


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

	/* a vector of files attached to this document */
	/* a vector of files removed from this document */

	/**
	 * Writes pending attachment changes into the PDF object tree. Removed attachments are unlinked
	 * first, then new or modified ones are written. Returns true if anything was unlinked or
	 * written. Returns early, leaving later attachments still marked modified, if a name
	 * dictionary must be created and the document has no catalog.
	 */
	protected final boolean refreshAttachedFiles()
	{
		byte[] buf = new byte[0];
		String relationship = "";
		boolean result = false;
		int i = 0, j = 0;
		TElPDFFileAttachment att = null;
		TElPDFObject obj 		= null;
		TElPDFObject objRef 	= null;
		TElPDFObject objReal 	= null;
		TElPDFStream st = null;
		int fileIndex = 0;
		int objNum = 0, genNum = 0;
		int aobjNum = 0, agenNum = 0;
		TElPDFDictionary params 		= null;
		TElPDFDictionary atd 			= null;
		TElPDFDictionary efDict 		= null;
		TElPDFDictionary namesdict 		= null;
		TElPDFDictionary catdict 		= null;
		TElPDFDictionary embfilesdict	= null;
		TElPDFArray names 				= null;
		TElPDFArray limits 				= null;
		TElPDFArray af					= null;
		ArrayList kids					= null;
		boolean atdNew = false;
		boolean paramsNew = false;
		boolean xrefAdded = false;
		int refIndex = 0;
		
		objNum = 0;
		genNum = 0;		
		aobjNum = 0;
		agenNum = 0;		
		
		result = false;
		fileIndex = -1;
		while (fileIndex < (FRemovedAttachedFiles.getCount() - 1))
		{
			fileIndex ++;

			att = (TElPDFFileAttachment)(FRemovedAttachedFiles.getItem(fileIndex));

			if (att.FNamesObj == null)
				continue;

			i = -1;
			// The names array holds (name, value) pairs, so the value is at index 2i+1 and its
			// name at 2i. A names array of 6 entries gives pairs i = 0..2.
			while (i < ((att.FNamesObj.getCount() >>> 1) - 1))
			{
				i ++;
				objRef = att.FNamesObj.getItems(1 + (int)((i << 1)));
				
				if (!(objRef instanceof TElPDFRef))
					objReal = objRef;
				else
				{
					if (((TElPDFRef)objRef).getObj() == null)
						objReal = null;
					else
						objReal = ((TElPDFRef)objRef).getObj().getObj();
				}

				if (att.FAttObj != objReal)
					continue;

				// we've found it, let's remove

				// remove EF
				obj = att.FAttObj.getItemByName("EF");
				if (obj instanceof TElPDFRef)
					((TElPDFArray)att.FAttObj).remove(obj);
					
				// remove stream object from the file's root objects
				refIndex = FPDFFile.getRootObjectIndex(att.FStreamObj);
				if (refIndex >= 0)
				{
					try
					{
						FPDFFile.getRoot().remove(FPDFFile.getRoot().getItems(refIndex));
					}
					catch (Exception E)
					{
						if (SBUtils.defaultExceptionHandler(E))
							throw E;

					}
				}
				
				// remove the name and its reference from the names array
				obj = att.FNamesObj.getItems((int)((i << 1)));
				
				// The name is removed before its value. Both are removed by object, not by index.
				att.FNamesObj.remove(obj);
				att.FNamesObj.remove(objRef);

				// mark the names array for re-rendering
				att.FNamesObj.setRender(true);

				// The array may be nested in direct objects, so the walk climbs to the nearest
				// indirect object and re-registers that object in the cross-reference table.
				obj = ((TElPDFObject)att.FNamesObj).getParent();
				while ((obj != null) && (!(obj instanceof TElPDFIndirect)))
					obj = obj.getParent();

				if (obj instanceof TElPDFIndirect)
					((TElPDFIndirect)obj).xrefAdd();

				// remove attachment object from the file's root objects
				refIndex = FPDFFile.getRootObjectIndex(att.FAttObj);
				if (refIndex >= 0)
				{
					try
					{
						FPDFFile.getRoot().remove(FPDFFile.getRoot().getItems(refIndex));
					}
					catch (Exception E)
					{
						if (SBUtils.defaultExceptionHandler(E))
							throw E;

					}
				}

				result = true;
				// Only the first matching pair is unlinked for each removed attachment.
				break;
			}
		}

		fileIndex = -1;
		while (fileIndex < (FAttachedFiles.getCount() - 1))
		{
			fileIndex ++;

			att = (TElPDFFileAttachment)(FAttachedFiles.getItem(fileIndex));

			// Unmodified attachments that already have a names object are skipped. Attachments
			// with no names object are always written.
			if (!att.FModified && (att.FNamesObj != null))
				continue;

			result = true;
			if (att.FStreamObj != null)
			{
				atdNew = false;
				st = att.FStreamObj;
				
				// These keys describe the old encoding. The stream is refilled with raw bytes and
				// compressed again below, so they would be stale.
				st.getDict().removeItemByName("Filter");
				st.getDict().removeItemByName("DL");
				st.getDict().removeItemByName("DecodeParms");
			}
			else
			{
				atdNew = true;
				st = SBPDFCore.createStream(FPDFFile);
				((TElPDFArray)st.getDict()).setRender(true);
				att.FStreamObj = st;
			}

			{
				byte[][] bufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder, 0);
				bufHolder[0] = buf;
				// The buffer is sized to the whole data stream and read from position 0, whatever
				// the stream's current position.
				SBUtils.setLength(bufHolder, (int)(att.FDataStream.getLength()));
				buf = bufHolder[0];
			}
			((TElStream)att.FDataStream).setPosition(0);
			att.FDataStream.read(buf, 0, ((buf == null) ? 0 : (buf.length)));
			
			st.setCR2(SBUtils.bytesOfString(FPDFFile.getNewLine()));
			st.setStream(buf);

			st.getDict().addName("Subtype", att.FSubType, true);
			
			// fill Params
			obj = st.getDict().getItemByName("Params");
			if (obj instanceof TElPDFRef)
			{
				if (((TElPDFRef)obj).getObj() == null)
					obj = null;
				else
					obj = ((TElPDFRef)obj).getObj().getObj();
			}

			if (!(obj instanceof TElPDFDictionary))
			{
				paramsNew = true;
				params = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)params).setRender(true);
			}
			else
			{
				paramsNew = false;
				params = (TElPDFDictionary)obj;
			}

			params.addInt("Size", att.getSize(), true);
			// Bit 2 of FAssemblyOptions is passed through to the date encoder for both dates.
			params.addString("CreationDate", SBPDFCore.encodePDFDate(att.getCreationDate(),
				(FAssemblyOptions & 2) == 2), 
				TPDFStringEncoding.seBinary, true);
				
			params.addString("ModDate", SBPDFCore.encodePDFDate(att.getModificationDate(),
				(FAssemblyOptions & 2) == 2), 
				TPDFStringEncoding.seBinary, true);

			params.addString("CheckSum", SBUtils.stringOfBytes(att.getMD5Checksum()),
				TPDFStringEncoding.seHexadecimal, true);

			if (params.getParent() instanceof TElPDFIndirect)
				((TElPDFIndirect)params.getParent()).xrefAdd();

			// Only a newly created Params dictionary is attached. An existing one was updated in
			// place.
			if (paramsNew)
				st.getDict().add(SBUtils.bytesOfString("Params"), params);

			SBPDFCore.compressStream(st, false);

			if (atdNew)
			{
				int[] objNumHolder = {objNum};
				int[] genNumHolder = {genNum};
				createIndirectObject(st, objNumHolder, genNumHolder);
				objNum = objNumHolder[0];
				genNum = genNumHolder[0];
			}
			else
			{
				if (st.getParent() instanceof TElPDFIndirect)
				{
					objNum = ((TElPDFIndirect)st.getParent()).getObjNumber();
					genNum = ((TElPDFIndirect)st.getParent()).getGenNumber();
					((TElPDFIndirect)st.getParent()).xrefAdd();
				}
				else
				{
					// -1 marks a stream that is not an indirect object. No EF/F reference is
					// created for it below.
					objNum = -1;
					genNum = -1;
				}
			}

			if (att.FAttObj != null)
			{
				atdNew = false;
				atd = (TElPDFDictionary)(att.FAttObj);
			}
			else
			{
				atdNew = true;
				atd = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)atd).setRender(true);
			}

			if ((((att.FFilename == null) ? 0 : att.FFilename.length()) > 0))
				atd.addString("F", att.FFilename,
					TPDFStringEncoding.seBinary, true);

			if ((((att.FUnicodeFilename == null) ? 0 : att.FUnicodeFilename.length()) > 0))
				atd.addString("UF", SBUtils.stringOfBytes(SBPDFCore.encodeTextString(att.FUnicodeFilename)),
					TPDFStringEncoding.seBinary, true);

			// Relationship values 1..4 map to the standard names. 5 takes a custom name. Anything
			// else gives no relationship, and an existing AFRelationship key is then removed.
			j = att.getAssociatedFileRelationship();
			if (j >= 1)
			{
				j--;
				if (j == 0)
					relationship = "Source";
				else if (j == 1)
					relationship = "Data";
				else if (j == 2)
					relationship = "Alternative";
				else if (j == 3)
					relationship = "Supplement";
				else if (j == 4)
					relationship = att.getAssociatedFileRelationshipName();
				else
					relationship = "";
			}
			else
				relationship = "";
			if ((((relationship == null) ? 0 : relationship.length()) <= 0))
			{
				if (!atdNew)
					atd.removeItemByName("AFRelationship");
			}
			else
			{
				atd.addName("AFRelationship", relationship, true);
			}

			atd.addString("Desc", SBUtils.stringOfBytes(SBPDFCore.encodeTextString(att.FDescription)),
				TPDFStringEncoding.seBinary, true);

			atd.addName("Type", "Filespec", true);

			// fill EF
			obj = atd.getItemByName("EF");
			if (obj instanceof TElPDFRef)
			{
				if (((TElPDFRef)obj).getObj() == null)
					obj = null;
				else
					obj = ((TElPDFRef)obj).getObj().getObj();
			}

			if (!(obj instanceof TElPDFDictionary))
			{
				// paramsNew is reused here to mean the EF dictionary is new.
				paramsNew = true;
				efDict = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)efDict).setRender(true);
			}
			else
			{
				paramsNew = false;
				efDict = (TElPDFDictionary)(obj);
			}
			
			// now fill the EF dictionary
			if ((objNum >= 0) && (genNum >= 0) && (efDict.getItemByName("F") == null))
				SBPDFCore.addReferenceToDictionary(efDict, "F", createReference(objNum, genNum));
				
			if (paramsNew)
				atd.add(SBUtils.bytesOfString("EF"), efDict);				

			if (atdNew)
			{
				int[] objNumHolder = {aobjNum};
				int[] genNumHolder = {agenNum};
				createIndirectObject(atd, objNumHolder, genNumHolder);
				aobjNum = objNumHolder[0];
				agenNum = genNumHolder[0];
			}
			else
			{
				if (!(atd.getParent() instanceof TElPDFIndirect))
				{
					aobjNum = -1;
					agenNum = -1;
				}
				else
				{
					aobjNum = ((TElPDFIndirect)atd.getParent()).getObjNumber();
					agenNum = ((TElPDFIndirect)atd.getParent()).getGenNumber();
					((TElPDFIndirect)atd.getParent()).xrefAdd();
				}
			}

			if (att.getAssociatedFilePDFObject() != null)
			{
				obj = att.getAssociatedFilePDFObject().getItemByName("AF");
				if (obj instanceof TElPDFRef)
				{
					if (((TElPDFRef)obj).getObj() == null)
						obj = null;
					else
						obj = ((TElPDFRef)obj).getObj().getObj();
				}

				if (!(obj instanceof TElPDFArray))
				{
					af = new TElPDFArray(FPDFFile);
					af.setRender(true);
					att.getAssociatedFilePDFObject().add("AF", af);
				}
				else
					af = (TElPDFArray)(obj);

				if ((aobjNum >= 0) && (agenNum >= 0))
					af.add(createReference(aobjNum, agenNum));

				if (att.getAssociatedFilePDFObject().getParent() instanceof TElPDFIndirect)
					((TElPDFIndirect)att.getAssociatedFilePDFObject().getParent()).xrefAdd();

			}

			// register the attachment in the document's EmbeddedFiles name tree
			namesdict = getDocumentNameDictionary();
			// If the catalog has no Names entry, a new indirect name dictionary is created and
			// referenced from it.
			if (namesdict == null)
			{
				catdict = getDocumentCatalog();
				if (catdict == null)
					return result;

				// no root namedictionary yet - time to create one!
				namesdict = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)namesdict).setRender(true);

				int[] objNumHolder = {objNum};
				int[] genNumHolder = {genNum};
				createIndirectObject(namesdict, objNumHolder, genNumHolder);
				objNum = objNumHolder[0];
				genNum = genNumHolder[0];
				catdict.add(SBUtils.bytesOfString("Names"), createReference(objNum, genNum));

				if (catdict.getParent() instanceof TElPDFIndirect)
					((TElPDFIndirect)catdict.getParent()).xrefAdd();

			}

			if (att.FNamesObj == null)
				att.FNamesObj = namesdict;
				
			// obtain the EmbeddedFiles dictionary
			embfilesdict = null;
			xrefAdded = false;
			obj = namesdict.getItemByName("EmbeddedFiles");
			if (obj != null)
			{
				if ((obj instanceof TElPDFRef) && (((TElPDFRef)obj).getObj() != null))
				{
					obj = ((TElPDFRef)obj).getObj().getObj();
					if (obj instanceof TElPDFDictionary)
						embfilesdict = (TElPDFDictionary)(obj);
						
				}
				else
				{
					if (obj instanceof TElPDFDictionary)
						embfilesdict = (TElPDFDictionary)(obj);
						
				}
			}
			else
			{
				embfilesdict = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)embfilesdict).setRender(true);
				
				int[] objNumHolder = {objNum};
				int[] genNumHolder = {genNum};
				createIndirectObject(embfilesdict, objNumHolder, genNumHolder);
				objNum = objNumHolder[0];
				genNum = genNumHolder[0];
				
				SBPDFCore.addReferenceToDictionary(namesdict, "EmbeddedFiles", createReference(objNum, genNum));
				((TElPDFArray)namesdict).setRender(true);
				if (namesdict.getParent() instanceof TElPDFIndirect)
					((TElPDFIndirect)namesdict.getParent()).xrefAdd();

				// The new EmbeddedFiles dictionary was registered by createIndirectObject, so the
				// xrefAdd further down is skipped for it.
				xrefAdded = true;
			}

			if (embfilesdict != null)
			{
				// Candidates are searched from the end. The first choice is a leaf (no Kids) that
				// already has a Names array, then any leaf, then the first node. The expanded list
				// is always freed.
				kids = expandKids(embfilesdict);
				try
				{
					embfilesdict = null;
					i = kids.getCount() - 1;
					if (i >= 0)
					{
						i++;
						do
						{
							i--;
							if ((((TElPDFDictionary)(kids.getItem(i))).getItemByName("Kids") == null) && 
								(SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)(kids.getItem(i)), 
								"Names", false) != null))
							{
								embfilesdict = (TElPDFDictionary)(kids.getItem(i));
								break;
							}

						}
						while (!(i <= 0));
					}
					if (embfilesdict == null)
					{
						i = kids.getCount() - 1;
						if (i >= 0)
						{
							i++;
							do
							{
								i--;
								if ((((TElPDFDictionary)(kids.getItem(i))).getItemByName("Kids") == null))
								{
									embfilesdict = (TElPDFDictionary)(kids.getItem(i));
									break;
								}

							}
							while (!(i <= 0));
						}
						if ((embfilesdict == null) && (kids.getCount() > 0))
							embfilesdict = (TElPDFDictionary)(kids.getItem(0));

					}

				}
				finally
				{
					Object tempObj [] = {kids};
					SBUtils.freeAndNil(tempObj);
					kids = (ArrayList)(tempObj[0]);
				}
			}

			if (embfilesdict != null)
			{
				names = SBPDFCore.getArrayObjectFromDictionary(embfilesdict, "Names", false);
				if (names == null)
				{
					names = new TElPDFArray(FPDFFile);
					names.setRender(true);
					embfilesdict.setItemByName("Names", names);
				}

				// A names entry is added only when the attachment had no filespec object yet.
				// Existing attachments are already in the tree.
				if (att.FAttObj == null)
				{
					if (((att.getObjectName() == null) ? 0 : att.getObjectName().length()) == 0)
					{
						// build a name from the greatest name of the preceding attachments and a random number
						relationship = SBStrUtils.EmptyString;
						// The name is the greatest name among the preceding attachments with the
						// random number appended. For example, "b7" followed by 3 gives "b73". For
						// the first attachment the name is the number alone.
						i = fileIndex - 1;
						j = 0;
						if (i >= j)
						{
							j--;
							do
							{
								j ++;
								if (SBUtils.compareStr(relationship, ((TElPDFFileAttachment)(FAttachedFiles.getItem(j))).getObjectName()) < 0)
									relationship = ((TElPDFFileAttachment)(FAttachedFiles.getItem(j))).getObjectName();
							}
							while (!(i <= j));
						}

						String[] nameHolder = new String[1];
						system.fpc_initialize_array_unicodestring(nameHolder, 0);
						nameHolder[0] = "";
						system.fpc_unicodestr_concat(nameHolder, relationship,
							SBStrUtils.intToStr(SBRandom.sbRndGenerate(10) & 0xffffffffL));
						att.setObjectName(nameHolder[0]);
					}
	
					SBPDFCore.addStringObjectToArray(names, SBPDFCore.encodeTextStringUnicode(att.FObjectName),
						TPDFStringEncoding.seBinary);

					if ((aobjNum >= 0) && (agenNum >= 0))
						names.add(createReference(aobjNum, agenNum));

					limits = SBPDFCore.getArrayObjectFromDictionary(embfilesdict, "Limits", false);
					// Limits are widened only when they hold exactly two strings. They are
					// compared against the encoded name, the same form stored in Names.
					if ((limits != null) && (limits.getCount() == 2)) 
						if  ((limits.getItems(0) instanceof TElPDFString) &&
							 (limits.getItems(1) instanceof TElPDFString))
						{
							// set limits
							relationship = SBUtils.stringOfBytes(SBPDFCore.encodeTextStringUnicode(att.FObjectName));
							if (SBUtils.compareStr(((TElPDFString)(limits.getItems(0))).getStr(), relationship) > 0)
								((TElPDFString)(limits.getItems(0))).setStr(relationship);

							if (SBUtils.compareStr(relationship, ((TElPDFString)(limits.getItems(1))).getStr()) > 0)
								((TElPDFString)(limits.getItems(1))).setStr(relationship);

						}

					// Setting FAttObj marks the attachment as registered, so a later pass does not
					// add a second names entry.
					att.FAttObj = atd;
				}

				// register the changed EmbeddedFiles dictionary unless it has just been created
				if (!xrefAdded)
				{
					if (embfilesdict.getParent() instanceof TElPDFIndirect)
						((TElPDFIndirect)embfilesdict.getParent()).xrefAdd();

				}

			}
			// Cleared even when no EmbeddedFiles dictionary could be found.
			att.FModified = false;
		}

		return result;
	}


	/**
	 * Prepares only the first signature entry whose FCalculated is false, then stops. It builds or
	 * updates the AcroForm, the field, the lock, the widget and the page Annots, plus the
	 * signature value dictionary. Earlier calculated entries are left untouched, and if every
	 * entry is calculated only the AcroForm setup runs.
	 */
	protected final void preCalculateSignatures(boolean IncrementalUpdate) {
		// frame shared with the nested helper routines
		PreCalculateSignaturesVars Nested = new PreCalculateSignaturesVars();
		Nested.$hiddenEncodingDiff = new int[0];
		String SigName = "";
		TElPDFObject[] Annots = new TElPDFObject[0];
		Nested.$hiddenAcroForm = null;
		Nested.$hiddenPage = null;
		Nested.$hiddenWidgetWidth = 0;
		Nested.$hiddenWidgetHeight = 0;
		Nested.$hiddenEncodingCount = 0;
		Nested.$hiddenFirstChar = 0;
		TElPDFDocument Doc = null;
		int K = 0;
		int i = 0;
		int j = 0;
		TElPDFSignature Sig = null;
		TElPDFObject Root = null;
		TElPDFObject Obj = null;
		TElPDFObject Fields = null;
		TElPDFObject AnnotsObj = null;
		TElPDFObject Annot = null;
		TElPDFObject NewObj = null;
		TElPDFObject KidObj = null;
		TElPDFDictionary Field = null;
		TElPDFDictionary SigWidget = null;
		TElPDFDictionary V = null;
		TElPDFArray Between = null;
		int ObjNum = 0;
		int GenNum = 0;
		int[] ObjNumRef = null;
		int[] GenNumRef = null;
		int SX1 = 0;
		int SY1 = 0;
		int SX2 = 0;
		int SY2 = 0;
		TElPDFObject Lock = null;
		TElPDFDictionary Perms = null;
		TElPDFObject CurrPage = null;
		TElPDFRef AnnotRef = null;
		ArrayList UsedAnnots = null;
		int UsedIdx = 0;
		int[][] EncodingDiffRef = null;

		Doc = this;
		Nested.$self = this;

		// The helper routines read these through Nested. The encoding table holds 128 entries
		// starting at character 32, and it is released in the outer finally block.
		Nested.FirstChar = 32;

		EncodingDiffRef = new int[][]{Nested.EncodingDiff};
		SBUtils.setLength(EncodingDiffRef, 128, false);
		Nested.EncodingDiff = EncodingDiffRef[0];
		ObjNum = 0;
		GenNum = 0;

		try
		{
			// Objects written from here on use CRLF line endings.
			Doc.FPDFFile.setNewLine("\r\n");

			// K stops at the first entry of type 1 or 2. If there is none, K equals the count and
			// the next loop does nothing.
			K = 0;
			while ((Doc.FSignatureEntries.getCount() > K) && (((TElPDFSignature) (Doc.FSignatureEntries.getItem(K))).getSignatureType() != 2) && (((TElPDFSignature) (Doc.FSignatureEntries.getItem(K))).getSignatureType() != 1))
				K = K + 1;

			// Type 2 is treated as the MDP signature. An uncalculated type 2 entry after position
			// K is rejected, so a new one is accepted only as the first type 1 or 2 entry.
			for (i = (K+1); i <= (Doc.FSignatureEntries.getCount() - 1); i++)
				if (((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).getSignatureType() == 2)
					if (!((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FCalculated)
						throw new EElPDFError(721181, "There is only one MDP signature allowed (it should be a first signature over a document)");

			// Root must be a reference that resolves to a dictionary. Anything else, including a
			// dangling reference, stops the whole preparation.
			Root = Doc.FPDFFile.getTrailer().getItemByName("Root");
			if ((Root == null) || !((Root instanceof TElPDFRef)) || (((TElPDFRef) Root).getObj() == null) || !((((TElPDFRef) Root).getObj().getObj() instanceof TElPDFDictionary)))
				throw new EElPDFDocumentError(720970, "Invalid ROOT entry");

			((TElPDFRef) Root).getObj().xrefAdd();
			// From here on, every modified object that lives in an indirect wrapper gets xrefAdd
			// on that wrapper. That is the pattern the rest of this method follows.
			Root = (TElPDFObject) (((TElPDFRef) Root).getObj().getObj());

			((TElPDFDictionary) Root).setRender(true);

			Nested.AcroForm = ((TElPDFDictionary) Root).getItemByName("AcroForm");
			// A missing AcroForm, or a reference to a missing object, is replaced by a new
			// indirect dictionary. The dangling key is removed first so Root does not end up
			// holding two AcroForm entries.
			if ((Nested.AcroForm == null) || (((Nested.AcroForm instanceof TElPDFRef)) && (((TElPDFRef) Nested.AcroForm).getObj() == null)))
			{
				if (((Nested.AcroForm instanceof TElPDFRef)) && (((TElPDFRef) Nested.AcroForm).getObj() == null))
					((TElPDFDictionary) Root).removeItemByName("AcroForm");

				Nested.AcroForm = new TElPDFDictionary(Doc.FPDFFile);
				ObjNumRef = new int[]{ObjNum};
				GenNumRef = new int[]{GenNum};
				Doc.createIndirectObject(Nested.AcroForm, ObjNumRef, GenNumRef);
				ObjNum = ObjNumRef[0];
				GenNum = GenNumRef[0];
				((TElPDFDictionary) Root).add(SBUtils.bytesOfString("AcroForm"), Doc.createReference((int) ObjNum, (int) GenNum));
				((TElPDFDictionary) Root).setRender(true);
			}
			else
				if ((Nested.AcroForm instanceof TElPDFRef)
				)
				{

					if (!((((TElPDFRef) Nested.AcroForm).getObj().getObj() instanceof TElPDFDictionary)))
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

					((TElPDFRef) Nested.AcroForm).getObj().xrefAdd();
					Nested.AcroForm = (TElPDFObject) (((TElPDFRef) Nested.AcroForm).getObj().getObj());
				}
				else
					if (!((Nested.AcroForm instanceof TElPDFDictionary)
					))
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

			((TElPDFDictionary) Nested.AcroForm).setRender(true);

			// A default appearance is added only when DA is not already a string, so an existing
			// one is kept.
			if (!(((((TElPDFDictionary) Nested.AcroForm).getItemByName("DA")) instanceof TElPDFString)
			))
				SBPDFCore.addStringObjectToDictionary(((TElPDFDictionary) Nested.AcroForm), "DA", SBUtils.bytesOfString("/Helv 0 Tf 0 g "), TPDFStringEncoding.seBinary);

			Fields = ((TElPDFDictionary) Nested.AcroForm).getItemByName("Fields");
			if (Fields != null)
			{

				if ((Fields instanceof TElPDFRef)
				)
				{
					// Fields must resolve to an array. A missing Fields entry gets a new indirect
					// empty array.
					if ((((TElPDFRef) Fields).getObj() == null) || !((((TElPDFRef) Fields).getObj().getObj() instanceof TElPDFArray)))
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

					((TElPDFRef) Fields).getObj().xrefAdd();
					Fields = (TElPDFObject) (((TElPDFRef) Fields).getObj().getObj());
				}
				else
					if (((Fields instanceof TElPDFArray)
					))
					{

						((TElPDFArray) Fields).setRender(true);
					}
					else
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

			}
			else
			{
				Fields = new TElPDFArray(Doc.FPDFFile);
				ObjNumRef = new int[]{ObjNum};
				GenNumRef = new int[]{GenNum};
				Doc.createIndirectObject(Fields, ObjNumRef, GenNumRef);
				ObjNum = ObjNumRef[0];
				GenNum = GenNumRef[0];
				((TElPDFDictionary) Nested.AcroForm).add(SBUtils.bytesOfString("Fields"), Doc.createReference((int) ObjNum, (int) GenNum));
			}

			((TElPDFArray) Fields).setBetween(SBUtils.bytesOfString(" "));
			((TElPDFArray) Fields).setRender(true);

			// SigFlags must be a numeric object. Whatever it held before is overwritten with 3,
			// which sets both signature flags defined by PDF.
			Obj = ((TElPDFDictionary) Nested.AcroForm).getItemByName("SigFlags");
			if (Obj != null)
			{

				if (!((Obj instanceof TElPDFReal)
				))
					throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");
				else
					((TElPDFReal) Obj).setIntValue(3L);
			}
			else
			{
				Obj = new TElPDFReal(Doc.FPDFFile);
				((TElPDFReal) Obj).setIntValue(3L);
				((TElPDFDictionary) Nested.AcroForm).add(SBUtils.bytesOfString("SigFlags"), Obj);
			}

			if ((Doc.getAssemblyOptions() & 1) == 1)
				setupAcrobatWorkaroundForSignature(Nested, ((TElPDFDictionary) Nested.AcroForm));

			for (i = 0; i <= (Doc.FSignatureEntries.getCount() - 1); i++)
			{
				if (!((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FCalculated)
				{

					// An entry that already carries a field object reuses it. AnnotRef stays null,
					// so the later Annots step does not append a new reference to the page.
					if (((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FObject != null)
					{

						Field = (TElPDFDictionary) (((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FObject);
						AnnotRef = null;
					}
					else
					{
						Field = new TElPDFDictionary(Doc.FPDFFile);
						Field.setRender(true);
						ObjNumRef = new int[]{ObjNum};
						GenNumRef = new int[]{GenNum};
						Doc.createIndirectObject(Field, ObjNumRef, GenNumRef);
						ObjNum = ObjNumRef[0];
						GenNum = GenNumRef[0];
						((TElPDFArray) Fields).add(Doc.createReference((int) ObjNum, (int) GenNum));
						// Grows the local Annots array by one for each new field created in this
						// call.
						j = Annots != null ? Annots.length : 0;
						Annots = (TElPDFObject[]) system.fpc_setlength_dynarr_generic(Annots, new TElPDFObject[j + 1], false, true);
						AnnotRef = Doc.createReference((int) ObjNum, (int) GenNum);
						Annots[j] = (TElPDFObject) AnnotRef;
						((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FObject = (TElPDFObject) Field;
					}

					Field.setRender(true);

					Sig = (TElPDFSignature) (Doc.FSignatureEntries.getItem(i));
					// An empty field skips the handler checks here and the V dictionary below.
					// Only the field, lock and widget are written.
					if (!Sig.FEmptyField)
					{
						if (Sig.getHandler() == null)
							throw new EElPDFDocumentError(721157, "Security handler is not assigned");

						if (!Sig.getHandler().isSignatureHandler())
							throw new EElPDFDocumentError(721162, "Security handler not intended for signing");

						Sig.getHandler().preInitializeSigning(Doc.FPDFFile);
					}

					if (!Sig.FPreserveFieldInfo)
					{
						((TElPDFArray) Field).clear();

						SBPDFCore.addNameObjectToDictionary(Field, "FT", "Sig");

						if ((Sig.FSignatureName != null) && (Sig.FSignatureName.length() != 0))
							SigName = Sig.FSignatureName;
						else
							SigName = generateSignatureName(Nested);

						Sig.FSignatureName = SigName;

						// Only the first empty lock-field name is filled in with this signature's
						// name.
						for (j = 0; j <= (Sig.getLockFields().getCount() - 1); j++)
						{
							String LockField = Sig.getLockFields().getString(j);
							if ((LockField == null) || (LockField.length() == 0))
							{
								Sig.getLockFields().setString(j, SigName);
								break;
							}
						}

						SBPDFCore.addStringObjectToDictionary(Field, "T", SBPDFCore.encodeTextString(SigName), TPDFStringEncoding.seBinary);
					}
					else
						if (((((TElPDFObject) Field).getParent()) instanceof TElPDFIndirect
						))
							((TElPDFIndirect) (((TElPDFObject) Field).getParent())).xrefAdd();

					Lock = null;
					// For an explicit element signature the lock uses action 1 with P set to 1.
					// Otherwise LockAction 255 falls back to action 2 over this signature's own
					// field.
					if (Sig.getSignatureType() == 2)
					{
						Lock = new TElPDFDictionary(Doc.FPDFFile);
						if (!Sig.FExplicitElementSignature)
						{
							if (Sig.getLockAction() != (short)255)
							{
								SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), Sig.getLockAction());
								SBPDF.addFieldMDPFieldsToDictionary(Doc, ((TElPDFDictionary) Lock), Sig.getLockFields());
							}
							else
							{
								SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), (short) 2);
								SBPDF.addFieldMDPFieldsToDictionary(Doc, ((TElPDFDictionary) Lock), Sig.FSignatureName);
							}
						}
						else
						{
							SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), (short) 1);
							SBPDFCore.addIntObjectToDictionary(((TElPDFDictionary) Lock), "P", (int)1);
						}
					}
					else
					{
						if ((Sig.getSignatureType() == 1) && (Sig.getLockAction() != (short)255))
						{
							Lock = new TElPDFDictionary(Doc.FPDFFile);

							SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), Sig.getLockAction());

							SBPDF.addFieldMDPFieldsToDictionary(Doc, ((TElPDFDictionary) Lock), Sig.getLockFields());

							SBPDFCore.addIntObjectToDictionary(((TElPDFDictionary) Lock), "P", signatureAllowedChangesToInt(Nested, Sig.getLockAllowedChanges()));
						}
					}

					// The lock becomes a new indirect object. Any previous Lock key is removed
					// first, so the field holds one reference only.
					if (Lock != null)
					{
						SBPDFCore.addNameObjectToDictionary(((TElPDFDictionary) Lock), "Type", "SigFieldLock");
						((TElPDFDictionary) Lock).setRender(true);
						ObjNumRef = new int[]{ObjNum};
						GenNumRef = new int[]{GenNum};
						Doc.createIndirectObject(Lock, ObjNumRef, GenNumRef);
						ObjNum = ObjNumRef[0];
						GenNum = GenNumRef[0];

						Obj = ((TElPDFDictionary) Field).getItemByName("Lock");

						if (Obj != null)
							((TElPDFArray) Field).remove(Obj);

						SBPDFCore.addReferenceToDictionary(((TElPDFDictionary) Field), "Lock", Doc.createReference((int) ObjNum, (int) GenNum));
					}

					// Clamps the page index to the range 0 to count minus 1. With zero pages it
					// becomes -1, so Page is null and the widget block is skipped.
					if (Sig.getPage() < 0)
						Sig.setPage(0);

					if (Sig.getPage() >= Doc.getPageInfoCount())
						Sig.setPage(Doc.getPageInfoCount() - 1);

					if ((Sig.getPage() < 0) || (Sig.getPage() >= Doc.getPageInfoCount()))
						Nested.Page = null;
					else
					{
						Nested.Page = Doc.getPageInfo(Sig.getPage()).FPageObj;
						// The page's indirect wrapper is needed because the widget's P entry
						// refers to the page by object and generation number.
						Nested.Page = Nested.Page.getParent();
						if (!((Nested.Page instanceof TElPDFIndirect)
						))
							Nested.Page = null;
					}

					if (!Sig.getWidgetProps().showOnMoreThanOnePage() || (Sig.getSignatureType() == 2))
						excludeDuplicateAnnotsReferences(Nested, Nested.Page);

					if ((Nested.Page != null) && (!Sig.FPreserveFieldInfo || Sig.getWidgetProps().FIgnoreExistingAppearance))
					{
						SigWidget = Field;

						// A preserved field that is not itself an annotation uses its first Kid
						// with Type Annot as the widget.
						if (Sig.FPreserveFieldInfo && (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(SigWidget, "Type", "", false), "Annot") != 0))
						{
							Obj = SBPDFCore.getArrayObjectFromDictionary(SigWidget, "Kids", false);
							if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null))
								Obj = (TElPDFObject) (((TElPDFRef) Obj).getObj().getObj());

							if ((Obj instanceof TElPDFArray)
							)
							{
								for (j = 0; j <= (int) (((TElPDFArray) Obj).getCount() - 1); j++)
								{
									KidObj = ((TElPDFArray) Obj).getItems(j);
									if ((KidObj instanceof TElPDFRef) && (((TElPDFRef) KidObj).getObj() != null))
										KidObj = (TElPDFObject) (((TElPDFRef) KidObj).getObj().getObj());

									if (KidObj instanceof TElPDFDictionary
									)
										if ((system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary) KidObj), "Type", "", false), "Annot") == 0))
										{
											SigWidget = (TElPDFDictionary) KidObj;
											if ((KidObj.getParent() instanceof TElPDFIndirect))
												((TElPDFIndirect) KidObj.getParent()).xrefAdd();
											break;
										}

								}
							}
						}

						SBPDFCore.addNameObjectToDictionary(SigWidget, "Type", "Annot", true);

						SBPDFCore.addNameObjectToDictionary(SigWidget, "Subtype", "Widget", true);

						// F is always set for the first entry or a rebuilt field when entry 0 is
						// not MDP. After an MDP first entry with Adobe8Compatibility on, a visible
						// signature is rejected and an invisible one gets 128.
						if (!((i > 0) && (((TElPDFSignature) (Doc.FSignatureEntries.getItem(0))).FSignatureType == 2)))
						{
							if ((i == 0) || !Sig.FPreserveFieldInfo)
								SBPDFCore.addIntObjectToDictionary(SigWidget, "F", encodeWidgetProps(Nested, Sig.getWidgetProps()), true);
						}
						else
							if (!Sig.FPreserveFieldInfo)
								if (!Doc.FAdobe8Compatibility)
									SBPDFCore.addIntObjectToDictionary(SigWidget, "F", encodeWidgetProps(Nested, Sig.getWidgetProps()), true);
								else
								{
									if (!Sig.getInvisible())
										throw new EElPDFSignatureError(721182, "Current signature settings will make existent MDP signature invalid in Adobe Acrobat 8 and lower. Please either disable compatibility mode (Adobe8Compatibility property) or make signature invisible.");
									else
										SBPDFCore.addIntObjectToDictionary(SigWidget, "F", (int)128, true);
								}

						Obj = (TElPDFObject) Doc.createReference(((TElPDFIndirect) Nested.Page).getObjNumber(), ((TElPDFIndirect) Nested.Page).getGenNumber());
						SBPDFCore.addReferenceToDictionary(SigWidget, "P", ((TElPDFRef) Obj), true);

						SX1 = 0;
						SY1 = 0;
						SX2 = 0;
						SY2 = 0;

						if (!Sig.getInvisible())
						{
							if (!Sig.getWidgetProps().getAutoSize())
							{
								Nested.WidgetWidth = Sig.getWidgetProps().getWidth();
								Nested.WidgetHeight = Sig.getWidgetProps().getHeight();
							}
							else
							{
								if (!Sig.getWidgetProps().getAutoFontSize())
								{
									// For example, section title 10, title 12 and section text 8
									// give 20 + 24 + 48 + 8 = 100. Each size is rounded up first,
									// and the widget is square.
									Nested.WidgetHeight = (int)(Math.ceil((double)(Sig.getWidgetProps().getSectionTitleFontSize())) * 2 + Math.ceil((double)(Sig.getWidgetProps().getTitleFontSize())) * 2 + Math.ceil((double)(Sig.getWidgetProps().getSectionTextFontSize())) * 6) + 8;
									Nested.WidgetWidth = Nested.WidgetHeight;
								}
								else
								{
									Nested.WidgetWidth = 70;
									Nested.WidgetHeight = 70;
								}
							}

							// Rotations of 90 or 270 give 90 here, so width and height are swapped
							// before positioning.
							if ((Sig.getWidgetProps().getRotate() % 180) == 90)
							{
								j = Nested.WidgetWidth;
								Nested.WidgetWidth = Nested.WidgetHeight;
								Nested.WidgetHeight = j;
							}

							if (!Sig.getWidgetProps().getAutoPos())
							{
								SX1 = Sig.getWidgetProps().getOffsetX();
								SY1 = Sig.getWidgetProps().getOffsetY();
								SX2 = Sig.getWidgetProps().getOffsetX() + Nested.WidgetWidth;
								SY2 = Sig.getWidgetProps().getOffsetY() + Nested.WidgetHeight;
							}
							else
								if (!Doc.getPageInfo(Sig.getPage()).cropBoxEmpty()
								)
								{
									// Auto position puts the widget at the upper right, 55 in from
									// the right edge and 45 down from the top, with no value below
									// 0. For example, crop URX 612 and URY 792 with a 100x70
									// widget give 457,677 to 557,747.
									SX1 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURX()) - Nested.WidgetWidth - 55);
									SY1 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURY()) - Nested.WidgetHeight - 45);
									SX2 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURX()) - 55);
									SY2 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURY()) - 45);
								}
								else
								{
									SX1 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getWidth() - Nested.WidgetWidth - 55);
									SY1 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getHeight() - Nested.WidgetHeight - 45);
									SX2 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getWidth() - 55);
									SY2 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getHeight() - 45);
								}

							createSignatureWidgetAppearance(Nested, Sig, SigWidget);

							if (!Sig.FPreserveFieldInfo)
								SBPDFCore.addStringObjectToDictionary(SigWidget, "DA", SBUtils.bytesOfString("/Helv 0 Tf 0 g "), TPDFStringEncoding.seBinary);

							if (SigWidget.getItemByName("MK") == null)
							{
								Obj = new TElPDFDictionary(Doc.FPDFFile);
								((TElPDFDictionary) Obj).setRender(true);
								SigWidget.add(SBUtils.bytesOfString("MK"), Obj);
							}

						}
						else
							createInvisibleSignatureWidgetAppearance(Nested, SigWidget);

						// The page Annots array is touched only for visible widgets, or when
						// option bit 2 is set.
						if (!Sig.getInvisible() || ((Sig.getOptions() & 2) == 2))
						{
							if ((AnnotRef == null) || (Nested.Page == null))
							{
								if (Nested.Page != null)
								{
									AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).getItemByName("Annots");
									if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
									{
										// An indirect Annots array is replaced by a direct copy in
										// the page dictionary, so the change is written with the
										// page. A non-array target is replaced by an empty array.
										AnnotsObj = (TElPDFObject) (((TElPDFRef) AnnotsObj).getObj().getObj());
										if (!((AnnotsObj instanceof TElPDFArray)
										))
											NewObj = new TElPDFArray(Doc.FPDFFile);
										else
											NewObj = (TElPDFObject) (((TElPDFArray) AnnotsObj).createCopy());
										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).removeItemByName("Annots");
										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).add(SBUtils.bytesOfString("Annots"), NewObj);
										((TElPDFArray) NewObj).setBetween(SBUtils.bytesOfString(" "));
									}
								}
							}
							else
							{
								AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).getItemByName("Annots");
								if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() == null))
								{
									((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).removeItemByName("Annots");
									AnnotsObj = null;
								}
								if (AnnotsObj != null)
								{
									if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
									{
										AnnotsObj = (TElPDFObject) (((TElPDFRef) AnnotsObj).getObj().getObj());
										if (!((AnnotsObj instanceof TElPDFArray)
										))
											NewObj = new TElPDFArray(Doc.FPDFFile);
										else
											NewObj = (TElPDFObject) (((TElPDFArray) AnnotsObj).createCopy());

										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).removeItemByName("Annots");
										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).add(SBUtils.bytesOfString("Annots"), NewObj);
										AnnotsObj = NewObj;
									}
									if ((AnnotsObj instanceof TElPDFArray)
									)
									{
										((TElPDFArray) AnnotsObj).add(AnnotRef);
										((TElPDFArray) AnnotsObj).setRender(true);
										if ((((TElPDFArray) (AnnotsObj)).getParent() != null) && ((((TElPDFArray) (AnnotsObj)).getParent()) instanceof TElPDFIndirect)
										)
											((TElPDFIndirect) (((TElPDFArray) (AnnotsObj)).getParent())).xrefAdd();
									}
								}
								else
								{
									AnnotsObj = new TElPDFArray(Doc.FPDFFile);
									((TElPDFArray) AnnotsObj).add(AnnotRef);

									((TElPDFArray) AnnotsObj).setRender(true);
									((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).add(SBUtils.bytesOfString("Annots"), AnnotsObj);
								}

								if (AnnotsObj instanceof TElPDFArray)
								{
									Between = (TElPDFArray) AnnotsObj;
									((TElPDFArray) Between).setBetween(SBUtils.bytesOfString(" "));
								}
							}

						}

						// Rect is rewritten unless a preserved field also uses auto position, in
						// which case its existing Rect stays.
						if (!Sig.FPreserveFieldInfo || !Sig.getWidgetProps().getAutoPos())
						{
							if (SigWidget.getItemByName("Rect") != null)
								SigWidget.removeItemByName("Rect");

							SBPDFCore.addRectangleObjectToDictionary(SigWidget, "Rect", (int)SX1, (int)SY1, (int)SX2, (int)SY2);
						}

						((TElPDFIndirect) Nested.Page).xrefAdd();
					}

					// UsedAnnots records the Annots arrays that already hold AnnotRef. A shared
					// array therefore receives the reference only once, however many pages use it.
					if (Sig.getWidgetProps().showOnMoreThanOnePage())
					{
						UsedAnnots = new ArrayList();
						try
						{

							AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).getItemByName("Annots");
							if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
								UsedAnnots.add(((TElPDFRef) AnnotsObj).getObj().getObj());


							for (j = 0; j <= (Doc.getPageInfoCount() - 1); j++)
								if (Sig.getWidgetProps().tElPDFSignatureWidgetProps$PagesToPlaceOn$public$getter$744(j))
								{
									CurrPage = Doc.getPageInfo(j).FPageObj;
									CurrPage = CurrPage.getParent();
									if ((Nested.Page != CurrPage) && ((CurrPage instanceof TElPDFIndirect)
									))
									{

										if (AnnotRef != null)
										{
											AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).getItemByName("Annots");
											if (AnnotsObj != null)
											{

												if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
												{
													AnnotsObj = (TElPDFObject) (((TElPDFRef) AnnotsObj).getObj().getObj());
													if (!((AnnotsObj instanceof TElPDFArray)
													))
														NewObj = new TElPDFArray(Doc.FPDFFile);
													else
														NewObj = (TElPDFObject) (((TElPDFArray) AnnotsObj).createCopy());
													((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).removeItemByName("Annots");
													((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).add(SBUtils.bytesOfString("Annots"), NewObj);
													AnnotsObj = NewObj;
												}

												// The lookup uses ArrayList.indexOf, which compares
												// with equals.
												UsedIdx = ((java.util.ArrayList) UsedAnnots).indexOf(AnnotsObj);
												if ((AnnotsObj instanceof TElPDFArray) && (UsedIdx < 0))
												{
													((TElPDFArray) AnnotsObj).add(AnnotRef);
													((TElPDFArray) AnnotsObj).setRender(true);
													if ((((TElPDFArray) (AnnotsObj)).getParent() != null) && ((((TElPDFArray) (AnnotsObj)).getParent()) instanceof TElPDFIndirect)
													)
														((TElPDFIndirect) (((TElPDFArray) (AnnotsObj)).getParent())).xrefAdd();
													UsedAnnots.add(AnnotsObj);
												}
												if ((AnnotsObj instanceof TElPDFArray) && (UsedIdx >= 0))
												{
												}
											}
											else
											{
												AnnotsObj = new TElPDFArray(Doc.FPDFFile);
												((TElPDFArray) AnnotsObj).add(AnnotRef);
												((TElPDFArray) AnnotsObj).setRender(true);
												((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).add(SBUtils.bytesOfString("Annots"), AnnotsObj);
											}

											if (AnnotsObj instanceof TElPDFArray
											)
											{
												Between = (TElPDFArray) AnnotsObj;
												((TElPDFArray) Between).setBetween(SBUtils.bytesOfString(" "));
											}

										}

										((TElPDFIndirect) CurrPage).xrefAdd();
									}
								}

						}
						finally
						{
							Object[] UsedAnnotsRef = new Object[]{UsedAnnots};
							SBUtils.freeAndNil(UsedAnnotsRef);
							UsedAnnots = (ArrayList) UsedAnnotsRef[0];
						}
					}

					// V takes the last ObjNum and GenNum. Perms and DocMDP below reuse them, so no
					// other indirect object may be created between these steps.
					if (!Sig.FEmptyField)
					{
						V = new TElPDFDictionary(Doc.FPDFFile);

						V.setRender(true);

						setupSignatureInfo(Nested, Sig, V);

						ObjNumRef = new int[]{ObjNum};
						GenNumRef = new int[]{GenNum};
						Doc.createIndirectObject(V, ObjNumRef, GenNumRef);
						ObjNum = ObjNumRef[0];
						GenNum = GenNumRef[0];
						((TElPDFDictionary) Field).add(SBUtils.bytesOfString("V"), Doc.createReference((int) ObjNum, (int) GenNum));

						if (Sig.getSignatureType() == 2)
						{
							Perms = SBPDFCore.getDictionaryObjectFromDictionary(((TElPDFDictionary) Root), "Perms", false);
							if (Perms == null)
							{
								Perms = new TElPDFDictionary(Doc.FPDFFile);
								((TElPDFDictionary) Perms).add(SBUtils.bytesOfString("DocMDP"), Doc.createReference((int) ObjNum, (int) GenNum));
								Perms.setRender(true);
								((TElPDFDictionary) Root).add(SBUtils.bytesOfString("Perms"), Perms);
							}
							else
							{
								((TElPDFDictionary) Perms).add(SBUtils.bytesOfString("DocMDP"), Doc.createReference((int) ObjNum, (int) GenNum));
								Perms.setRender(true);
							}

							// Under an MDP signature, every page annotation without an NM that is
							// not a signature field gets a GUID name. The name is encrypted when
							// the document is being encrypted or was decrypted.
							for (j = 0; j <= (Doc.getPageInfoCount() - 1); j++)
							{
								Obj = (TElPDFObject) Doc.getPageInfo(j).FPageObj.getItemByName("Annots");
								if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null))
									Obj = (TElPDFObject) (((TElPDFRef) Obj).getObj().getObj());

								if (Obj instanceof TElPDFArray
								)
								{
									for (K = 0; K <= (int) (((TElPDFArray) Obj).getCount() - 1); K++)
									{
										Annot = ((TElPDFArray) Obj).getItems(K);
										if ((Annot instanceof TElPDFRef) && (((TElPDFRef) Annot).getObj() != null))
											Annot = (TElPDFObject) (((TElPDFRef) Annot).getObj().getObj());

										if (Annot instanceof TElPDFDictionary
										)
										{
											if (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary) Annot), "FT", "", false), "Sig") == 0)
												continue;

											byte[] NameBytes = SBPDFCore.getStringObjectFromDictionary(((TElPDFDictionary) Annot), "NM", false);
											if ((NameBytes == null) || (NameBytes.length == 0))
											{
												NewObj = SBPDFCore.addStringObjectToDictionary(((TElPDFDictionary) Annot), "NM", SBUtils.bytesOfString(SBUtils.generateGUID()), TPDFStringEncoding.seBinary);
												if ((((TElPDFDictionary) (Annot)).getParent()) instanceof TElPDFIndirect
												)
													((TElPDFIndirect) (((TElPDFDictionary) (Annot)).getParent())).xrefAdd();
												if (Doc.FSignAndEncrypt || Doc.FDecrypted)
													Doc.encryptCallback(NewObj);
											}
										}
									}
								}
							}
						}
						else
							if (Sig.getSignatureType() == 1)
								Sig.clearByteRanges();
					}

					// only the first signature that is not calculated yet is prepared
					break;
				}
			}
		}
		finally
		{
			// Runs even when preparation throws, releasing the encoding table and the signature
			// name.
			EncodingDiffRef = new int[][]{Nested.EncodingDiff};
			SBUtils.releaseArray(EncodingDiffRef, 0);
			Nested.EncodingDiff = EncodingDiffRef[0];
			String[] SigNameRef = new String[]{SigName};
			SBUtils.releaseString(SigNameRef);
			SigName = SigNameRef[0];
		}
	}


	// Builds the annotation flags value for the signature widget
	public static final int encodeWidgetProps(PreCalculateSignaturesVars $parentfp, TElPDFSignatureWidgetProps aProps)
	{
		int result = 0;
			result = 0;
			if (aProps.getPrint())
				result = result | 0x4;
			// These are the PDF annotation flag bits. Print plus Locked, for example, gives 0x4 |
			// 0x80 = 0x84.
			if (aProps.getNoZoom())
				result = result | 0x8;
			if (aProps.getNoRotate())
				result = result | 0x10;
			if (aProps.getNoView())
				result = result | 0x20;
			if (aProps.getReadOnly())
				result = result | 0x40;
			if (aProps.getLocked())
				result = result | 0x80;
			// LockedContents is 0x200 and ToggleNoView is 0x100. The order of these checks does
			// not matter because each flag sets its own bit.
			if (aProps.getLockedContents())
				result = result | 0x200;
			if (aProps.getToggleNoView())
				result = result | 0x100;

		return result;
	}

	/**
	 * Bit 0x2 wins over bit 0x1, so 0 gives 1, 1 gives 2, and 2 or 3 give 3.
	 */
	public static final int signatureAllowedChangesToInt(PreCalculateSignaturesVars $parentfp, short aChanges)
	{
		int result = 0;
			if ( (short)(((short)(aChanges)) & 0x2) != 0x2)
			{
				if ( (short)(((short)(aChanges)) & 0x1) != 0x1)
					result = 1;
				else
					result = 2;
			}
			else
				result = 3;
		return result;
	}

	/**
	 * Without an explicit element, this writes two references: a DocMDP one (method 1) carrying
	 * the permission level, then a FieldMDP one (method 3). With an explicit element, it writes
	 * only one FieldMDP reference, with action 1.
	 */
	public static final void setupMDPInfo(PreCalculateSignaturesVars $parentfp, TElPDFSignature aSignature, TElPDFDictionary aDict)
	{
		TElPDFArray refArray = null;
		TElPDFSigRefEntry refEntry = null;

		refArray  = new TElPDFArray($parentfp.$self.FPDFFile);
		if (!aSignature.FExplicitElementSignature)
		{
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 1;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			refEntry.FP = signatureAllowedChangesToInt($parentfp, aSignature.getAllowedChanges());
			refArray.add(refEntry.createDict($parentfp.$self));
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 3;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			// A lock action of 0xFF means none was set. In that case the signature locks only its
			// own field, using action 2.
			if (aSignature.getLockAction() != 0xFF)
			{
				refEntry.FAction = aSignature.getLockAction();
				refEntry.FFields.setText(aSignature.getLockFields().getText());
			}
			else
			{
				refEntry.FAction = 2;
				refEntry.FFields.add(aSignature.FSignatureName);
			}
			refArray.add(refEntry.createDict($parentfp.$self));
		}
		else
		{
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 3;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			refEntry.FAction = 1;
			refEntry.FData = aSignature.FExplicitElement;
			refArray.add(refEntry.createDict($parentfp.$self));
		}
		refArray.setRender(true);
		aDict.add(SBUtils.bytesOfString("Reference"), refArray);
	}

	public static final void setupSignatureLockInfo(PreCalculateSignaturesVars $parentfp, TElPDFSignature aSignature, TElPDFDictionary aDict)
	{
		TElPDFArray refArray = null;
		TElPDFSigRefEntry refEntry = null;

		// A lock action of 0xFF writes no Reference entry at all.
		if (aSignature.getLockAction() != 0xFF)
		{
			refArray  = new TElPDFArray($parentfp.$self.FPDFFile);
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 3;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			refEntry.FData = aSignature.FExplicitElement;
			refEntry.FAction = aSignature.getLockAction();
			refEntry.FFields.setText(aSignature.getLockFields().getText());
			refEntry.FP = signatureAllowedChangesToInt($parentfp, aSignature.getLockAllowedChanges());
			refArray.add(refEntry.createDict($parentfp.$self));
			refArray.setRender(true);
			aDict.add(SBUtils.bytesOfString("Reference"), refArray);
		}
	}

	public static final void setupSignatureInfo(PreCalculateSignaturesVars $parentfp, TElPDFSignature aSignature, TElPDFDictionary aDict)
	{
		byte[] tmp = new byte[0];
		int index = 0, last = 0, sigSize = 0;
		TPDFStringEncoding encoding = TPDFStringEncoding.seBinary;
		String authorStr = "";
		TElPDFString contentsObj = null;
		try
		{
			aSignature.getHandler().saveCustomSignatureProps(aDict);
			aSignature.getHandler().saveBaseSignatureProps(aDict);
			if (aDict.getItemByName("Type") == null)
				SBPDFCore.addNameObjectToDictionary(aDict, "Type", "Sig");
			// The Contents placeholder is zero-filled and hex-encoded, so it takes twice sigSize
			// characters. For example, 8192 bytes become 16384 hex digits. FExtraSpace widens it
			// beyond the handler's estimate.
			sigSize = aSignature.getHandler().getEstimatedSignatureSize($parentfp.$self.FAsyncMode);
			sigSize = sigSize + aSignature.FExtraSpace;
			byte[][] tmpHolder = new byte[][] { tmp };
			SBUtils.setLength(tmpHolder, sigSize);
			tmp = tmpHolder[0];
			system.fillchar(tmp, sigSize,(byte)0);
			contentsObj = SBPDFCore.addStringObjectToDictionary(aDict, "Contents", tmp, TPDFStringEncoding.seHexadecimal);
			aSignature.FContentsObj = contentsObj;
			// ByteRange starts as four zeros. Contents and ByteRange are both kept on the
			// signature so they can be filled in later.
			aSignature.FByteRangeObj = SBPDFCore.addRectangleObjectToDictionary(aDict, "ByteRange", 0, 0, 0, 0);
			((TElPDFCpxObj)aSignature.FByteRangeObj).setBefore(SBUtils.emptyArray());
			((TElPDFObject)aSignature.FByteRangeObj).setAfter(TByteArrayConst.assign(SBConstants.CRLFByteArray));

			// Ten spaces after each entry leave room in the rendered ByteRange for numbers wider
			// than the zero placeholders.
			for (index = 0, last = (int)(aSignature.FByteRangeObj.getCount() - 1); index <= last; ++index)
				aSignature.FByteRangeObj.getItems(index).setAfter(SBUtils.bytesOfString("          "));
				
			aSignature.FByteRangeObj.setRender(true);
			if (!aSignature.FUseHexEncoding)
				encoding = TPDFStringEncoding.seBinary;
			else
				encoding = TPDFStringEncoding.seHexadecimal;
			authorStr = aSignature.getAuthorName();
			{
				// An empty author with option bit 1 clear is written as "Not specified". With the
				// bit set, Name is left out.
				if (((authorStr == null) ? 0 : authorStr.length()) <= 0)
				{
					if ((aSignature.getOptions() & 1) != 1)
						authorStr = "Not specified";
					else
						authorStr = SBStrUtils.EmptyString;
				}
				else
					authorStr = aSignature.getAuthorName();
				if (((authorStr == null) ? 0 : authorStr.length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "Name", SBPDFCore.encodeTextString(authorStr), encoding);
				}
				// Assembly option bit 1 is passed to the date encoder as a flag.
				SBPDFCore.addStringObjectToDictionary(aDict, "M", SBUtils.bytesOfString(SBPDFCore.encodePDFDate(aSignature.getSigningTime(), ($parentfp.$self.FAssemblyOptions & (1 << 1)) == (1 << 1))), TPDFStringEncoding.seBinary);
				if (((aSignature.getLocation() == null) ? 0 : aSignature.getLocation().length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "Location", SBPDFCore.encodeTextString(aSignature.getLocation()), encoding);
				}
				// Unless getTimeLen returns 1, any reason set by the caller is replaced by the
				// template with the remaining days.
				if (!((SBUtils.getTimeLen() & 4294967295L) == 1L))
					aSignature.setReason(String.format(preCalculateSignatures$$1464$setupSignatureInfo$$3327$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays()));
				if (((aSignature.getReason() == null) ? 0 : aSignature.getReason().length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "Reason", SBPDFCore.encodeTextString(aSignature.getReason()), encoding);
				}
				if (((aSignature.getContactInfo() == null) ? 0 : aSignature.getContactInfo().length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "ContactInfo", SBPDFCore.encodeTextString(aSignature.getContactInfo()), encoding);
				}
				// Only type 2 gets MDP references and only type 1 gets lock references. Other
				// types get neither.
				if (aSignature.getSignatureType() == 2)
					setupMDPInfo($parentfp, aSignature, aDict);
				else
					if (aSignature.getSignatureType() == 1)
						setupSignatureLockInfo($parentfp, aSignature, aDict);
				byte[] customData = aSignature.getCustomData();
				if (((customData != null) ? customData.length : 0) > 0) 
					SBPDFCore.addStringObjectToDictionary(aDict, $parentfp.$self.FSignatureCustomDataName, aSignature.getCustomData(), aSignature.getCustomDataEncoding());
			}
		}
		finally
		{
			// The placeholder buffer and author string are released even if building the
			// dictionary throws.
			byte[][] tmpRelease = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRelease);
			tmp = tmpRelease[0];
			String[] authorRelease = new String[] { authorStr };
			SBUtils.releaseString(authorRelease);
			authorStr = authorRelease[0];
		}
	}

	// Formats the date as "YYYY.MM.DD HH:MM:SS"
	public static final String encodeWidgetDate(PreCalculateSignaturesVars $parentfp, Date aDate)
	{
		String result = "";
		int year = 0, month = 0, day = 0, hour = 0, min = 0, sec = 0;
		String token = "";
		try
		{
			result = SBStrUtils.EmptyString;
			// The deprecated Date getters return local-time fields with a 1900-based year and a
			// 0-based month.
			year = (int)((aDate.getYear() + 1900) & 0xFFFF);
			month = (int)((aDate.getMonth() + 1) & 0xFFFF);
			day = (int)(aDate.getDate() & 0xFFFF);
			hour = (int)(aDate.getHours() & 0xFFFF);
			min = (int)(aDate.getMinutes() & 0xFFFF);
			sec = (int)(aDate.getSeconds() & 0xFFFF);
			// Date can report seconds of 60 or 61, which are clamped to 59.
			if (sec > 59)
				sec = 59;
			token = SBStrUtils.intToStr(year);
			// The year is zero-padded to four digits and the other fields to two, so year 5
			// becomes "0005".
			while ((token == null ? 0 : token.length()) < 4)
				token = "0" + token;
			result = token + ".";
			token = SBStrUtils.intToStr(month);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + ".";
			token = SBStrUtils.intToStr(day);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + " ";
			token = SBStrUtils.intToStr(hour);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + ":";
			token = SBStrUtils.intToStr(min);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + ":";
			token = SBStrUtils.intToStr(sec);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token;
		}
		finally
		{
			String[] tokenRelease = new String[] { token };
			SBUtils.releaseString(tokenRelease);
			token = tokenRelease[0];
		}
		return result;
	}

	// Reads one code point at the 1-based position iPtr[0] and advances it;
	// byte order marks and broken surrogate pairs give 0xFFFF, a truncated pair gives 0xFFFD
	public static final int utf16ToUCS(PreCalculateSignaturesVars $parentfp, String aStr, int[] iPtr)
	{
		int result = 0;
		// iPtr[0] must lie between 1 and the string length. A lone low surrogate is returned
		// unchanged.
		result = aStr.charAt(iPtr[0] - 1);
		iPtr[0]++;
		if ((result == 0xFEFF) || (result == 0xFFFE))
			result = 0xFFFF;
		else
			if ((result & 0xFC00) == 0xD800)
			{
				// Broken pairs still consume the second char. For example, D83D DE00 gives ((0x3D
				// << 10) + 0x10000) | 0x200 = 0x1F600.
				if (((aStr == null) ? 0 : aStr.length()) >= iPtr[0])
				{
					int r =0;
					r = aStr.charAt(iPtr[0] - 1);
					iPtr[0]++;
					if ((r & 0xFC00) == 0xDC00)
						result = (int)(((((result & 0x03FF) << 10) + 0x10000) | (r & 0x03FF)));
					else
						result = 0xFFFF;
				}
				else
					result = 0xFFFD;
			}
		return result;
	}

	// Collects the distinct non-ASCII code points of the string and tracks the lowest other one
	public static final void prepareEncoding(PreCalculateSignaturesVars $parentfp, String aStr)
	{
		String ws = "";
		int ucs = 0, position = 0, j = 0, last = 0;
		boolean found = false;
		try
		{

			ws = aStr;
			position = 1;
			// The loop stops once EncodingDiff is full, because its length is the capacity and
			// EncodingCount is the fill level. Any code points after that point are ignored.
			while ((position <= (ws == null ? 0 : ws.length())) && ((($parentfp.EncodingDiff == null) ? 0 : $parentfp.EncodingDiff.length) > $parentfp.EncodingCount))
			{
				int[] positionHolder = new int[1]; positionHolder[0] = position;
				{
					ucs=utf16ToUCS($parentfp, ws, positionHolder); 
				}
				position = positionHolder[0];
				if ((ucs >= 128) && (ucs != 0xFFFF))
				{
					found = false;
					// A linear scan keeps each code point at most once, in order of first
					// appearance.
					for (j = 0, last = ($parentfp.EncodingCount - 1); j <= last; ++j)
					{
						if ($parentfp.EncodingDiff[j] == ucs)
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						$parentfp.EncodingDiff[$parentfp.EncodingCount] = ucs;
						++$parentfp.EncodingCount;
					}
				}
				else
					if (ucs < $parentfp.FirstChar)
						$parentfp.FirstChar = (int)ucs;
			}
		}
		finally
		{
			String[] wsRelease = new String[] { ws };
			SBUtils.releaseString(wsRelease);
			ws = wsRelease[0];
		}
	}

    /**
     * Builds a PDF string literal in one of three ways, checked in this order: auto-adjusted
     * encoding, hex UTF-16, or plain text passed through the ANSI conversion handler if one is
     * set.
     */
    public static final String convertTextToPDFString(PreCalculateSignaturesVars parentFp, String str, TElPDFSignatureWidgetProps p) {
        String result = "";
        String s = "";
        int i = 0;
        int k = 0;
        int enc_unicode = 0;
        result = SBStrUtils.EmptyString;
        if (p.getAutoAdjustEncoding()) {
            s = str;
            i = 1;
            // The loop also ends once EncodingCount is no longer below the EncodingDiff length, so
            // any remaining characters are not written.
            while (i <= (s == null ? 0 : (s.length()))
                    && (parentFp.EncodingDiff != null ? parentFp.EncodingDiff.length : 0) > parentFp.EncodingCount) {
                // The index goes in as a one-element array because only the callee moves i
                // forward; the loop never increments it, so the callee must advance it every time.
                int[] index = new int[] {i};
                enc_unicode = utf16ToUCS(parentFp, s, index);
                i = index[0];
                // characters decoded as 65535 are dropped
                if (enc_unicode != 65535) {
                    // The unsigned compare sends negative values to the encoding-difference
                    // branch, not the literal branch.
                    if (Integer.compareUnsigned(enc_unicode, 128) < 0) {
                        result = (result) + ((char) (enc_unicode));
                    } else {
                        // characters above 127 are written as their position in the encoding differences
                        for (k = 0; k <= parentFp.EncodingCount - 1; k++) {
                            if (parentFp.EncodingDiff[k] == enc_unicode) {
                                // Code = position + 128, e.g. a match at EncodingDiff[2] writes
                                // char 130. There is no break, so a value listed twice writes one
                                // code per match.
                                result = (result) + ((char) (k + 128));
                            }
                        }
                    }
                }
            }
            result = "(" + (result) + ")";
            return result;
        }
        if (p.FSaveStringsInUnicodeEncoding) {
            s = str;
            for (i = 1; i <= (s == null ? 0 : (s.length())); i++) {
                // Each UTF-16 unit becomes four hex digits, e.g. 'A' gives "0041". A surrogate
                // pair gives two groups.
                result = (result) + (SBUtils.intToHex(s.charAt(i - 1), 4));
            }
            result = "<" + (result) + ">";
            return result;
        }
        if (((TSBPDFConvertStringToAnsiEvent) p.FOnConvertStringToAnsi).method.code == null) {
            // With no handler set, the text is used unchanged.
            result = str;
        } else {
            result = SBUtils.stringOfBytes(((TSBPDFConvertStringToAnsiEvent) p.FOnConvertStringToAnsi).invoke(parentFp.$self, str));
        }
        result = "(" + (result) + ")";
        return result;
    }

    /**
     * Generates width information for simple font
     *
     * @param sig        The signature
     * @param simpleFont Simple  font to generate width info for
     */
    public static final void generateSimpleFontGlyphWidths(PreCalculateSignaturesVars parentFp, TElPDFSignature sig, TElPDFSimpleFont simpleFont) {
        TSBInteger glyphWidth = new TSBInteger();
        int[] glyphWidths = new int[0];
        short[] Widths = new short[0];
        TSBPDFStandardType1Font s = TSBPDFStandardType1Font.psfUnknown;
        int i = 0;
        s = SBPDF.getPDFStandardType1Font(((TElPDFCustomFont) simpleFont).getBaseFont());
        int[][] lengthHolder;
        // For ordinals 0, 13 and 14, widths come only from the handler. Without one, the font's
        // widths are left as they are.
        switch (s.fpcOrdinal()) {
        case 0:
        case 13:
        case 14:
            if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code == null) {
                return;
            }
            simpleFont.setFirstChar(parentFp.FirstChar);
            simpleFont.setLastChar((128 + (parentFp.EncodingCount - 1)));
            lengthHolder = new int[][] {glyphWidths};
            // Length = 128 + EncodingCount - FirstChar, e.g. FirstChar 32 and EncodingCount 3 give
            // 99 entries and LastChar 130. Codes FirstChar..127 fill the front, and the difference
            // entries fill from index 128 - FirstChar. This needs FirstChar to be at most 128.
            SBUtils.setLength(lengthHolder, (128 + ((parentFp.EncodingCount - 1))) - (parentFp.FirstChar) + 1);
            glyphWidths = lengthHolder[0];
            for (i = parentFp.FirstChar; i <= 127; i++) {
                // Reset to 0 before each call, so a handler that sets nothing leaves a width of 0.
                TSBInteger.assign(0).fpcDeepCopy(glyphWidth);
                ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, i, glyphWidth);
                glyphWidths[i - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
            }
            for (i = 0; i <= parentFp.EncodingCount - 1; i++) {
                TSBInteger.assign(0).fpcDeepCopy(glyphWidth);
                ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, parentFp.EncodingDiff[i], glyphWidth);
                glyphWidths[i + 128 - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
            }
            simpleFont.setWidths(glyphWidths);

            break;
        default:
            simpleFont.setFirstChar(parentFp.FirstChar);
            simpleFont.setLastChar((128 + (parentFp.EncodingCount - 1)));
            lengthHolder = new int[][] {glyphWidths};
            SBUtils.setLength(lengthHolder, (128 + ((parentFp.EncodingCount - 1))) - (parentFp.FirstChar) + 1);
            glyphWidths = lengthHolder[0];
            if (!system.fpc_enumset_from_string(TSBPDFStandardType1Font.psfUnknown, "\u1248").contains(s)) {
                switch (s.fpcOrdinal()) {
                case 1:
                    Widths = (short[]) SBPDF.Helvetica_FontGlyphWidths;
                    break;
                case 2:
                    Widths = (short[]) SBPDF.TimesRoman_FontGlyphWidths;
                    break;
                case 4:
                    Widths = (short[]) SBPDF.HelveticaBold_FontGlyphWidths;
                    break;
                case 5:
                    Widths = (short[]) SBPDF.TimesBold_FontGlyphWidths;
                    break;
                case 7:
                    Widths = (short[]) SBPDF.HelveticaOblique_FontGlyphWidths;
                    break;
                case 8:
                    Widths = (short[]) SBPDF.TimesItalic_FontGlyphWidths;
                    break;
                case 10:
                    Widths = (short[]) SBPDF.HelveticaBoldOblique_FontGlyphWidths;
                    break;
                case 11:
                    Widths = (short[]) SBPDF.TimesBoldItalic_FontGlyphWidths;
                    break;
                default:
                    Widths = new short[0];
                    break;
                }
                for (i = parentFp.FirstChar; i <= 127; i++) {
                    // The table width is the default, and the handler may overwrite it. The &
                    // 0xffff reads the short as unsigned.
                    TSBInteger.assign(SBPDF.getFontGlyphWidth(Widths, i) & 0xffff).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)  ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, i, glyphWidth);
                    glyphWidths[i - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
                for (i = 0; i <= parentFp.EncodingCount - 1; i++) {
                    // Width is looked up by the EncodingDiff value, not by its code 128 + i.
                    TSBInteger.assign(SBPDF.getFontGlyphWidth(Widths, parentFp.EncodingDiff[i]) & 0xffff).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)  ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, parentFp.EncodingDiff[i], glyphWidth);
                    glyphWidths[i + 128 - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
            } else {
                // every glyph of these fonts gets the same width of 600
                for (i = parentFp.FirstChar; i <= 127; i++) {
                    TSBInteger.assign(600).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)   ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, i, glyphWidth);
                    glyphWidths[i - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
                for (i = 0; i <= parentFp.EncodingCount - 1; i++) {
                    TSBInteger.assign(600).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)  ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, parentFp.EncodingDiff[i], glyphWidth);
                    glyphWidths[i + 128 - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
            }
            simpleFont.setWidths(glyphWidths);

            break;
        }
    }

    /**
     * Builds the appearance content stream for a signature widget. TemplateBegin takes the
     * background and scale values, TemplateMainText the default caption block, TemplateCustomText
     * each custom text item, and TemplateEnd closes the stream. Vertical layout uses CurPos as a
     * baseline that only moves downward.
     */
    public static final String insertCustomSignatureStrings(PreCalculateSignaturesVars nestedVars, TElPDFSignature Sig, String TemplateBegin, String TemplateEnd, String TemplateMainText, String TemplateCustomText) {
        String result = "";
        String Header = "";
        String TimestampPart = "";
        String SignerInfo = "";
        String FormSignerInfo = "";
        String Alg = "";
        String temp = "";
        String Background = "";
        String SignerCaption = "";
        String AlgorithmCaption = "";
        String TitlePart = "";
        String TimestampTm = "";
        String SignerTitleTm = "";
        String SignerTextTm = "";
        String AlgorithmTitleTm = "";
        String AlgorithmTextTm = "";
        String tt = "";
        double TitleFontSize = 0.0;
        double TimestampFontSize = 0.0;
        double SectionTitleFontSize = 0.0;
        double SectionTextFontSize = 0.0;
        int CurPos = 0;
        int CurWidth = 0;
        int TemplW = 0;
        int TemplH = 0;
        int i = 0;
        int count = 0;
        double sx = 0.0;
        double sy = 0.0;
        double bx = 0.0;
        double by = 0.0;
        double fx = 0.0;
        double fy = 0.0;
        TElPDFSignatureWidgetText data = null;
        Date st = null;
        result = SBStrUtils.EmptyString;
        try {

            // For a rotation of 90 or 270 the widget's width and height are swapped, so the layout
            // is computed in the unrotated frame.
            if ((Sig.getWidgetProps().getRotate() % 180) != 90) {
                TemplW = nestedVars.WidgetWidth;
                TemplH = nestedVars.WidgetHeight;
            } else {
                TemplW = nestedVars.WidgetHeight;
                TemplH = nestedVars.WidgetWidth;
            }


            if (!Sig.getWidgetProps().getAutoText()) {
                Header = Sig.getWidgetProps().getHeader();
                SignerInfo = Sig.getWidgetProps().getSignerInfo();
                Alg = Sig.getWidgetProps().getAlgorithmInfo();
            } else {
                if (Sig.getHandler() != null) {
                    // The single-element arrays act as out-parameters; their contents are copied
                    // back after the call.
                    String[] headerArr = new String[]{Header};
                    String[] signerInfoArr = new String[]{SignerInfo};
                    String[] algArr = new String[]{Alg};
                    boolean signatureInfo = Sig.getHandler().getSignatureInfo(headerArr, signerInfoArr, algArr);
                    Header = headerArr[0];
                    SignerInfo = signerInfoArr[0];
                    Alg = algArr[0];
                    // On failure the fallback captions replace whatever the handler wrote into the
                    // arrays.
                    if (!signatureInfo) {
                        Header = "UNKNOWN SIGNER";
                        SignerInfo = "Not available";
                        Alg = "Unknown";
                    }
                } else {
                    Header = "UNKNOWN SIGNER";
                    SignerInfo = "Not available";
                    Alg = "Unknown";
                }
            }


            // With explicit font sizes the text is not scaled (sx = sy = 1). Positions are instead
            // derived from the widget size against a 70-unit base.
            if (!Sig.getWidgetProps().getAutoFontSize()) {
                TitleFontSize = Sig.getWidgetProps().getTitleFontSize();
                TimestampFontSize = Sig.getWidgetProps().getTimestampFontSize();
                SectionTitleFontSize = Sig.getWidgetProps().getSectionTitleFontSize();
                SectionTextFontSize = Sig.getWidgetProps().getSectionTextFontSize();

                sx = 1.0;
                sy = 1.0;
                if (!Sig.getWidgetProps().getAutoStretchBackground()) {
                    bx = (Sig.getWidgetProps().getStretchX()) / 70.0;
                    by = (Sig.getWidgetProps().getStretchY()) / 70.0;
                } else {
                    // For example, TemplW = 140 gives bx = 2.0.
                    bx = 1.0f * TemplW / 70.0f;
                    by = 1.0f * TemplH / 70.0f;
                }
                // For example, TemplW = 140 gives fx = 132.0.
                fx = 66.0f * TemplW / 70.0f;
                fy = 66.0f * TemplH / 70.0f;

                // For example, TemplW = 140 and TemplH = 70 give CurWidth = 136 and CurPos = 66.
                CurWidth = new Double(Math.floor(68.0f * TemplW / 70.0f)).intValue();
                CurPos = new Double(Math.floor(66.0f * TemplH / 70.0f)).intValue();

            } else {
                // Fixed sizes for a 70-unit layout; sx and sy scale it to the widget.
                TitleFontSize = 8.77;
                TimestampFontSize = 4.89;
                SectionTitleFontSize = 7;
                SectionTextFontSize = 5;


                if (!Sig.getWidgetProps().getAutoSize()) {
                    // For example, TemplW = 134 and TemplH = 140 give sx = 2.0 and sy = 2.0.
                    sx = 1.0f * TemplW / 67.0f;
                    sy = 1.0f * TemplH / 70.0f;
                } else {
                    sx = 1.0;
                    sy = 1.0;
                }

                if (!Sig.getWidgetProps().getAutoStretchBackground()) {
                    bx = (Sig.getWidgetProps().getStretchX()) / 70.0;
                    by = (Sig.getWidgetProps().getStretchY()) / 70.0;
                } else {
                    bx = sx;
                    by = sy;
                }

                fx = 66;
                fy = 66;

                CurWidth = 70;
                CurPos = 70;
            }


            // The title line takes ceil(size) + 1 units. In the auto case this is 70 - 9 - 1 = 60.
            CurPos = CurPos - new Double(Math.ceil(TitleFontSize)).intValue() - 1;
            TitlePart = SBPDF.formatTransformationMatrix(TitleFontSize, TitleFontSize, 1.0, CurPos);


            if (!Sig.getWidgetProps().getShowTimestamp()) {
                TimestampPart = SBStrUtils.EmptyString;
                // The placeholder still gets a matrix, so the template's argument count stays the
                // same.
                TimestampTm = "0 0 0 0 0 0";
            } else {

                // The widget's own signing time overrides the signature's time unless it is empty.
                if (!SBUtils.isEmptyDateTime(Sig.getWidgetProps().getSigningTime())) {
                    st = Sig.getWidgetProps().getSigningTime();
                } else {
                    st = Sig.getSigningTime();
                }

                String dateCaptionFormat = Sig.getWidgetProps().getDateCaptionFormat();
                int dateCaptionFormatLen;
                if (dateCaptionFormat == null) {
                    dateCaptionFormatLen = 0;
                } else {
                    dateCaptionFormatLen = dateCaptionFormat.length();
                }
                // A null or empty format falls back to encodeWidgetDate.
                if (dateCaptionFormatLen != 0) {
                    String[] timestampArr = new String[]{TimestampPart};
                    SBUtils.dateTimeToString(timestampArr, 
                        Sig.getWidgetProps().getDateCaptionFormat(), st);
                    TimestampPart = timestampArr[0];
                } else {
                    TimestampPart = encodeWidgetDate(nestedVars, st);
                }


                // The timestamp is right-aligned by width and sits just below the title. In the
                // auto case x = 70 - 48.9 = 21.1 and y = 60 - 4.89 - 1.1 = 54.01.
                TimestampTm = SBPDF.formatTransformationMatrix(TimestampFontSize, TimestampFontSize, CurWidth - 10 * TimestampFontSize, CurPos - TimestampFontSize - 1.1);


            }

            int i1 = 0;

            i1 = new Double(Math.ceil(SectionTitleFontSize)).intValue();

            // The title height is subtracted again here, together with the section title. In the
            // auto case this gives 60 - 9 - 7 - 1 = 43.
            CurPos = CurPos - new Double(Math.ceil(TitleFontSize)).intValue() - i1 - 1;
            SignerTitleTm = SBPDF.formatTransformationMatrix(SectionTitleFontSize, SectionTitleFontSize, 1, CurPos);

            CurPos -= 2;

            SignerTextTm = SBPDF.formatTransformationMatrix(SectionTextFontSize, SectionTextFontSize, SectionTextFontSize, CurPos);

            FormSignerInfo = SBStrUtils.EmptyString;
            int i2 = 0;
            count = 0;

            // at most four CRLF-separated lines of signer info are shown
            while (true) {
                int signerInfoLen;
                if (SignerInfo == null) {
                    signerInfoLen = 0;
                } else {
                    signerInfoLen = SignerInfo.length();
                }
                if ((signerInfoLen > 0)) {
                    // The substring arithmetic treats positions as 1-based. For "ab\r\ncd", i2 is
                    // 3, temp becomes "ab" and the remainder is "cd". If no CRLF is found, the
                    // rest of the text becomes the last line.
                    i2 = SBStrUtils.stringIndexOf(SignerInfo, "\r\n");
                    int stringSubstringLen;
                    if (null == SignerInfo) {
                        stringSubstringLen = 0;
                    } else {
                        stringSubstringLen = SignerInfo.length();
                    }
                    if (i2 < 1) {
                        temp = SignerInfo;
                        SignerInfo = SBStrUtils.EmptyString;
                    } else {
                        temp = SBStrUtils.stringSubstring(SignerInfo, 1, i2 - 1);
                        SignerInfo = SBStrUtils.stringSubstring(SignerInfo, i2 + 2, stringSubstringLen - i2 - 1);
                    }

                    // Parentheses delimit PDF literal strings, so they are escaped before
                    // conversion.
                    temp = SBStrUtils.stringReplace(temp, "(", "\\(");
                    temp = SBStrUtils.stringReplace(temp, ")", "\\)");
                    FormSignerInfo = FormSignerInfo
                        + convertTextToPDFString(nestedVars, temp, Sig.getWidgetProps()) + "Tj\r\n";

                    // Any text after the fourth line is dropped.
                    count++;
                    if (count == 4) {
                        break;
                    }

                    int signerInfoLen1;
                    if (SignerInfo == null) {
                        signerInfoLen1 = 0;
                    } else {
                        signerInfoLen1 = SignerInfo.length();
                    }

                    if ((signerInfoLen1 == 0)) {
                        break;
                    }

                    // T* moves to the next text line. It goes only between lines, never after the
                    // last one.
                    FormSignerInfo = FormSignerInfo + "T*\r\n";
                } else {
                    break;
                }
            }


            // Styles 0 and anything unrecognised get the same built-in vector background. Style 1
            // has no background. Style 2 uses a custom stream or an image.
            switch (Sig.getWidgetProps().getBackgroundStyle().fpcOrdinal()) {
                case 0:


                    Background = "q\r\n1.5 1 66.001 66.001 re\r\nW* n\r\nq\r\n" +

                    "0.6666718 0 0 0.6666718 1.4997559 0.3330841 cm\r\n" +

                    "0.83 0.9 0.9 rg\r\n" +

                    "0 i\r\n" +

                    "48.0 1.0 m\r\n" +

                    "96.0 48.0 l\r\n" +

                    "48.0 96.0 l\r\n" +

                    "1.0 48.0 l\r\n" +

                    "48.0 1.0 l\r\n" +

                    "55.0 16.0 m\r\n" +

                    "87.0 48.0 l\r\n" +

                    "55.0 80.0 l\r\n" +

                    "24.0 48.0 l\r\n" +

                    "55.0 16.0 l\r\n" +

                    "h\r\n" +

                    "f*\r\n" +

                    "55.0 26.0 m\r\n" +

                    "77.0 48.0 l\r\n" +

                    "55.0 70.0 l\r\n" +

                    "47.0 62.0 l\r\n" +

                    "61.5 48.0 l\r\n" +

                    "47.0 34.0 l\r\n" +

                    "55.0 26.0 l\r\n" +

                    "h\r\n" +

                    "f\r\n" +

                    "Q\r\n" +

                    "Q\r\n" +

                    "\r\n";

                    break;
                case 1:
                    Background = "";
                    break;
                case 2:


                    if (!((Sig.getWidgetProps().getCustomBackgroundContentStream() == null ? 0 : Sig.getWidgetProps().getCustomBackgroundContentStream().length()) > 0)) {
                        // With no custom content stream, the XObject resource named SBBgImg is
                        // drawn, scaled to 66 x 66.
                        Background = "q 66 0 0 66 0 0 cm /SBBgImg Do Q\r\n";
                    } else {
                        Background = Sig.getWidgetProps().getCustomBackgroundContentStream();
                    }

                    break;

                default:

                    Background = "q\r\n1.5 1 66.001 66.001 re\r\nW* n\r\nq\r\n" +

                    "0.6666718 0 0 0.6666718 1.4997559 0.3330841 cm\r\n" +

                    "0.83 0.9 0.9 rg\r\n" +

                    "0 i\r\n" +

                    "48.0 1.0 m\r\n" +

                    "96.0 48.0 l\r\n" +

                    "48.0 96.0 l\r\n" +

                    "1.0 48.0 l\r\n" +

                    "48.0 1.0 l\r\n" +

                    "55.0 16.0 m\r\n" +

                    "87.0 48.0 l\r\n" +

                    "55.0 80.0 l\r\n" +

                    "24.0 48.0 l\r\n" +

                    "55.0 16.0 l\r\n" +

                    "h\r\n" +

                    "f*\r\n" +

                    "55.0 26.0 m\r\n" +

                    "77.0 48.0 l\r\n" +

                    "55.0 70.0 l\r\n" +

                    "47.0 62.0 l\r\n" +

                    "61.5 48.0 l\r\n" +

                    "47.0 34.0 l\r\n" +

                    "55.0 26.0 l\r\n" +

                    "h\r\n" +

                    "f\r\n" +

                    "Q\r\n" +

                    "Q\r\n" +

                    "\r\n";
                    break;
            }


            AlgorithmCaption = Sig.getWidgetProps().getAlgorithmCaption();
            SignerCaption = Sig.getWidgetProps().getSignerCaption();

            AlgorithmCaption = SBStrUtils.stringReplace(AlgorithmCaption, "(", "\\(");
            AlgorithmCaption = SBStrUtils.stringReplace(AlgorithmCaption, ")", "\\)");

            SignerCaption = SBStrUtils.stringReplace(SignerCaption, "(", "\\(");
            SignerCaption = SBStrUtils.stringReplace(SignerCaption, ")", "\\)");


            i1 = new Double(Math.ceil(SectionTitleFontSize)).intValue();
            // Five section-text lines are reserved below the signer title: four for signer info
            // plus one spare. In the auto case this gives 41 - 25 - 7 - 1 = 8.
            CurPos = CurPos - (new Double(Math.ceil(SectionTextFontSize) * 5)).intValue() - i1 - 1;
            AlgorithmTitleTm = SBPDF.formatTransformationMatrix(SectionTitleFontSize, SectionTitleFontSize, 1, CurPos);


            // In the auto case this leaves 8 - 5 - 2 = 1 as the algorithm text baseline.
            CurPos -= (new Double(Math.ceil(SectionTextFontSize)).intValue()) + 2;

            AlgorithmTextTm = SBPDF.formatTransformationMatrix(SectionTextFontSize, SectionTextFontSize, SectionTextFontSize, CurPos);


            // The argument order must match TemplateBegin's placeholders. fx and fy are passed
            // twice.
            result = SBStrUtils.format(TemplateBegin, new Object[]{bx, by, Background, sx, sy, fx, fy, fx, fy});

            if (!Sig.getWidgetProps().getHideDefaultText()) {

                // The argument order must match TemplateMainText. FormSignerInfo is not converted
                // here because each of its lines was already converted.
                result = result + SBStrUtils.format(TemplateMainText, new Object[]{TitlePart, convertTextToPDFString(nestedVars, Header, Sig.getWidgetProps()), TimestampTm, convertTextToPDFString(nestedVars, TimestampPart, Sig.getWidgetProps()), SignerTitleTm, convertTextToPDFString(nestedVars, SignerCaption, Sig.getWidgetProps()), SignerTextTm, FormSignerInfo, AlgorithmTitleTm, convertTextToPDFString(nestedVars, AlgorithmCaption, Sig.getWidgetProps()), AlgorithmTextTm, convertTextToPDFString(nestedVars, Alg, Sig.getWidgetProps())});
            }


            // i holds the last index, so an empty list skips the loop.
            for (i2 = 0, 
                i = Sig.getWidgetProps().getCustomText().getCount() - 1; i2 <= i; i2++) {
                data = Sig.getWidgetProps().getCustomText().getTextData(i2);
                int dataCustomDataLen;
                String dataCustomData = data.getCustomData();
                if (dataCustomData == null) {
                    dataCustomDataLen = 0;
                } else {
                    dataCustomDataLen = dataCustomData.length();
                }
                if ((dataCustomDataLen > 0)) {
                    // Custom data is appended as raw content-stream text, with no escaping or
                    // conversion.
                    result = result + data.getCustomData();
                }

                int dataTextLen;
                String dataText = data.getText();
                if (dataText == null) {
                    dataTextLen = 0;
                } else {
                    dataTextLen = dataText.length();
                }
                if ((dataTextLen > 0)) {
                    tt = SBStrUtils.stringReplace(data.getText(), "(", "\\(");
                    tt = SBStrUtils.stringReplace(tt, ")", "\\)");

                    result = result + SBStrUtils.format(TemplateCustomText, new Object[]{data.getFontResourceName(), SBPDF.formatTransformationMatrix(data.getFontSizeX(), data.getFontSizeY(), data.getX(), data.getY()), convertTextToPDFString(nestedVars, tt, Sig.getWidgetProps())});
                }
            }

            // TemplateEnd is appended even when the default text is hidden.
            result = result + TemplateEnd;
        } finally {
            // These calls run even when an exception escapes. The returned result is not among
            // them.
            SBUtils.releaseString(new String[]{Header});
            SBUtils.releaseString(new String[]{TimestampPart});
            SBUtils.releaseString(new String[]{SignerInfo});
            SBUtils.releaseString(new String[]{FormSignerInfo});
            SBUtils.releaseString(new String[]{Alg});
            SBUtils.releaseString(new String[]{Background});
            SBUtils.releaseString(new String[]{SignerCaption});
            SBUtils.releaseString(new String[]{AlgorithmCaption});
            SBUtils.releaseString(new String[]{TitlePart});
            SBUtils.releaseString(new String[]{TimestampTm});
            SBUtils.releaseString(new String[]{SignerTitleTm});
            SBUtils.releaseString(new String[]{SignerTextTm});
            SBUtils.releaseString(new String[]{AlgorithmTitleTm});
            SBUtils.releaseString(new String[]{AlgorithmTextTm});
            SBUtils.releaseString(new String[]{temp});
            SBUtils.releaseString(new String[]{tt});
        }
        return result;
    }


  /**
   * Builds the signature widget's appearance. V's AP/N stream draws the FRM form. FRM draws the
   * layers n0 and n2, plus n1 and n3 only when ShowVisualStatus is set. The real content goes into
   * n2. ObjNum and GenNum are reused for every indirect object, so each createReference must
   * directly follow its own createIndirectObject.
   */
  public static final void createSignatureWidgetAppearance(PreCalculateSignaturesVars parentFrame, TElPDFSignature Sig, TElPDFDictionary V) {
    // Gives the helper streams access to the parent frame, which holds the widget size and the
    // encoding state.
    CreateSignatureWidgetAppearanceVars nestedVars = new CreateSignatureWidgetAppearanceVars();
    String header = "";
    String signerInfo = "";
    String alg = "";
    String matrixText = "";
    TElPDFDictionary AP = null;
    TElPDFDictionary SubDict = null;
    TElPDFDictionary Resources = null;
    TElPDFDictionary Font = null;
    TElPDFStream AppStream = null;
    TElPDFStream FrmStream = null;
    TElPDFStream N0Stream = null;
    TElPDFStream N1Stream = null;
    TElPDFStream N2Stream = null;
    TElPDFStream N3Stream = null;
    int ObjNum = 0;
    int GenNum = 0;
    int i = 0;
    int last = 0;
    // out-parameter holders for createIndirectObject
    int[] objNumRef = new int[1];
    int[] genNumRef = new int[1];
    TElPDFArray Matrix = null;
    TElPDFArray BBox = null;
    TElPDFArray ProcSet = null;
    TElPDFIndirect BGXObj = null;
    TElPDFDictionary XObjDict = null;
    TElPDFCustomFont CustomFont = null;
    TElPDFSimpleFont SimpleFont = null;
    TElPDFEncoding EncodingObject = null;
    TElPDFImage Img = null;
    boolean Found = false;

    nestedVars.$parentfp = parentFrame;

    ObjNum = 0;

    GenNum = 0;

    Found = false;

    try {
      AP = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      AP.setRender(true);

      // Drops any earlier AP, so a repeated call leaves one AP entry instead of a duplicate key.
      if (V.getItemByName("AP") != null) V.removeItemByName("AP");

      V.add(SBUtils.bytesOfString("AP"),AP);

      // create appearance stream

      AppStream = SBPDFCore.createStream(nestedVars.$parentfp.$self.FPDFFile);

      // createIndirectObject overwrites both holders. Copying back before createReference makes /N
      // point at this stream and not at a previously created object.
      objNumRef[0] = ObjNum;
      genNumRef[0] = GenNum;
      nestedVars.$parentfp.$self.createIndirectObject(AppStream, objNumRef, genNumRef);
      ObjNum = objNumRef[0];
      GenNum = genNumRef[0];

      AP.add(SBUtils.bytesOfString("N"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

      SBPDFCore.addNameObjectToDictionary(AppStream.getDict(),"Subtype","Form");

      Matrix = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      // Identity matrix [1 0 0 1 0 0], so the form is drawn unscaled at the widget origin.
      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      AppStream.getDict().add(SBUtils.bytesOfString("Matrix"),Matrix);

      SBPDFCore.addNameObjectToDictionary(AppStream.getDict(),"Type","XObject");

      BBox = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addRealObjectToArray(BBox,0);

      SBPDFCore.addRealObjectToArray(BBox,0);

      // BBox [0 0 WidgetWidth WidgetHeight] covers the whole widget, for example [0 0 200 50].
      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth);

      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight);

      AppStream.getDict().add(SBUtils.bytesOfString("BBox"),BBox);

      SBPDFCore.addIntObjectToDictionary(AppStream.getDict(),"FormType",1);

      // additional resources

      Resources = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      Resources.setRender(true);

      AppStream.getDict().add(SBUtils.bytesOfString("Resources"),Resources);

      // subdictionary

      SubDict = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      // frm stream

      FrmStream = SBPDFCore.createStream(nestedVars.$parentfp.$self.FPDFFile);

      objNumRef[0] = ObjNum;
      genNumRef[0] = GenNum;
      nestedVars.$parentfp.$self.createIndirectObject(FrmStream, objNumRef, genNumRef);
      ObjNum = objNumRef[0];
      GenNum = genNumRef[0];

      SubDict.add(SBUtils.bytesOfString("FRM"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

      SubDict.setRender(true);

      Resources.add(SBUtils.bytesOfString("XObject"),SubDict);

      ProcSet = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addNameObjectToArray(ProcSet,"PDF");

      Resources.add(SBUtils.bytesOfString("ProcSet"),ProcSet);

      // The top-level stream only draws FRM with an identity transform, and FRM composes the
      // layers.
      AppStream.setStream(SBUtils.bytesOfString("q 1 0 0 1 0 0 cm /FRM Do Q\r\n"));

      SBPDFCore.addNameObjectToDictionary(FrmStream.getDict(),"Subtype","Form");

      Matrix = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      FrmStream.getDict().add(SBUtils.bytesOfString("Matrix"),Matrix);

      SBPDFCore.addNameObjectToDictionary(FrmStream.getDict(),"Type","XObject");

      BBox = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addRealObjectToArray(BBox,0);

      SBPDFCore.addRealObjectToArray(BBox,0);

      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth);

      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight);

      FrmStream.getDict().add(SBUtils.bytesOfString("BBox"),BBox);

      SBPDFCore.addIntObjectToDictionary(FrmStream.getDict(),"FormType",1);

      // additional resources

      Resources = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      // Resources now names FRM's resource dictionary. The variable is reassigned again for n2
      // further down, so each add must stay in its own block.
      Resources.setRender(true);

      FrmStream.getDict().add(SBUtils.bytesOfString("Resources"),Resources);

      // subdictionary

      SubDict = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      {
        // n0 stream

        N0Stream = createNStream(nestedVars);

        objNumRef[0] = ObjNum;
        genNumRef[0] = GenNum;
        nestedVars.$parentfp.$self.createIndirectObject(N0Stream, objNumRef, genNumRef);
        ObjNum = objNumRef[0];
        GenNum = genNumRef[0];

        SubDict.add(SBUtils.bytesOfString("n0"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

        if (Sig.getWidgetProps().getShowVisualStatus()) {
          // n1 stream

          N1Stream = createNStream(nestedVars);

          objNumRef[0] = ObjNum;
          genNumRef[0] = GenNum;
          nestedVars.$parentfp.$self.createIndirectObject(N1Stream, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];

          SubDict.add(SBUtils.bytesOfString("n1"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

          // The n1 content is only a comment line, so the layer draws nothing.
          N1Stream.setStream(SBUtils.bytesOfString("% DSBlank\r\n\r\n"));
        }

        // n2 stream

        N2Stream = SBPDFCore.createStream(nestedVars.$parentfp.$self.FPDFFile);

        objNumRef[0] = ObjNum;
        genNumRef[0] = GenNum;
        nestedVars.$parentfp.$self.createIndirectObject(N2Stream, objNumRef, genNumRef);
        ObjNum = objNumRef[0];
        GenNum = genNumRef[0];

        SubDict.add(SBUtils.bytesOfString("n2"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

        if (Sig.getWidgetProps().getShowVisualStatus()) {
          // n3 stream

          N3Stream = createNStream(nestedVars);

          objNumRef[0] = ObjNum;
          genNumRef[0] = GenNum;
          nestedVars.$parentfp.$self.createIndirectObject(N3Stream, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];

          SubDict.add(SBUtils.bytesOfString("n3"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

          N3Stream.setStream(SBUtils.bytesOfString("% DSUnknown\r\n\r\n"));
        }

        SubDict.setRender(true);

        Resources.add(SBUtils.bytesOfString("XObject"),SubDict);

        ProcSet = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        SBPDFCore.addNameObjectToArray(ProcSet,"PDF");

        Resources.add(SBUtils.bytesOfString("ProcSet"),ProcSet);

        // Without visual status, only n0 and n2 exist. Naming /n1 or /n3 here would reference
        // XObjects that were never added.
        if (!(Sig.getWidgetProps().getShowVisualStatus())) FrmStream.setStream(SBUtils.bytesOfString("q 1 0 0 1 0 0 cm /n0 Do Q\r\nq 1 0 0 1 0 0 cm /n2 Do Q\r\n\r\n"));
        else {
          // A null or empty custom matrix falls back to quarter scale at the origin. Custom text
          // is inserted verbatim into the content stream, so it must be six numbers in PDF syntax.
          if ((Sig.getWidgetProps().getCustomVisualStatusMatrix() == null ? 0 : Sig.getWidgetProps().getCustomVisualStatusMatrix().length()) <= 0) matrixText = "0.25 0 0 0.25 0 0";
          else matrixText = Sig.getWidgetProps().getCustomVisualStatusMatrix();

          {
            String joinedText = "";

            // With the default matrix, the status layers are drawn as "q 0.25 0 0 0.25 0 0 cm /n1
            // Do Q". n0 and n2 stay at identity.
            joinedText = "q 1 0 0 1 0 0 cm /n0 Do Q\r\nq " + matrixText + " cm /n1 Do Q\r\n" + "q 1 0 0 1 0 0 cm /n2 Do Q\r\n" + "q " + matrixText + " cm /n3 Do Q\r\n\r\n";

            FrmStream.setStream(SBUtils.bytesOfString(joinedText));
          }

        }

        N0Stream.setStream(SBUtils.bytesOfString("% DSBlank\r\n\r\n"));

        SBPDFCore.addNameObjectToDictionary(N2Stream.getDict(),"Subtype","Form");

        Matrix = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        // Rotates n2 into the widget, with x' = a*x + c*y + e and y' = b*x + d*y + f. For 90, [0
        // -1 1 0 0 H] maps (0,0) to (0,H). Any Rotate other than exactly 90, 180 or 270 gets the
        // identity.
        if (Sig.getWidgetProps().getRotate() == 90) {
          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetHeight);
        } else if (Sig.getWidgetProps().getRotate() == 180) {
          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetWidth);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetHeight);
        } else if (Sig.getWidgetProps().getRotate() == 270) {
          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetWidth);

          SBPDFCore.addRealObjectToArray(Matrix,0);
        } else {
          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);
        }

        N2Stream.getDict().add(SBUtils.bytesOfString("Matrix"),Matrix);

        SBPDFCore.addNameObjectToDictionary(N2Stream.getDict(),"Type","XObject");

        BBox = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        // The n2 BBox is inset by 1 on every side. For W=200 and H=50 it is [1 1 199 49]
        // unrotated, or [1 1 49 199] when Rotate%180 is exactly 90. Width and height swap because
        // the rotated content's axes are exchanged.
        SBPDFCore.addRealObjectToArray(BBox,1);

        SBPDFCore.addRealObjectToArray(BBox,1);

        if (Sig.getWidgetProps().getRotate()%180 != 90) {
          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth - 1);

          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight - 1);
        } else {
          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight - 1);

          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth - 1);
        }

        N2Stream.getDict().add(SBUtils.bytesOfString("BBox"),BBox);

        SBPDFCore.addIntObjectToDictionary(N2Stream.getDict(),"FormType",1);

        // additional resources

        Resources = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

        Resources.setRender(true);

        N2Stream.getDict().add(SBUtils.bytesOfString("Resources"),Resources);

        // Resetting FObjNum to 0 forces every font and font object to be added to the document
        // again for this widget, because the later loops add only entries whose FObjNum is 0.
        last = Sig.getWidgetProps().FFontObjectList.getCount()-1;

        for (i = 0; i <= last; i++) ((TElPDFCustomFontObject)Sig.getWidgetProps().FFontObjectList.getItem(i)).FObjNum = 0;

        last = Sig.getWidgetProps().FFontList.getCount()-1;

        for (i = 0; i <= last; i++) ((TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(i)).FObjNum = 0;

        // Guarantees at least one font, since FFontList.getItem(0) is read unconditionally below.
        if (Sig.getWidgetProps().FFontList.getCount() == 0) {
          SimpleFont = new TElPDFSimpleFont();

          SimpleFont.setBaseFont("Helvetica");

          Sig.getWidgetProps().addFont(SimpleFont);
        }

        // auto adjust encoding?

        if (Sig.getWidgetProps().getAutoAdjustEncoding() && ((TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(0) instanceof TElPDFSimpleFont) && (((TElPDFSimpleFont)Sig.getWidgetProps().FFontList.getItem(0)).getEncodingObject() == null)) {
          // Reset before collecting, so the characters counted here come only from this widget's
          // strings.
          nestedVars.$parentfp.EncodingCount = 0;

          prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getSignerCaption());

          prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getAlgorithmCaption());

          if (!Sig.getWidgetProps().getAutoText()) {
            prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getHeader());

            // CRLF pairs are line breaks in the signer info, not text to encode.
            prepareEncoding(nestedVars.$parentfp, SBStrUtils.stringReplace(Sig.getWidgetProps().getSignerInfo(), "\r\n", ""));

            prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getAlgorithmInfo());
          } else {
            if (Sig.getHandler() != null) {
              // Single-element arrays act as out-parameters for getSignatureInfo.
              String[] headerRef = { header };
              String[] signerInfoRef = { signerInfo };
              String[] algRef = { alg };

              boolean infoFound = Sig.getHandler().getSignatureInfo(headerRef, signerInfoRef, algRef);

              header = headerRef[0];
              signerInfo = signerInfoRef[0];
              alg = algRef[0];

              // When the handler reports no info, these strings add no characters.
              if (infoFound) {
                prepareEncoding(nestedVars.$parentfp, header);

                prepareEncoding(nestedVars.$parentfp, SBStrUtils.stringReplace(signerInfo, "\r\n", ""));

                prepareEncoding(nestedVars.$parentfp, alg);
              }

            }

          }

          last = Sig.getWidgetProps().getCustomText().getCount()-1;

          for (i = 0; i <= last; i++) prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getCustomText().getTextData(i).getText());

          // An encoding object is created only if at least one character was collected. Otherwise
          // the font keeps no encoding object.
          if (nestedVars.$parentfp.EncodingCount > 0) {

            SimpleFont = (TElPDFSimpleFont)Sig.getWidgetProps().FFontList.getItem(0);

            EncodingObject = new TElPDFEncoding();

            SimpleFont.setEncodingObject(EncodingObject);

            Sig.getWidgetProps().addFontObject(EncodingObject);

            // Collected characters go into the differences starting at code 128. With 3 collected
            // characters, they take codes 128, 129 and 130.
            EncodingObject.setBaseEncoding("WinAnsiEncoding");

            // Glyph names come from the lookup event only when a handler is assigned.
            if (((TSBPDFLookupGlyphNameEvent)Sig.getWidgetProps().FOnLookupGlyphName).method.code != null) {
              last = nestedVars.$parentfp.EncodingCount-1;

              for (i = 0; i <= last; i++) EncodingObject.setDifference(i + 128, ((TSBPDFLookupGlyphNameEvent)Sig.getWidgetProps().FOnLookupGlyphName).invoke(nestedVars.$parentfp.$self, nestedVars.$parentfp.EncodingDiff[i]));
            }

            last = nestedVars.$parentfp.EncodingCount-1;

            // Any code still without a name gets "uni" plus 4 hex digits. A collected value of
            // 0x401 gives "uni0401".
            for (i = 0; i <= last; i++) if ((EncodingObject.getDifference(i + 128) == null ? 0 : EncodingObject.getDifference(i + 128).length()) == 0) EncodingObject.setDifference(i + 128, "uni" + SBUtils.intToHex(nestedVars.$parentfp.EncodingDiff[i], 4));

            // Widths are generated after all differences are set, so they cover the final
            // encoding.
            generateSimpleFontGlyphWidths(nestedVars.$parentfp, Sig, SimpleFont);

          }

        } else {
          Sig.getWidgetProps().setAutoAdjustEncoding(false);
        }

        // add font objects

        last = Sig.getWidgetProps().FFontObjectList.getCount()-1;

        // Runs after the encoding object was registered with addFontObject, so it is written to
        // the document before the fonts that use it.
        for (i = 0; i <= last; i++) {
          if (((TElPDFCustomFontObject)Sig.getWidgetProps().FFontObjectList.getItem(i)).FObjNum == 0) ((TElPDFCustomFontObject)Sig.getWidgetProps().FFontObjectList.getItem(i)).addToDocument(nestedVars.$parentfp.$self);

        }

        // fonts

        Font = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

        Font.setRender(true);

        Found = false;

        // add font to PDF

        last = Sig.getWidgetProps().FFontList.getCount()-1;

        for (i = 0; i <= last; i++) {
          CustomFont = (TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(i);

          // add to document

          if (CustomFont.FObjNum == 0) CustomFont.addToDocument(nestedVars.$parentfp.$self);

          if (CustomFont instanceof TElPDFCIDFont) {
            // CID fonts raise the file version to at least 130. A higher existing version is never
            // lowered.
            nestedVars.$parentfp.$self.FPDFFile.setVersion((int)SBUtils.max(nestedVars.$parentfp.$self.FPDFFile.getVersion(),130L));
          }

          // Only fonts with a resource name are listed in the Font dictionary.
          if ((CustomFont.FResourceName == null ? 0 : CustomFont.FResourceName.length()) > 0) {
            SBPDFCore.addReferenceToDictionary(Font,CustomFont.getResourceName(),nestedVars.$parentfp.$self.createReference(CustomFont.FObjNum,CustomFont.FGenNum));

            Found = true;
          }

        }

        // If no font had a name, the first font becomes T1_0. This is the name the generated text
        // blocks select with "/T1_0 1 Tf".
        if (!Found) {
          CustomFont = (TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(0);

          CustomFont.FResourceName = "T1_0";

          SBPDFCore.addReferenceToDictionary(Font,CustomFont.getResourceName(),nestedVars.$parentfp.$self.createReference(CustomFont.FObjNum,CustomFont.FGenNum));

        }

        Resources.add(SBUtils.bytesOfString("Font"),Font);

        ProcSet = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        SBPDFCore.addNameObjectToArray(ProcSet,"PDF");

        SBPDFCore.addNameObjectToArray(ProcSet,"Text");

        Resources.add(SBUtils.bytesOfString("ProcSet"),ProcSet);

        // add images to document

        if ((Sig.getWidgetProps().FImageList.getCount() > 0) || (Sig.getWidgetProps().getBackgroundStyle().fpcOrdinal() == 2)) {
          XObjDict = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

          if (Sig.getWidgetProps().getBackgroundStyle().fpcOrdinal() == 2) {
            BGXObj = Sig.getWidgetProps().getBackground().addToDocument(nestedVars.$parentfp.$self);

            SBPDFCore.addReferenceToDictionary(XObjDict,"SBBgImg",nestedVars.$parentfp.$self.createReference(BGXObj.getObjNumber(),BGXObj.getGenNumber()));

          }

          last = Sig.getWidgetProps().FImageList.getCount()-1;

          for (i = 0; i <= last; i++) {
            Img = (TElPDFImage)Sig.getWidgetProps().FImageList.getItem(i);

            Img.addToDocument(nestedVars.$parentfp.$self);

            // Images without a resource name are still added to the document but cannot be
            // referenced from the content stream.
            if ((Img.getResourceName() == null ? 0 : Img.getResourceName().length()) > 0) SBPDFCore.addReferenceToDictionary(XObjDict,Img.getResourceName(),nestedVars.$parentfp.$self.createReference(Img.FObjNum,Img.FGenNum));

          }

          XObjDict.setRender(true);

          // Without a custom appearance, the n2 content comes from the template below.
          // insertCustomSignatureStrings fills its %f/%s placeholders. A non-empty custom
          // appearance is used byte for byte instead, and n2 is compressed only when
          // CompressWidgetData is set.
          Resources.add(SBUtils.bytesOfString("XObject"),XObjDict);

        }

        // widget content: custom appearance or generated text

        if ((Sig.getWidgetProps().getCustomAppearance() == null ? 0 : Sig.getWidgetProps().getCustomAppearance().length) != 0) N2Stream.setStream(Sig.getWidgetProps().getCustomAppearance());
        else {
          // default text
          N2Stream.setStream(SBUtils.bytesOfString(insertCustomSignatureStrings(nestedVars.$parentfp, Sig, "q\r\n" +
  "%f 0 0 %f 1 1 cm\r\n" +
  "%sQ\r\n" +
  "q\r\n" +
  "%f 0 0 %f 1 1 cm\r\n" +
  "1 1 %f %f re\r\n" +
  "W* n\r\n" +
  "q\r\n" +
  "1 0 0 1 1 1 cm\r\n" +
  "0 0 %f %f re\r\n" +
  "W n\r\n" +
  "1 0 0 1 -1 -1 cm\r\n" +
  "0 g\r\n" +
  "1 i\r\n", "Q\r\n" +
  "Q\r\n" +
  "\r\n", "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "0 -1.2 TD\r\n" +
  "%sET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "", "q\r\n" +
  "BT\r\n" +
  "/%s 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "")));
        }

        // compress if needed

        if (Sig.getWidgetProps().getCompressWidgetData()) SBPDFCore.compressStream(N2Stream, false);

      }

    } finally {
      // Releases the strings filled by getSignatureInfo. This runs on both success and exception.
      String[] releaseRef = { header };
      SBUtils.releaseString(releaseRef);
      header = releaseRef[0];

      releaseRef = new String[] { signerInfo };
      SBUtils.releaseString(releaseRef);
      signerInfo = releaseRef[0];

      releaseRef = new String[] { alg };
      SBUtils.releaseString(releaseRef);
      alg = releaseRef[0];

    }

  }


// Creates the form XObject stream used as the normal appearance of a signature widget.
public static final TElPDFStream createNStream(CreateSignatureWidgetAppearanceVars scope)
{
    // The stream is a Form XObject with an identity Matrix and a 100 by 100 BBox at the origin, so
    // its content is drawn in unscaled units within that box.
    TElPDFStream result = null;
    TElPDFDictionary Resources = null;
    TElPDFArray Matrix = null;
    TElPDFArray BBox = null;
    TElPDFArray ProcSet = null;
    result = SBPDFCore.createStream(scope.$parentfp.$self.FPDFFile);
    SBPDFCore.addNameObjectToDictionary(result.getDict(), "Subtype", "Form");
    Matrix = new TElPDFArray(scope.$parentfp.$self.FPDFFile);
    // The six values 1 0 0 1 0 0 form the identity transformation matrix.
    SBPDFCore.addRealObjectToArray(Matrix, 1.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    SBPDFCore.addRealObjectToArray(Matrix, 1.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    result.getDict().add(SBUtils.bytesOfString("Matrix"), Matrix);
    SBPDFCore.addNameObjectToDictionary(result.getDict(), "Type", "XObject");
    BBox = new TElPDFArray(scope.$parentfp.$self.FPDFFile);
    SBPDFCore.addRealObjectToArray(BBox, 0.0);
    SBPDFCore.addRealObjectToArray(BBox, 0.0);
    SBPDFCore.addRealObjectToArray(BBox, 100.0);
    SBPDFCore.addRealObjectToArray(BBox, 100.0);
    result.getDict().add(SBUtils.bytesOfString("BBox"), BBox);
    SBPDFCore.addIntObjectToDictionary(result.getDict(), "FormType", 1);
    Resources = new TElPDFDictionary(scope.$parentfp.$self.FPDFFile);
    Resources.setRender(true);
    result.getDict().add(SBUtils.bytesOfString("Resources"), Resources);
    // The ProcSet array holds only the PDF procedure set.
    ProcSet = new TElPDFArray(scope.$parentfp.$self.FPDFFile);
    SBPDFCore.addNameObjectToArray(ProcSet, "PDF");
    Resources.add(SBUtils.bytesOfString("ProcSet"), ProcSet);
    return result;
}

public static final void createInvisibleSignatureWidgetAppearance(PreCalculateSignaturesVars scope, TElPDFDictionary V)
{
    TElPDFDictionary AP = null;

    AP = new TElPDFDictionary(scope.$self.FPDFFile);
    AP.setRender(true);
    // Any existing AP entry is removed first, so V ends up with only the new empty appearance
    // dictionary and the widget draws nothing.
    if (V.getItemByName("AP") != null)
        V.removeItemByName("AP");
    V.add(SBUtils.bytesOfString("AP"), AP);
}

// Generate a unique signature name.
public static final String generateSignatureName(PreCalculateSignaturesVars scope)
{
	String result = "";
	String name = "";
	int index = 0;
	
	try
	{
		// Candidates are tried as Signature1, Signature2 and so on. If Signature1 and Signature2
		// are already in FUsedSignatureNames, the result is Signature3.
		index = 1;
		// The loop ends only when it finds a free name. Recording that name means later calls
		// never return it again.
		while (true)
		{
			name = "Signature" + SBStrUtils.intToStr(index);
			if (scope.$self.FUsedSignatureNames.indexOf(name) == -1)
			{
				result = name;
				scope.$self.FUsedSignatureNames.add(name);
				return result;
			}
			index++;
		}
	}
	finally
	{
		String[] nameRef = new String[] { name };
		SBUtils.releaseString(nameRef);
		name = nameRef[0];
	}
}

// Adds a default appearance string and default resources (Helvetica and
// ZapfDingbats fonts with their encoding) to the form dictionary when missing.
public static final void setupAcrobatWorkaroundForSignature(PreCalculateSignaturesVars scope, TElPDFDictionary FormDict)
{
	TElPDFDictionary Field = null;
	TElPDFDictionary SubField = null;
	TElPDFArray Diff = null;
	int objNum1 = 0;
	int objNum2 = 0;
	int objNum3 = 0;
	int genNum1 = 0;
	int genNum2 = 0;
	int genNum3 = 0;
	objNum1 = 0;
	objNum2 = 0;
	objNum3 = 0;
	genNum1 = 0;
	genNum2 = 0;
	genNum3 = 0;
	byte[] defaultAppearance = SBPDFCore.getStringObjectFromDictionary(FormDict, "DA", false);
	// A null DA and a zero-length DA are both treated as missing.
	if ((defaultAppearance != null ? defaultAppearance.length : 0) == 0)
		SBPDFCore.addStringObjectToDictionary(FormDict, "DA", SBUtils.bytesOfString("/Helv 0 Tf 0 g "), TPDFStringEncoding.seBinary);
	if (SBPDFCore.getDictionaryObjectFromDictionary(FormDict, "DR", false) == null)
	{
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Encoding");
		Diff = new TElPDFArray(scope.$self.FPDFFile);
		Diff.setRender(true);
		// The Differences array is left empty.
		Field.add(SBUtils.bytesOfString("Differences"), Diff);
		Field.setRender(true);
		// createIndirectObject returns the new object and generation numbers through these
		// one-element arrays.
		int[] objNumRef = new int[] { objNum1 };
		int[] genNumRef = new int[] { genNum1 };
		scope.$self.createIndirectObject(Field, objNumRef, genNumRef);
		objNum1 = objNumRef[0];
		genNum1 = genNumRef[0];
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(Field, "Subtype", "Type1");
		SBPDFCore.addNameObjectToDictionary(Field, "Name", "Helv");
		SBPDFCore.addNameObjectToDictionary(Field, "BaseFont", "Helvetica");
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Font");
		Field.add(SBUtils.bytesOfString("Encoding"), scope.$self.createReference(objNum1, genNum1));
		Field.setRender(true);
		objNumRef = new int[] { objNum2 };
		genNumRef = new int[] { genNum2 };
		scope.$self.createIndirectObject(Field, objNumRef, genNumRef);
		objNum2 = objNumRef[0];
		genNum2 = genNumRef[0];
		// Unlike Helv, the ZaDb font gets no Encoding entry.
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(Field, "Subtype", "Type1");
		SBPDFCore.addNameObjectToDictionary(Field, "Name", "ZaDb");
		SBPDFCore.addNameObjectToDictionary(Field, "BaseFont", "ZapfDingbats");
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Font");
		Field.setRender(true);
		objNumRef = new int[] { objNum3 };
		genNumRef = new int[] { genNum3 };
		scope.$self.createIndirectObject(Field, objNumRef, genNumRef);
		objNum3 = objNumRef[0];
		genNum3 = genNumRef[0];
		// DR maps the names Helv and ZaDb to the two font objects. The names match the /Helv used
		// in the default DA string.
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SubField = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addReferenceToDictionary(SubField, "Helv", scope.$self.createReference(objNum2, genNum2));
		SBPDFCore.addReferenceToDictionary(SubField, "ZaDb", scope.$self.createReference(objNum3, genNum3));
		SubField.setRender(true);
		Field.add(SBUtils.bytesOfString("Font"), SubField);
		SubField = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addReferenceToDictionary(SubField, "PDFDocEncoding", scope.$self.createReference(objNum1, genNum1));
		SubField.setRender(true);
		Field.add(SBUtils.bytesOfString("Encoding"), SubField);
		Field.setRender(true);
		((TElPDFDictionary) scope.AcroForm).add(SBUtils.bytesOfString("DR"), Field);
	}
}

// Gives every other page that shares this page's Annots array its own copy of that array.
public static final void excludeDuplicateAnnotsReferences(PreCalculateSignaturesVars scope, TElPDFObject page)
{
        TElPDFObject currPage = null;
        TElPDFObject newAnnots = null;
        TElPDFObject baseAnnots = null;
        TElPDFObject pageAnnots = null;
        TElPDFArray baseAnnotsArr = null;
        int ObjNum = 0;
        int GenNum = 0;
        int pageIndex = 0;
        int annotIndex = 0;
        // Nothing happens unless the page is indirect and its Annots entry is a reference to an
        // indirect array.
        if (page instanceof TElPDFIndirect)
        {
                ObjNum = 0;
                GenNum = 0;
                baseAnnots = ((TElPDFDictionary)((TElPDFIndirect)page).getObj()).getItemByName("Annots");
                if ((baseAnnots != null) && (baseAnnots instanceof TElPDFRef))
                {
                        baseAnnots = ((TElPDFRef)baseAnnots).getObj();
                        if ((baseAnnots != null) && (((TElPDFIndirect)baseAnnots).getObj() instanceof TElPDFArray))
                        {
                                baseAnnotsArr = (TElPDFArray)((TElPDFIndirect)baseAnnots).getObj();
                                for (pageIndex = 0; pageIndex <= scope.$self.getPageInfoCount() - 1; pageIndex++)
                                {
                                        currPage = scope.$self.getPageInfo(pageIndex).FPageObj;
                                        // The parent of FPageObj is compared and edited here, not
                                        // FPageObj itself.
                                        currPage = currPage.getParent();
                                        // The page in scope.Page keeps the original array. Every
                                        // other page whose Annots resolves to the same object gets
                                        // a copy.
                                        if (!(scope.Page == currPage) && currPage instanceof TElPDFIndirect)
                                        {
                                                pageAnnots = ((TElPDFDictionary)(((TElPDFIndirect)currPage).getObj())).getItemByName("Annots");
                                                // Sharing is detected by object identity of the
                                                // resolved array, not by comparing contents.
                                                if ((pageAnnots != null) && (pageAnnots instanceof TElPDFRef) && (((TElPDFRef)pageAnnots).getObj() == baseAnnots))
                                                {
                                                        // The copy holds new references to the same
                                                        // annotation objects, so the annotations themselves
                                                        // are still shared. Entries that are not references
                                                        // are dropped.
                                                        newAnnots = new TElPDFArray(scope.$self.FPDFFile);
                                                        for (annotIndex = 0; annotIndex <= baseAnnotsArr.getCount() - 1; annotIndex++)
                                                        {
                                                                if (baseAnnotsArr.getItems((int)annotIndex) instanceof TElPDFRef)
                                                                        ((TElPDFArray)newAnnots).add(scope.$self.createReference(((TElPDFRef)baseAnnotsArr.getItems((int)annotIndex)).getObjNumber(), ((TElPDFRef)baseAnnotsArr.getItems((int)annotIndex)).getGenNumber()));
                                                        }
                                                        ((TElPDFArray)newAnnots).setRender(true);
                                                        // Each sharing page gets its own new indirect array,
                                                        // and ObjNum and GenNum are overwritten on every
                                                        // copy.
                                                        int[] objNumRef = new int[] { ObjNum };
                                                        int[] genNumRef = new int[] { GenNum };
                                                        scope.$self.createIndirectObject(newAnnots, objNumRef, genNumRef);
                                                        ObjNum = objNumRef[0];
                                                        GenNum = genNumRef[0];
                                                        ((TElPDFDictionary)((TElPDFIndirect)currPage).getObj()).setItemByName("Annots", scope.$self.createReference(ObjNum, GenNum));
                                                        ((TElPDFIndirect)currPage).xrefAdd();
                                                }
                                        }
                                }
                        }
                }
        }
}

    /**
     * Finishes the first signature that is neither calculated nor an empty field. It writes its
     * reference digests, ByteRange and signature value in place into FStream, then returns. Throws
     * if that signature has no handler, if the ByteRange window has an unexpected size, or if the
     * signature does not fit.
     */
    protected final void insertActualSignatureInformation(boolean IncrementalUpdate) {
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
                                                writeChunkToStream(nestedVars, nestedVars.$self.FStream, DigestOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);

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
                                                writeChunkToStream(nestedVars, nestedVars.$self.FStream, LocationOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);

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
                    writeChunkToStream(nestedVars, nestedVars.$self.FStream, ByteRangeOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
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
                    hashStreamChunk(nestedVars, Sig.getHandler(), (int)B1, (int)B2);
                    hashStreamChunk(nestedVars, Sig.getHandler(), (int)B3, (int)B4);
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
                    writeChunkToStream(nestedVars, nestedVars.$self.FStream, DigestOffset, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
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
    public static final void writeChunkToStream(InsertActualSignatureInformationVars parentFp, TElStream Stream, long Offset, byte[] Buffer, int StartIndex, int Size) {
        long OldPos = 0L;
        OldPos = Stream.getPosition();
        Stream.setPosition(Offset);
        Stream.write(Buffer, StartIndex, Size);
        Stream.setPosition(OldPos);
    }







    /*
     * Hashes stream chunk with given security handler.
     */
    public static final void hashStreamChunk(
		final InsertActualSignatureInformationVars frame, 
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
									result.insert(Math.min(J + I + 1, result.getCount()), ObjCh);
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
    	GetSignatureContentsObjVars frame = new GetSignatureContentsObjVars(); 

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
							expandFields(frame, Fields);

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
    public static final void expandFields(GetSignatureContentsObjVars frame, ArrayList F) 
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


	  /**
	   * Returns the stream from the OnCreateTemporaryStream handler, or a new memory stream when
	   * there is no handler or it leaves Stream null. FDestroyTempStream records whether the
	   * document must free the stream: the handler's FreeOnClose, or true for the fallback.
	   */
	  protected final TElStream createTemporaryStream() {
	    TElPDFCreateTemporaryStreamEventParams Params;
	    Params = null;
	    // The flag and the stream are reset first so a previous stream's settings never carry over
	    // when the handler supplies nothing.
	    TSBBoolean.assign(false).fpcDeepCopy(FDestroyTempStream);
	    FTempStream = null;
	    if (FOnCreateTemporaryStream.method.code != null) {
	      Params = new TElPDFCreateTemporaryStreamEventParams();
	      try {
	        FOnCreateTemporaryStream.invoke(this, Params);
	        FTempStream = Params.Stream;
	        TSBBoolean.assign(Params.FreeOnClose).fpcDeepCopy(FDestroyTempStream);
	      } finally {
	        Object[] tempObjArray = new Object[] { Params };
	        // Params is freed even when the handler throws.
	        SBUtils.freeAndNil(tempObjArray);
	        Params = (TElPDFCreateTemporaryStreamEventParams) tempObjArray[0];
	      }
	    }
	    // Fall back to an in-memory stream that the document owns
	    if (FTempStream == null) {
	      FTempStream = new TElMemoryStream();
	      TSBBoolean.assign(true).fpcDeepCopy(FDestroyTempStream);
	    }
	    return FTempStream;
	  }

	  protected final void clearDocumentRequirements() {
	    int I;
	    // Each slot is set to null right after its object is freed, so the list never holds a
	    // freed object; an empty list skips the loop.
	    for (int _I = 0, _stop = FDocumentRequirements.getCount() - 1; _I <= _stop; _I++) {
	      I = _I;
	      ((TElPDFRequirement) FDocumentRequirements.getItem(I)).Free();
	      FDocumentRequirements.setItem(I, null);
	    }
	    ((java.util.ArrayList) FDocumentRequirements).clear();
	  }

	  protected final void clearPageInfos() {
	    int I;
	    for (int _I = 0, _stop = FPageInfos.getCount() - 1; _I <= _stop; _I++) {
	      I = _I;
	      ((TElPDFPageInfo) FPageInfos.getItem(I)).Free();
	      FPageInfos.setItem(I, null);
	    }
	    ((java.util.ArrayList) FPageInfos).clear();
	  }

	  protected final void clearEmptySignatureFields() {
	    int I;
	    for (int _I = 0, _stop = FEmptySigFields.getCount() - 1; _I <= _stop; _I++) {
	      I = _I;
	      ((TElPDFSignatureInfo) FEmptySigFields.getItem(I)).Free();
	      FEmptySigFields.setItem(I, null);
	    }
	    ((java.util.ArrayList) FEmptySigFields).clear();
	  }

	  /**
	   * Handlers are freed only when the document owns them; otherwise the list is just emptied
	   * and FHandler is kept.
	   */
	  protected final void clearActivatedSecurityHandlers() {
	    TElPDFSecurityHandler hndlr;
	    int I;
	    if (FOwnActivatedSecurityHandlers) {
	      // FHandler is dropped before freeing so it is not left referring to a handler freed
	      // below.
	      FHandler = null;
	      for (int _I = 0, _stop = FActivatedSecurityHandlers.getCount() - 1; _I <= _stop; _I++) {
	        I = _I;
	        hndlr = (TElPDFSecurityHandler) FActivatedSecurityHandlers.getItem(I);
	        FActivatedSecurityHandlers.setItem(I, null);
	        Object[] tempObjArray = new Object[] { hndlr };
	        SBUtils.freeAndNil(tempObjArray);
	        hndlr = (TElPDFSecurityHandler) tempObjArray[0];
	      }
	    }
	    ((java.util.ArrayList) FActivatedSecurityHandlers).clear();
	  }

	  /**
	   * Returns the document to its unopened state; close(false) runs before the lists and flags
	   * are cleared.
	   */
	  protected final void reset() {
	    close(false);
	    
	    clearSignatures();
	    clearRemovedSignatures();
	    FLastObjectNum = 0;
	    FUsedSignatureNames.clear();
	    FEncrypted = false;
	    FDecrypted = false;
	    FDecryptedObjectsCount = 0;
	    FSignAndEncrypt = false;
	    FOpened = false;
	    FSignatureUpdatePerformed = false;
	    FDocChangedBySecHandler = false;
	    clearActivatedSecurityHandlers();
	    clearDocumentRequirements();
	    clearPageInfos();
	    clearEmptySignatureFields();
	    clearAttachedFiles();
	    ((java.util.ArrayList) FRemovedAttachedFiles).clear();
	    FDSSRevocationInfo.clear();
	  }

	  /**
	   * Returns false only when Catalog/Names/Templates/Names resolves to a non-empty array; a
	   * missing entry or unexpected type at any step keeps the result true.
	   */
	  protected final boolean documentSupportsMDP() {
	    boolean result;
	    TElPDFDictionary Cat;
	    TElPDFObject Obj;
	    Cat = null;
	    Obj = null;
	    result = true;
	    Cat = getDocumentCatalog();
	    if (Cat != null) {
	      Obj = Cat.getItemByName("Names");
	      // Try to resolve indirect reference
	      if (Obj instanceof TElPDFRef) {
	        Obj = ((TElPDFRef) Obj).getObj().getObj();
	      }
	      if (Obj instanceof TElPDFDictionary) {
	        Obj = ((TElPDFDictionary) Obj).getItemByName("Templates");
	        // Try to resolve indirect reference
	        if (Obj instanceof TElPDFRef) {
	          Obj = ((TElPDFRef) Obj).getObj().getObj();
	        }
	        if (Obj instanceof TElPDFDictionary) {
	          Obj = ((TElPDFDictionary) Obj).getItemByName("Names");
	          // Try to resolve indirect reference
	          if (Obj instanceof TElPDFRef) {
	            Obj = ((TElPDFRef) Obj).getObj().getObj();
	          }
	          if (Obj instanceof TElPDFArray) {
	            if (((TElPDFArray) Obj).getCount() > 0) {
	              result = false;
	              
	            }
	          }
	          
	        }
	        
	      }
	      
	    }
	    return result;
	  }

	  /**
	   * Prepares the document for an MDP signature. If the AcroForm DR entry refers to the same
	   * indirect object as any page's Resources, DR is pointed at a fresh indirect copy so the two
	   * no longer share one object. When the legal content attestation is included, the catalog's
	   * Legal dictionary is then filled in.
	   */
	  protected final void normalizeDocumentForMDP() {
	    TElPDFDictionary Dict;
	    TElPDFDictionary NewResDict;
	    TElPDFObject Obj;
	    TElPDFObject TmpObj;
	    ArrayList ResRefs;
	    TElPDFObject ResDict;
	    TElPDFObject AcroFormDict;
	    TElPDFDictionary Cat;
	    TElPDFDictionary Legal;
	    int ObjNum;
	    int GenNum;
	    int I;
	    boolean NeedsCloning;
	    Dict = null;
	    NewResDict = null;
	    Obj = null;
	    TmpObj = null;
	    ResRefs = null;
	    ResDict = null;
	    AcroFormDict = null;
	    Cat = null;
	    Legal = null;
	    ObjNum = 0;
	    GenNum = 0;
	    I = 0;
	    NeedsCloning = false;
	    
	    ObjNum = 0;
	    GenNum = 0;
	    ResRefs = new ArrayList();
	    try {
	      /* Collect the indirectly referenced page resource dicts. */
	      for (int _I = 0, _stop = getPageInfoCount() - 1; _I <= _stop; _I++) {
	        I = _I;
	        // A page without its own Resources entry may inherit one from an ancestor through
	        // Parent.
	        Dict = getPageInfo(I).FPageObj;
	        ResDict = Dict.getItemByName("Resources");
	        if (ResDict == null) {
	          Obj = Dict.getItemByName("Parent");
	          // Walks up the page tree and stops at the first ancestor carrying Resources, or at
	          // any entry that is not a dictionary after resolving.
	          while (Obj != null) {
	            // Try to resolve indirect references
	            if (Obj instanceof TElPDFRef) {
	              Obj = ((TElPDFRef) Obj).getObj().getObj();
	            }
	            if (!(Obj instanceof TElPDFDictionary)) {
	              break;
	              
	            }
	            TmpObj = ((TElPDFDictionary) Obj).getItemByName("Resources");
	            if (TmpObj != null) {
	              ResDict = TmpObj;
	              break;
	              
	            }
	            Obj = ((TElPDFDictionary) Obj).getItemByName("Parent");
	          }
	        }
	        // Only indirect resources are collected, since a direct dictionary cannot be the
	        // object DR refers to.
	        if (ResDict instanceof TElPDFRef) {
	          ResRefs.add(ResDict);
	          
	        }
	      }
	      /* Check DR dict in AcroForm. */
	      Obj = FPDFFile.getTrailer().getItemByName("Root");
	      if (Obj != null) {
	        if (Obj instanceof TElPDFRef) {
	          if (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary) {
	            AcroFormDict = ((TElPDFDictionary) ((TElPDFRef) Obj).getObj().getObj()).getItemByName("AcroForm");
	            // Try to resolve indirect references
	            if (AcroFormDict instanceof TElPDFRef) {
	              AcroFormDict = ((TElPDFRef) AcroFormDict).getObj().getObj();
	            }
	            if (AcroFormDict instanceof TElPDFDictionary) {
	              Obj = ((TElPDFDictionary) AcroFormDict).getItemByName("DR");
	              NeedsCloning = false;
	              if (Obj instanceof TElPDFRef) {
	                for (int _I = 0, _stop = ResRefs.getCount() - 1; _I <= _stop; _I++) {
	                  I = _I;
	                  // A DR reference counts as shared only when both its object and generation
	                  // numbers match a collected page resource reference.
	                  if (((TElPDFRef) Obj).getObjNumber() == ((TElPDFRef) ResRefs.getItem(I)).getObjNumber() && ((TElPDFRef) Obj).getGenNumber() == ((TElPDFRef) ResRefs.getItem(I)).getGenNumber()) {
	                    NeedsCloning = true;
	                    break;
	                    
	                  }
	                }
	              }
	              if (NeedsCloning) {
	                // First, read the item
	                if (Obj instanceof TElPDFRef) {
	                  Obj = ((TElPDFRef) Obj).getObj().getObj();
	                }
	                if (Obj instanceof TElPDFDictionary) {
	                  NewResDict = (TElPDFDictionary) ((TElPDFDictionary) Obj).createCopy();
	                  NewResDict.setRender(true);
	                  int[] objNumRef = new int[] { ObjNum };
	                  int[] genNumRef = new int[] { GenNum };
	                  // The object and generation numbers come back through one-element arrays,
	                  // and the new DR reference is built from them.
	                  createIndirectObject(NewResDict, objNumRef, genNumRef);
	                  ObjNum = objNumRef[0];
	                  GenNum = genNumRef[0];
	                  ((TElPDFDictionary) AcroFormDict).setItemByName("DR", createReference(ObjNum, GenNum));
	                }
	              }
	            }
	          }
	          
	        }
	        
	      }
	      
	    } finally {
	      // ResRefs is released even when collecting or cloning throws.
	      Object[] tempObjArray = new Object[] { ResRefs };
	      SBUtils.freeAndNil(tempObjArray);
	      ResRefs = (ArrayList) tempObjArray[0];
	    }
	    if (FLegalContentAttestation.FInclude) {
	      Cat = getDocumentCatalog();
	      if (Cat != null) {
	        Legal = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "Legal", false);
	        // An existing Legal dictionary is reused; otherwise a new indirect one is created and
	        // linked from the catalog before the entries below are added.
	        if (Legal == null) {
	          Legal = new TElPDFDictionary(FPDFFile);
	          Legal.setRender(true);
	          int[] objNumRef = new int[] { ObjNum };
	          int[] genNumRef = new int[] { GenNum };
	          createIndirectObject(Legal, objNumRef, genNumRef);
	          ObjNum = objNumRef[0];
	          GenNum = genNumRef[0];
	          Cat.setItemByName("Legal", createReference(ObjNum, GenNum));
	        }
	        // A negative count means the entry is left out; zero is written.
	        if (FLegalContentAttestation.FJavascriptActions >= 0) {
	          Legal.addInt("JavaScriptActions", FLegalContentAttestation.FJavascriptActions, true);
	        }
	        if (FLegalContentAttestation.FLaunchActions >= 0) {
	          Legal.addInt("LaunchActions", FLegalContentAttestation.FLaunchActions, true);
	        }
	        if (FLegalContentAttestation.FURIActions >= 0) {
	          Legal.addInt("URIActions", FLegalContentAttestation.FURIActions, true);
	        }
	        if (FLegalContentAttestation.FMovieActions >= 0) {
	          Legal.addInt("MovieActions", FLegalContentAttestation.FMovieActions, true);
	        }
	        if (FLegalContentAttestation.FSoundActions >= 0) {
	          Legal.addInt("SoundActions", FLegalContentAttestation.FSoundActions, true);
	        }
	        if (FLegalContentAttestation.FHideAnnotationActions >= 0) {
	          Legal.addInt("HideAnnotationActions", FLegalContentAttestation.FHideAnnotationActions, true);
	        }
	        if (FLegalContentAttestation.FGoToRemoteActions >= 0) {
	          Legal.addInt("GoToRemoteActions", FLegalContentAttestation.FGoToRemoteActions, true);
	        }
	        if (FLegalContentAttestation.FAlternateImages >= 0) {
	          Legal.addInt("AlternateImages", FLegalContentAttestation.FAlternateImages, true);
	        }
	        if (FLegalContentAttestation.FExternalStreams >= 0) {
	          Legal.addInt("ExternalStreams", FLegalContentAttestation.FExternalStreams, true);
	        }
	        if (FLegalContentAttestation.FTrueTypeFonts >= 0) {
	          Legal.addInt("TrueTypeFonts", FLegalContentAttestation.FTrueTypeFonts, true);
	        }
	        if (FLegalContentAttestation.FExternalRefXObjects >= 0) {
	          Legal.addInt("ExternalRefXobjects", FLegalContentAttestation.FExternalRefXObjects, true);
	        }
	        if (FLegalContentAttestation.FExternalOPIDicts >= 0) {
	          Legal.addInt("ExternalOPIdicts", FLegalContentAttestation.FExternalOPIDicts, true);
	        }
	        if (FLegalContentAttestation.FNonEmbeddedFonts >= 0) {
	          Legal.addInt("NonEmbeddedFonts", FLegalContentAttestation.FNonEmbeddedFonts, true);
	        }
	        if (FLegalContentAttestation.FDevDepGSOP >= 0) {
	          Legal.addInt("DevDepGS_OP", FLegalContentAttestation.FDevDepGSOP, true);
	        }
	        if (FLegalContentAttestation.FDevDepGSHT >= 0) {
	          Legal.addInt("DevDepGS_HT", FLegalContentAttestation.FDevDepGSHT, true);
	        }
	        if (FLegalContentAttestation.FDevDepGSTR >= 0) {
	          Legal.addInt("DevDepGS_TR", FLegalContentAttestation.FDevDepGSTR, true);
	        }
	        if (FLegalContentAttestation.FDevDepGSUCR >= 0) {
	          Legal.addInt("DevDepGS_UCR", FLegalContentAttestation.FDevDepGSUCR, true);
	        }
	        if (FLegalContentAttestation.FDevDepGSBG >= 0) {
	          Legal.addInt("DevDepGS_BG", FLegalContentAttestation.FDevDepGSBG, true);
	        }
	        if (FLegalContentAttestation.FDevDepGSFL >= 0) {
	          Legal.addInt("DevDepGS_FL", FLegalContentAttestation.FDevDepGSFL, true);
	        }
	        if (FLegalContentAttestation.FAnnotations >= 0) {
	          Legal.addInt("Annotations", FLegalContentAttestation.FAnnotations, true);
	        }
	        // OptionalContent is written only when true.
	        if (FLegalContentAttestation.FOptionalContent) {
	          Legal.addBoolean("OptionalContent", FLegalContentAttestation.FOptionalContent, true);
	        }
	        // A null or empty attestation string is not written.
	        if ((FLegalContentAttestation.FAttestation == null ? 0 : FLegalContentAttestation.FAttestation.length()) > 0) {
	          Legal.addString("Attestation", FLegalContentAttestation.FAttestation, TPDFStringEncoding.seBinary, true);
	        }
	      }
	      
	    }
	  }

	  protected final void clearRemovedSignatures() {
	    int I;
	    for (int _I = 0, _stop = FRemovedSignatures.getCount() - 1; _I <= _stop; _I++) {
	      I = _I;
	      ((TElPDFRemovedSignatureInfo) FRemovedSignatures.getItem(I)).Free();
	      FRemovedSignatures.setItem(I, null);
	    }
	    ((java.util.ArrayList) FRemovedSignatures).clear();
	  }

	  /**
	   * Forwards file progress to OnProgress and returns its result, or false when no handler is
	   * set.
	   */
	  protected final boolean handlePDFFileProgress(TObject Sender, int Percent) {
	    boolean result;
	    result = false;
	    if (FOnProgress.method.code != null) {
	      result = FOnProgress.invoke(this, Percent);
	    }
	    return result;
	  }

	  /**
	   * Frees both the current and the removed attachments.
	   */
	  protected final void clearAttachedFiles() {
	    int I;
	    for (int _I = 0, _stop = FAttachedFiles.getCount() - 1; _I <= _stop; _I++) {
	      I = _I;
	      ((TElPDFFileAttachment) FAttachedFiles.getItem(I)).Free();
	      FAttachedFiles.setItem(I, null);
	    }
	    for (int _I = 0, _stop = FRemovedAttachedFiles.getCount() - 1; _I <= _stop; _I++) {
	      I = _I;
	      ((TElPDFFileAttachment) FRemovedAttachedFiles.getItem(I)).Free();
	      FRemovedAttachedFiles.setItem(I, null);
	    }
	    ((java.util.ArrayList) FAttachedFiles).clear();
	    ((java.util.ArrayList) FRemovedAttachedFiles).clear();
	  }

	  /**
	   * Rebuilds RevInfo from the catalog's DSS dictionary. RevInfo is cleared first, so it stays
	   * empty when there is no DSS. Only array entries that are indirect references to streams are
	   * read; other entries are skipped.
	   */
	  protected final void extractRevocationInfoFromDSS(TElPDFPublicKeyRevocationInfo RevInfo) {
	    byte[] V;
	    TElPDFDictionary Cat;
	    TElPDFDictionary DSSDict;
	    TElPDFArray Arr;
	    TElX509Certificate Cert;
	    int I;
	    int Idx;
	    int R;
	    V = new byte[0];
	    Cat = null;
	    DSSDict = null;
	    Arr = null;
	    Cert = null;
	    I = 0;
	    Idx = 0;
	    R = 0;
	    try {
	      RevInfo.clear();
	      Cat = getDocumentCatalog();
	      DSSDict = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "DSS", false);
	      if (DSSDict != null) {
	        // First, process certificates
	        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "Certs", false);
	        if (Arr != null) {
	          for (int _I = 0, _stop = (int) (Arr.getCount() - 1); _I <= _stop; _I++) {
	            I = _I;
	            if ((Arr.getItems(I) instanceof TElPDFRef) && (((TElPDFRef) Arr.getItems(I)).getObj() != null) && (((TElPDFRef) Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream)) {
	              V = ((TElPDFStream) ((TElPDFRef) Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
	              Cert = new TElX509Certificate(null);
	              try {
	                Cert.loadFromBuffer(V, 0, V != null ? V.length : 0);
	                RevInfo.getCertificates().add(Cert, true);
	              } catch (Exception e) {
	                {
	                  // Whether the error propagates is left to the default handler; when it is
	                  // swallowed, the certificate is skipped and the loop goes on.
	                  if (SBUtils.defaultExceptionHandler(e)) {
	                    throw e;
	                  }
	                }
	              }
	              
	              finally {
	                // The temporary certificate is freed on every path, after it has been handed
	                // to the certificate list.
	                Object[] tempObjArray = new Object[] { Cert };
	                SBUtils.freeAndNil(tempObjArray);
	                Cert = (TElX509Certificate) tempObjArray[0];
	              }
	            }
	          }
	        }
	        
	        // Next, process OCSPs
	        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "OCSPs", false);
	        if (Arr != null) {
	          for (int _I = 0, _stop = (int) (Arr.getCount() - 1); _I <= _stop; _I++) {
	            I = _I;
	            if ((Arr.getItems(I) instanceof TElPDFRef) && (((TElPDFRef) Arr.getItems(I)).getObj() != null) && (((TElPDFRef) Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream)) {
	              V = ((TElPDFStream) ((TElPDFRef) Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
	              // OCSP responses are stored as raw decompressed bytes without being parsed.
	              Idx = RevInfo.addOCSPResponse();
	              RevInfo.setOCSPResponse(Idx, V);
	            }
	          }
	        }
	        
	        // Finally, processs the CRLs
	        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "CRLs", false);
	        if (Arr != null) {
	          for (int _I = 0, _stop = (int) (Arr.getCount() - 1); _I <= _stop; _I++) {
	            I = _I;
	            if ((Arr.getItems(I) instanceof TElPDFRef) && (((TElPDFRef) Arr.getItems(I)).getObj() != null) && (((TElPDFRef) Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream)) {
	              V = ((TElPDFStream) ((TElPDFRef) Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
	              // The CRL slot is added before parsing and dropped again on a nonzero load
	              // result or a rethrown exception, so RevInfo keeps only CRLs that loaded.
	              Idx = RevInfo.addCRL();
	              // R starts at -1 so that an exception the default handler swallows still leaves
	              // a nonzero code, and the empty CRL slot is removed below.
	              R = -1;
	              try {
	                R = RevInfo.getCRL(Idx).loadFromBuffer(V);
	              } catch (Exception e) {
	                {
	                  if (SBUtils.defaultExceptionHandler(e)) {
	                    RevInfo.removeCRL(Idx);
	                    throw e;
	                  }
	                }
	              }
	              if (R != 0) {
	                RevInfo.removeCRL(Idx);
	              }
	            }
	          }
	        }
	        
	      }
	      
	    } finally {
	      // V is released on every exit, including when an error is rethrown.
	      byte[][] tempByteArray = new byte[][] { V };
	      SBUtils.releaseArray(tempByteArray);
	      V = tempByteArray[0];
	    }
	  }

	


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
			if (TSBBoolean.assign(FDestroyTempStream))
			{
				Object[] streamRef = new Object[] { FTempStream };
				SBUtils.freeAndNil(streamRef);
				FTempStream = (TElStream) streamRef[0];
			}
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
					reloadPDFFile(nestedVars, true, SignEncrypted);

				if (FPDFFile.getAssembleType().fpcOrdinal() == 0 && FDocChangedBySecHandler)
					reloadPDFFile(nestedVars, true, SignEncrypted);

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

					reloadPDFFile(nestedVars, true, SignEncrypted);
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
							reloadPDFFile(nestedVars, false, false);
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

	public static final void reloadInfo(CloseVars parentFrame) 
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
	public static final void reloadPDFFile(CloseVars parentFrame, boolean SavePDFFile,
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
			reloadInfo(parentFrame);

		if (SignEncrypted) 
		{
			// reloaded strings are decrypted to refresh the signature info and encrypted again
			document.enumerateStringsAndStreams(new TSBPDFCallbackFunc(document, "decryptCallback", new Class[] { TElPDFObject.class }), true, false, 0, null, false);
			document.FPDFFile.setOnDecryptStream(new TSBPDFCallbackFunc(document, "decryptCallback", new Class[] { TElPDFObject.class }));
			reloadInfo(parentFrame);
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
                SBUtils.setLength(bufRef, SigLen - 2);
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
            // The completed signature's string form must fit between the placeholder's brackets,
            // which SigLen counts too. A shorter one overwrites only the start of the placeholder,
            // and the remaining characters stay as they were.
            if ((ComplSigStr == null ? 0 : ComplSigStr.length()) > SigLen - 2)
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
