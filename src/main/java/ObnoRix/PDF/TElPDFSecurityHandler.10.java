package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Base PDF security handler holding per-document encryption settings, the crypto objects and
 * object lists that Destroy frees.
 */
public class TElPDFSecurityHandler extends TSBBaseObject {

	ArrayList FIgnoredObjects;
	TSBPDFSecurityHandlerEncryptionMethod FStreamEncryptionMethod;
	TSBPDFSecurityHandlerEncryptionMethod FStringEncryptionMethod;
    
	ArrayList FHashedObjects;
	TElSymmetricCrypto FCrypto;
	TElSymmetricKeyMaterial FKeyMaterial;
	
	byte[] FSpool;
	String FCustomName;
	boolean FHashAnnots;
	
	
    /**
     * FDocument starts null in the constructor, so this and the two helpers below throw
     * NullPointerException until a document is assigned.
     */
    protected final TElPDFDictionary getDocumentCatalog() {
        TElPDFDictionary result = null;
        result = FDocument.getDocumentCatalog();
        return result;
    }

    
    protected final TElPDFIndirect createIndirectObject(TElPDFObject Obj, int[] ObjNum, int[] GenNum) {
        TElPDFIndirect result = null;
        result = FDocument.createIndirectObject(Obj, ObjNum, GenNum);
        return result;
    }


    protected final TElPDFRef createReference(int ObjNum, int GenNum) {
        TElPDFRef result = null;
        result = FDocument.createReference(ObjNum, GenNum);
        return result;
    }

    protected boolean FEncryptMetadata ;    
    protected TElPDFDocument FDocument;    
    protected TElPDFStream FMetadata;
    protected ArrayList FSigContents	;
    
