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
	static String preCalculateSignatures$$1464$setupAcrobatWorkaroundForSignature$$3617$APSTREAM_DATA = "/Tx BMC\r\nq\r\n1 1 %f %f re\r\nW\r\nn\r\nBT\r\n/Arial 10 Tf\r\n0 g\r\n2 2.3816 Td\r\n(%s) Tj\r\nET\r\nQ\r\nEMC\r\n";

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
		// Attached files are read only when the file is not encrypted.
		if (!FPDFFile.getEncrypted())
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
}