    protected int FStreamEncryptionAlgorithm ;
    protected int FStringEncryptionAlgorithm ;
    protected int FStreamEncryptionKeyBits	;
    protected int FStringEncryptionKeyBits	;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    
    public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
        FCryptoProviderManager = Value;
    }

    
    /**
     * Stream and string settings start identical: the string algorithm copies the stream one, both
     * keys are 128 bits and both methods are emUnknown.
     */
    public TElPDFSecurityHandler() {
    	FEncryptMetadata = true;
        FStreamEncryptionAlgorithm = 28673;
        FStringEncryptionAlgorithm = FStreamEncryptionAlgorithm;
        FStreamEncryptionKeyBits = 128;
        FStringEncryptionKeyBits = 128;
        FStreamEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emUnknown;
    	FStringEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emUnknown;
        
        FIgnoredObjects = new  ArrayList();
        FHashedObjects = new ArrayList();
        FSigContents = new ArrayList();
        FCrypto = null;
        FKeyMaterial = null;
        // setLength writes through a one-element holder, so the result is read back from index 0;
        // FSpool starts with length 0.
        byte[][] FSpool_tmp = new byte[][] { FSpool };
        SBUtils.setLength(FSpool_tmp, 0);
        FSpool = FSpool_tmp[0];
        FCustomName = SBStrUtils.EmptyString;
        FHashAnnots = false;
        
        FDocument = null;
        FMetadata = null;
        FCryptoProviderManager = null;
        // Runs after every default is set, so any value initialize assigns takes precedence over
        // them.
        initialize();
    }


	@Override
	public void Destroy() {
	
		// Called first, while the crypto objects and lists still exist.
		finalizeHandler();
        // Each field goes through a one-element holder and is read back, so it keeps whatever
        // freeAndNil leaves there.
        Object[] FKeyMaterial_tmp = new Object[] { FKeyMaterial }; SBUtils.freeAndNil(FKeyMaterial_tmp);		
		FKeyMaterial = (TElSymmetricKeyMaterial) FKeyMaterial_tmp[0];
        Object[] FCrypto_tmp = new Object[] { FCrypto }; SBUtils.freeAndNil(FCrypto_tmp);        
        FCrypto = (TElSymmetricCrypto) FCrypto_tmp[0];
        Object[] FIgnoredObjects_tmp = new Object[] { FIgnoredObjects }; SBUtils.freeAndNil(FIgnoredObjects_tmp);
        FIgnoredObjects = (ArrayList) FIgnoredObjects_tmp[0];
        Object[] FHashedObjects_tmp = new Object[] { FHashedObjects }; SBUtils.freeAndNil(FHashedObjects_tmp);        
        FHashedObjects = (ArrayList) FHashedObjects_tmp[0];                
        Object[] FSigContents_tmp = new Object[] { FSigContents }; SBUtils.freeAndNil(FSigContents_tmp);        
        FSigContents = (ArrayList) FSigContents_tmp[0];
        String[] FCustomName_tmp = new String[] { FCustomName };
        SBUtils.releaseString(FCustomName_tmp);
        FCustomName = FCustomName_tmp[0];
        byte[][] FSpool_tmp = new byte[][] { FSpool };
        SBUtils.releaseArray(FSpool_tmp);
        FSpool = FSpool_tmp[0];
        
        
    	// The document, metadata stream and provider manager are dropped, not freed, unlike the
    	// objects above.
    	FDocument = null;
        FMetadata = null;
        FCryptoProviderManager = null;
        super.Destroy();
	}


	/**
	 * Clears only the ignored-object list; hashed objects and signature contents are kept.
	 */
	public void reset() {
		FIgnoredObjects.clear();
	}

	/**
	 * This class returns an empty name; getDescription below does the same.
	 */
	public String getName() {
		String result = "";
		result = SBStrUtils.EmptyString;
		return result;
	}

	public String getDescription() {
		String result = "";
		result = SBStrUtils.EmptyString;
		return result;
	}

	public int getStreamEncryptionAlgorithm() {
		int result = 0;
		result = FStreamEncryptionAlgorithm;
		
		return result;
	}
	
	public void setStreamEncryptionAlgorithm(int __fpc_newval__) {
		FStreamEncryptionAlgorithm = __fpc_newval__;
	}

	public int getStringEncryptionAlgorithm() {
		int result = 0;
		result = FStringEncryptionAlgorithm;		
		return result;
	}
	
	
	public void setStringEncryptionAlgorithm(int __fpc_newval__) {
		FStringEncryptionAlgorithm = __fpc_newval__;
	}

	public int getStreamEncryptionKeyBits() {
		int result = 0;
		result = FStreamEncryptionKeyBits;
		return result;
	}
	
	

	public int getStringEncryptionKeyBits() {
		int result = 0;
		result = FStringEncryptionKeyBits;
		return result;
	}
	

	public boolean getEncryptMetadata() {
		boolean result = false;
		result = FEncryptMetadata;
		return result;
	}

	public void setEncryptMetadata(boolean __fpc_newval__) {
		FEncryptMetadata = __fpc_newval__;
	}

	
	public String getCustomName() {
		String result = "";
		result = FCustomName;
		return result;
	}

	public void setCustomName(String __fpc_newval__) {
		FCustomName = __fpc_newval__;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager() {
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	@Override
	public TObject getTag() {
		TObject result = null;
		result = super.getTag();
		return result;
	}

	@Override
	public void setTag(TObject __fpc_newval__) {
		super.setTag(__fpc_newval__);
	}

	/**
	 * The class argument is not read; this always builds a plain TElPDFSecurityHandler.
	 */
	public static TElPDFSecurityHandler create__fpcvirtualclassmethod__(java.lang.Class<? extends TElPDFSecurityHandler> c) {
		TElPDFSecurityHandler result = null;
		result = new TElPDFSecurityHandler();
		return result;
	}

	// Dispatches by name to the virtual class constructor of the given class
	public static TElPDFSecurityHandler create(java.lang.Class<? extends TElPDFSecurityHandler> c) {
		VirtualClassMethodProc pv = new VirtualClassMethodProc();

		((VirtualClassMethodProc)new VirtualClassMethodProc(c, "create__fpcvirtualclassmethod__", new java.lang.Class[]{java.lang.Class.class})).fpcDeepCopy(pv);
		return pv.invoke();
	}

	public static void fpc_init_typed_consts_helper() {
	}

	private static final class VirtualClassMethodProc 
			extends FpcBaseProcVarType {

		public VirtualClassMethodProc(Object inst, String methodName, java.lang.Class<?>[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProc(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodProc() {
		}

		public final TElPDFSecurityHandler invoke() {
			TElPDFSecurityHandler result = null;
			
			Object [] args = new Object [] { };
			Object [] argsCopy = args;    		
			result = (TElPDFSecurityHandler)invokeObjectFunc(args);			
			return result;
		}
	}
}
