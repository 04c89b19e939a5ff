package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TZlibContext;

import java.util.Date;
import java.util.TimeZone;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBPDFCore
{
	final public static String SFPDFDecompressionError = "Decompression error: %s";
	final public static String SFPDFUnsupportedPredictorAlgorithm = "Unsupported predictor algorithm: %d";
	final public static String SPDFInterruptedByUser = "Operation was interrupted by user";
	final public static String SPDFUnsupportedEncodingFilter = "Unsupported encoding filter";
	final public static String SPDFFailedToCloneObject = "Failed to clone object";
	final public static String SPDFInvalidStreamDictionary = "Invalid stream dictionary";
	final public static String SPDFFailedToCreateTempStream = "Failed to create temporary stream";

	final public static int
		SB_PDF_ERROR_BASE = 720896,
		SB_PDF_ERROR_SECURITY_BASE = 721152,
		SB_PDF_ERROR_PADES_BASE = 721408;
	
	final public static int
	    SB_PDF_ERROR_INTERNAL_ERROR = SB_PDF_ERROR_BASE + 1,
	    SB_PDF_ERROR_NOT_IMPLEMENTED = SB_PDF_ERROR_BASE + 2,
	    SB_PDF_ERROR_INDEX_OUT_OF_BOUNDS = SB_PDF_ERROR_BASE + 3,
	    SB_PDF_ERROR_INVALID_PARAMATER = SB_PDF_ERROR_BASE + 4,
	    SB_PDF_ERROR_INTERRUPTED_BY_USER = SB_PDF_ERROR_BASE + 5,
	    SB_PDF_ERROR_SILENT_ERROR = SB_PDF_ERROR_BASE + 6;
	
	final public static int
	    SB_PDF_ERROR_CLONE_OBJECT_FAILED = SB_PDF_ERROR_INTERNAL_ERROR,
	    SB_PDF_ERROR_INVALID_STREAM_DATA = SB_PDF_ERROR_NOT_IMPLEMENTED,
	    SB_PDF_ERROR_INVALID_STREAM_DICTIONARY = SB_PDF_ERROR_INDEX_OUT_OF_BOUNDS,
	    SB_PDF_ERROR_INVALID_REFERENCE = SB_PDF_ERROR_INVALID_PARAMATER,
	    SB_PDF_ERROR_INVALID_REFERENCE_TABLE = SB_PDF_ERROR_INTERRUPTED_BY_USER,
	    SB_PDF_ERROR_INVALID_INDIRECT_OBJECT = SB_PDF_ERROR_SILENT_ERROR;
	
	final public static int
	    SB_PDF_ERROR_INVALID_OBJECT_STREAM = SB_PDF_ERROR_BASE + 7,
	    SB_PDF_ERROR_INVALID_OBJECT_OR_GENERATION_NUMBER = SB_PDF_ERROR_BASE + 8,
	    SB_PDF_ERROR_INVALID_ROOT_OBJECT_LIST_ITEM_TYPE = SB_PDF_ERROR_BASE + 9,
	    SB_PDF_ERROR_INVALID_CROSS_REFERENCE_STREAM = SB_PDF_ERROR_BASE + 10,
	    SB_PDF_ERROR_INVALID_CROSS_REFERENCE_STREAM_DATA = SB_PDF_ERROR_BASE + 11;
	
	final public static int
	    SB_PDF_ERROR_INDIRECT_OBJECT_EXPECTED = SB_PDF_ERROR_BASE + 12,
	    SB_PDF_ERROR_BAD_OBJECT = SB_PDF_ERROR_BASE + 13,
	    SB_PDF_ERROR_BAD_TRAILER = SB_PDF_ERROR_BASE + 14,
	    SB_PDF_ERROR_UNEXPECTED_EOF = SB_PDF_ERROR_BASE + 15,
	    SB_PDF_ERROR_UNEXPECTED_CHARACTER = SB_PDF_ERROR_BASE + 16;
	
	final public static int
	    SB_PDF_ERROR_ILLEGAL_STRING = SB_PDF_ERROR_BASE + 17,
	    SB_PDF_ERROR_ILLEGAL_STREAM_DICTIONARY = SB_PDF_ERROR_BASE + 18,
	    SB_PDF_ERROR_UNSUPPORTED_VERSION = SB_PDF_ERROR_BASE + 19,
	    SB_PDF_ERROR_BAD_CROSS_REFERENCE_ENTRY = SB_PDF_ERROR_BASE + 20,
	    SB_PDF_ERROR_CYCLE_CROSS_REFERENCE = SB_PDF_ERROR_BASE + 21;
	
	final public static int
	    SB_PDF_ERROR_XREF_TABLE_ERROR_INDIRECT_EXPECTED = SB_PDF_ERROR_BASE + 22,
	    SB_PDF_ERROR_UNSUPPORTED_CROSS_REFERENCE_FIELD_SIZE = SB_PDF_ERROR_BASE + 23,
	    SB_PDF_ERROR_UNSUPPORTED_ENCODING_FILTER = SB_PDF_ERROR_BASE + 24;
	
	final public static int
	    SB_PDF_ERROR_CROSS_REFERENCE_STREAM_INVALID_INDEX = SB_PDF_ERROR_BASE + 25,
	    SB_PDF_ERROR_CROSS_REFERENCE_STREAM_INVALID_W_ENTRY = SB_PDF_ERROR_BASE + 26;

	final public static int
	    SB_PDF_ERROR_OBJECT_ALREADY_EXISTS = SB_PDF_ERROR_BASE + 27;
	
	final public static int
	    SB_PDF_ERROR_DECOMPRESSION_FAILED = SB_PDF_ERROR_BASE + 28;
	
	final public static int
	    SB_PDF_ERROR_INVALID_PNG_DATA = SB_PDF_ERROR_BASE + 29;
	
	final public static int
	    SB_PDF_ERROR_UNSUPPORTED_PNG_PREDICTOR = SB_PDF_ERROR_BASE + 30;
	
	final public static int
	    SB_PDF_ERROR_UNSUPPORTED_PREDICTOR_ALGORITHM = SB_PDF_ERROR_BASE + 31;
	
	final public static int
	    SB_PDF_ERROR_NO_DOCUMENT = SB_PDF_ERROR_BASE + 70,
	    SB_PDF_ERROR_DOCUMENT_NOT_OPENED = SB_PDF_ERROR_BASE + 71,
	    SB_PDF_ERROR_UNSUPPORTED_DOCUMENT_FORMAT = SB_PDF_ERROR_BASE + 72,
	    SB_PDF_ERROR_INVALID_ACRO_FORM_ENTRY = SB_PDF_ERROR_BASE + 73,
	    SB_PDF_ERROR_INVALID_ROOT_ENTRY = SB_PDF_ERROR_BASE + 74;
	
	final public static int
	    SB_PDF_ERROR_INVALID_LINEARIZATION_DICTIONARY = SB_PDF_ERROR_BASE + 75,
	    SB_PDF_ERROR_INVALID_DOCUMENT_ID = SB_PDF_ERROR_BASE + 76,
	    SB_PDF_ERROR_INVALID_DOCUMENT_CATALOG = SB_PDF_ERROR_BASE + 77,
	    SB_PDF_ERROR_INVALID_DOCUMENT_INFO_DICTIONARY = SB_PDF_ERROR_BASE + 78,
	    SB_PDF_ERROR_INVALID_DOCUMENT_PAGES_DICTIONARY = SB_PDF_ERROR_BASE + 79;
	
	final public static int
	    SB_PDF_ERROR_INVALID_DOCUMENT_REQUIREMENTS_DICTIONARY = SB_PDF_ERROR_BASE + 80,
	    SB_PDF_ERROR_INVALID_DOCUMENT_NAMES_DICTIONARY = SB_PDF_ERROR_BASE + 81,
	    SB_PDF_ERROR_INVALID_DOCUMENT_ANNOTATION = SB_PDF_ERROR_BASE + 82,
	    SB_PDF_ERROR_DOCUMENT_SIGNED_CANT_CHANGE_VERSION = SB_PDF_ERROR_BASE + 83,
	    SB_PDF_ERROR_DOCUMENT_OPENED_CANT_CHANGE_PROPERTY = SB_PDF_ERROR_BASE + 84;
	
	final public static int
	    SB_PDF_ERROR_UNSUPPORTED_IMAGE_TYPE = SB_PDF_ERROR_BASE + 85,
	    SB_PDF_ERROR_UNSUPPORTED_MASK_IMAGE_TYPE = SB_PDF_ERROR_BASE + 86,
	    SB_PDF_ERROR_UNSUPPORTED_COLOR_SPACE_TYPE = SB_PDF_ERROR_BASE + 87,
	    SB_PDF_ERROR_ENCODING_HANDLER_NOT_FOUND = SB_PDF_ERROR_BASE + 88;
	
	final public static int
	    SB_PDF_ERROR_SECURITY_HANDLER_ALREADY_REGISTERED = SB_PDF_ERROR_SECURITY_BASE + 1,
	    SB_PDF_ERROR_SECURITY_HANDLER_NOT_FOUND = SB_PDF_ERROR_SECURITY_BASE + 2,
	    SB_PDF_ERROR_SECURITY_HANDLER_NOT_ATTACHED = SB_PDF_ERROR_SECURITY_BASE + 3,
	    SB_PDF_ERROR_NO_SECURITY_HANDLER = SB_PDF_ERROR_SECURITY_BASE + 4,
	    SB_PDF_ERROR_NO_SIGNATURE_HANDLER = SB_PDF_ERROR_SECURITY_BASE + 5;
	
	final public static int
	    SB_PDF_ERROR_UNSUPPORTED_DIGEST_ALGORITHM = SB_PDF_ERROR_SECURITY_BASE + 6,
	    SB_PDF_ERROR_UNSUPPORTED_ENCRYPTION_ALGORITHM = SB_PDF_ERROR_SECURITY_BASE + 7,
	    SB_PDF_ERROR_INVALID_DIGEST = SB_PDF_ERROR_SECURITY_BASE + 8,
	    SB_PDF_ERROR_INVALID_SIGNATURE_REFERENCE = SB_PDF_ERROR_SECURITY_BASE + 9,
	    SB_PDF_ERROR_INVALID_SECURTIY_HANDLER = SB_PDF_ERROR_SECURITY_BASE + 10;
	
	final public static int
	    SB_PDF_ERROR_INVALID_SIGNATURE_CONTENTS = SB_PDF_ERROR_SECURITY_BASE + 11,
	    SB_PDF_ERROR_INVALID_SIGNATURE_BYTE_RANGE = SB_PDF_ERROR_SECURITY_BASE + 12,
	    SB_PDF_ERROR_BYTE_RANGE_NOT_COVER_DOCUMENT = SB_PDF_ERROR_SECURITY_BASE + 13,
	    SB_PDF_ERROR_DOCUMENT_NOT_ENCRYPTED = SB_PDF_ERROR_SECURITY_BASE + 14,
	    SB_PDF_ERROR_DOCUMENT_SIGNED_CANT_ENCRYPT = SB_PDF_ERROR_SECURITY_BASE + 15;
	
	final public static int
	    SB_PDF_ERROR_DOCUMENT_ENCRYPTED_CANT_ENCRYPT = SB_PDF_ERROR_SECURITY_BASE + 16,
	    SB_PDF_ERROR_DOCUMENT_ENCRYPTED_CANT_SIGN = SB_PDF_ERROR_SECURITY_BASE + 17,
	    SB_PDF_ERROR_DOCUMENT_ENCRYPTED_CANT_TIMESTAMP = SB_PDF_ERROR_SECURITY_BASE + 18,
	    SB_PDF_ERROR_DOCUMENT_ENCRYPTED_CANT_UPDATE_SIGNATURE = SB_PDF_ERROR_SECURITY_BASE + 19,
	    SB_PDF_ERROR_CANT_SIGN_AND_ENCRYPT_TOO_MANY_SIGNATURES = SB_PDF_ERROR_SECURITY_BASE + 20;
	
	final public static int
	    SB_PDF_ERROR_INVALID_DECRYPTION_MODE = SB_PDF_ERROR_SECURITY_BASE + 21,
	    SB_PDF_ERROR_INVALID_DECRYPTION_MODE_CANT_SIGN = SB_PDF_ERROR_SECURITY_BASE + 22,
	    SB_PDF_ERROR_SIGNATURE_UPDATED_CANT_MODIFY = SB_PDF_ERROR_SECURITY_BASE + 23,
	    SB_PDF_ERROR_NO_ENOUGH_SPACE_FOR_SIGNATURE = SB_PDF_ERROR_SECURITY_BASE + 24,
	    SB_PDF_ERROR_NO_ENOUGH_SPACE_FOR_SIGNATURE_UPDATE = SB_PDF_ERROR_SECURITY_BASE + 25;
	
	final public static int
	    SB_PDF_ERROR_NO_ENOUGH_SPACE_FOR_TIMESTAMP = SB_PDF_ERROR_SECURITY_BASE + 26,
	    SB_PDF_ERROR_RELOAD_SIGNATURE_FAILED = SB_PDF_ERROR_SECURITY_BASE + 27,
	    SB_PDF_ERROR_SIGNATURE_SIZE_TOO_LARGE = SB_PDF_ERROR_SECURITY_BASE + 28,
	    SB_PDF_ERROR_MDP_SIGNATURE_NOT_FIRST = SB_PDF_ERROR_SECURITY_BASE + 29,
	    SB_PDF_ERROR_ADOBE8_COMPATIBILITY_WARNING = SB_PDF_ERROR_SECURITY_BASE + 30;
	
	final public static int
	    SB_PDF_ERROR_CANT_DECODE_OBJECT = SB_PDF_ERROR_SECURITY_BASE + 31,
	    SB_PDF_ERROR_CANT_DECRYPT_OBJECT = SB_PDF_ERROR_SECURITY_BASE + 32,
	    SB_PDF_ERROR_CANT_ADD_SECOND_SIGNATURE = SB_PDF_ERROR_SECURITY_BASE + 33,
	    SB_PDF_ERROR_INVALID_SIGNATURE_INFORMATION = SB_PDF_ERROR_SECURITY_BASE + 34,
	    SB_PDF_ERROR_INVALID_SECURITY_HANDLER_INFORMATION = SB_PDF_ERROR_SECURITY_BASE + 35;
	
	final public static int
	    SB_PDF_ERROR_INVALID_ENCRYPTED_DATA = SB_PDF_ERROR_SECURITY_BASE + 36,
	    SB_PDF_ERROR_INVALID_BLOCK_CIPHER_PADDING = SB_PDF_ERROR_SECURITY_BASE + 37,
	    SB_PDF_ERROR_INVALID_KEY_SIZE = SB_PDF_ERROR_SECURITY_BASE + 38,
	    SB_PDF_ERROR_INVALID_PASSWORD = SB_PDF_ERROR_SECURITY_BASE + 39,
	    SB_PDF_ERROR_INVALID_PASSWORD_INFO = SB_PDF_ERROR_SECURITY_BASE + 40;
	
	final public static int
	    SB_PDF_ERROR_OBJECT_NOT_ENCRYPTED = SB_PDF_ERROR_SECURITY_BASE + 41,
	    SB_PDF_ERROR_UNEXPECTED_CIPHER_INFO = SB_PDF_ERROR_SECURITY_BASE + 42,
	    SB_PDF_ERROR_PERMISSIONS_VERIFICATION_FAILED = SB_PDF_ERROR_SECURITY_BASE + 43,
	    SB_PDF_ERROR_UNSUPPORTED_PASSWORD_HANDLER_REVISION = SB_PDF_ERROR_SECURITY_BASE + 44,
	    SB_PDF_ERROR_UNSUPPORTED_SECURITY_HANDLER_SUBFILTER = SB_PDF_ERROR_SECURITY_BASE + 45;
	
	final public static int
	    SB_PDF_ERROR_INVALID_SIGNING_CERTIFICATE_CHAIN = SB_PDF_ERROR_SECURITY_BASE + 46,
	    SB_PDF_ERROR_INVALID_PKCS7_DATA = SB_PDF_ERROR_SECURITY_BASE + 47,
	    SB_PDF_ERROR_PKCS7_SIGNING_FAILED = SB_PDF_ERROR_SECURITY_BASE + 48,
	    SB_PDF_ERROR_NO_SIGNING_CERTIFICATE = SB_PDF_ERROR_SECURITY_BASE + 49,
	    SB_PDF_ERROR_NO_SIGNER_CERTIFICATE = SB_PDF_ERROR_SECURITY_BASE + 50;
	
	final public static int
	    SB_PDF_ERROR_UNSUPPORTED_FEATURE = SB_PDF_ERROR_SECURITY_BASE + 51,
	    SB_PDF_ERROR_UNSUPPORTED_SIGNATURE_TYPE = SB_PDF_ERROR_SECURITY_BASE + 52,
	    SB_PDF_ERROR_NO_TSP_CLIENT = SB_PDF_ERROR_SECURITY_BASE + 53,
	    SB_PDF_ERROR_NO_ENCRYPTION_CERTIFICATE = SB_PDF_ERROR_SECURITY_BASE + 54,
	    SB_PDF_ERROR_UNSUPPORTED_KEY_ENCRYPTION_ALGORITHM = SB_PDF_ERROR_SECURITY_BASE + 55;
	
	final public static int
	    SB_PDF_ERROR_ENCRYPTION_FAILED = SB_PDF_ERROR_SECURITY_BASE + 56,
	    SB_PDF_ERROR_ENCRYPTION_KEY_GENERATION_FAILED = SB_PDF_ERROR_SECURITY_BASE + 57,
	    SB_PDF_ERROR_NO_DECRYPTION_KEY = SB_PDF_ERROR_SECURITY_BASE + 58,
	    SB_PDF_ERROR_BAD_ASYNC_STATE = SB_PDF_ERROR_SECURITY_BASE + 59,
	    SB_PDF_ERROR_DC_MODULE_UNAVAILABLE = SB_PDF_ERROR_SECURITY_BASE + 60;
	
	final public static int
	    SB_PDF_ERROR_BAD_PRESIGNATURE = SB_PDF_ERROR_PADES_BASE + 1,
	    SB_PDF_ERROR_SIGNATURE_NOT_FOUND = SB_PDF_ERROR_PADES_BASE + 2,
	    SB_PDF_ERROR_TOO_MANY_SIGNATURES = SB_PDF_ERROR_PADES_BASE + 3,
	    SB_PDF_ERROR_BAD_SIGNATURE_TYPE = SB_PDF_ERROR_PADES_BASE + 4,
	    SB_PDF_ERROR_TIMESTAMPING_FAILED = SB_PDF_ERROR_PADES_BASE + 5;
	
	final public static int
	    SB_PDF_ERROR_INVALID_TIMESTAMP_DATA = SB_PDF_ERROR_PADES_BASE + 6,
	    SB_PDF_ERROR_INVALID_CMS_DATA = SB_PDF_ERROR_PADES_BASE + 7,
	    SB_PDF_ERROR_BAD_SIGNING_CERTIFICATE_ATTRIBUTE = SB_PDF_ERROR_PADES_BASE + 8,
	    SB_PDF_ERROR_CHAIN_VALIDATION_FAILED = SB_PDF_ERROR_PADES_BASE + 9;
		    
	final public static String
		PDF_CONST_STR_STARTXREF = "startxref",
		PDF_CONST_STR_EOF = "%%EOF";
	public static byte[] PDF_CONST_ARR_STARTXREF;

	static final byte ctPDFSpace = 1,
	                            ctPDFDelim = 2,
	                            ctPDFSharp = 4,
	                            ctPDFNeol = 8,
	                            ctPDFOctDigit = 16,
	                            ctPDFDecDigit = 32,
	                            ctPDFHexDigit = 64,
	                            ctPDFOctDecHexDigit = 112,
	                            ctPDFDecHexDigit = 96;

	static byte[] PDFCharProps = new byte[256];

	static final String
	        SFPDFObjectAlreadyExists = "Object [%d, %d] already exists",
	        SFPDFInvalidCrossRefStream = "Invalid cross-reference stream: %s",
	        SFPDFUnsupportedCrossRefFieldSize = "Unsupported field size: %d",
	        SFPDFInvalidRootObjectListItemType = "Invalid type %s in Root object list",
	        SFPDFXrefTableErrorIndirectExpected = "Possible error in Xref table: indirect expected %d:%d, got %d:%d",
	        SPDFInvalidObjGenNumber = "Invalid object or generation number",
	        SPDFInternalError = "Internal error",
	        SPDFOnlyIndirectObjectsAllowed = "Only indirect objects allowed",
	        SPDFIllegalString = "Illegal string",
	        SPDFUnexpectedEOF = "Unexpected EOF",
	        SPDFIllegalStreamDictionary = "Illegal stream dictionary",
	        SPDFInvalidStreamData = "Invalid stream data",
	        SPDFInvalidReferenceTable = "Invalid reference table",
	        SPDFBadObject = "Bad object",
	        SPDFUnexpectedCharacter = "Unexpected character",
	        SPDFInvalidIndirectObject = "Invalid indirect object",
	        SPDFInvalidReference = "Invalid reference",
	        SPDFIndirectExpected = "Indirect object expected",
	        SPDFBadTrailer = "Bad document trailer",
	        SPDFCyclePrevCrossRef = "Cycle previous cross-reference",
	        SPDFUnsupportedVersion = "Unsupported document version",
	        SPDFInvalidWEntry = "Invalid W entry in a cross-reference stream",
	        SPDFInvalidCrossRefData = "Invalid cross-reference stream data",
	        SPDFInvalidIndex = "Invalid index",
	        SPDFInvalidObjectStream = "Invalid object stream",
	        SPDFObjectNotFound = "Object not found",
	        SPDFBadCrossReferenceEntry = "Bad cross-reference entry";

	static final byte
	    omdArr = 1,
	    omdDict = 2;
	
	public static final String getNameObjectFromDictionary(TElPDFDictionary Dict, final String Name, final String Default,
            boolean RaiseException)
    {
        String result = "";
        TElPDFObject Obj = null;

        Obj = Dict.getItemByName(Name);
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
            Obj = ((TElPDFRef)Obj).getObj().getObj();

        if (Obj == null || (!(Obj instanceof TElPDFName)))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = Default;
        }
        else
            result = ((TElPDFName)Obj).getName();
        return result;
    }
	
	public static final int getIntObjectFromDictionary(TElPDFDictionary Dict, final String Name, final int Default,
            boolean RaiseException)
    {
        int result = 0;
        TElPDFObject Obj = null;
        
        Obj = Dict.getItemByName(Name);
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
            Obj = ((TElPDFRef)Obj).getObj().getObj();

        if (!(Obj instanceof TElPDFReal))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = Default;
        }
        else
            result = (int) ((TElPDFReal)Obj).getIntValue();

        return result;
    }
	
	public static final double getRealObjectFromDictionary(TElPDFDictionary Dict, final String Name, final double Default,
            boolean RaiseException)
    {
        double result = 0;
        TElPDFObject Obj = null;

        Obj = Dict.getItemByName(Name);
        if (!(Obj instanceof TElPDFReal))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = Default;
        }
        else
            result = ((TElPDFReal)Obj).getRealValue();

        return result;
    }
	
	public static final byte[] getStringObjectFromDictionary(TElPDFDictionary Dict, final String Name,
            boolean RaiseException)
    {
        byte[] result;
        TElPDFObject Obj = null;

        Obj = Dict.getItemByName(Name);
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
            Obj = ((TElPDFRef)Obj).getObj().getObj();

        if (!(Obj instanceof TElPDFString))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = SBUtils.emptyArray();
        }
        else
            result = SBUtils.bytesOfString(((TElPDFString)Obj).getStr());
        return result;
    }
	
	public static final TElPDFArray getArrayObjectFromDictionary(TElPDFDictionary Dict, final String Name,
            boolean RaiseException)
    {
        TElPDFArray result = null;
        TElPDFObject Obj = null;

        Obj = Dict.getItemByName(Name);
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
            Obj = ((TElPDFRef)Obj).getObj().getObj();

        if (!(Obj instanceof TElPDFArray))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = null;
        }
        else
            result = (TElPDFArray)Obj;
        return result;
    }
	
	public static final TElPDFDictionary getDictionaryObjectFromDictionary(TElPDFDictionary Dict, final String Name,
            boolean RaiseException)
    {
        TElPDFDictionary result;
        TElPDFObject Obj = null;

        Obj = Dict.getItemByName(Name);
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
            Obj = ((TElPDFRef)Obj).getObj().getObj();

        if (!(Obj instanceof TElPDFDictionary))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = null;
        }
        else
            result = (TElPDFDictionary)Obj;
        return result;
    }
	
	public static final boolean getBooleanObjectFromDictionary(TElPDFDictionary Dict, final String Name,
            final boolean Default, boolean RaiseException)
    {
        boolean result = false;
        TElPDFObject Obj = null;
        
        Obj = Dict.getItemByName(Name);
        if (!(Obj instanceof TElPDFBoolean))
        {
            if (RaiseException)
                throw new EElPDFSilentError(SBPDFCore.SB_PDF_ERROR_SILENT_ERROR, "");
            else
                result = Default;
        }
        else
            result = ((TElPDFBoolean)Obj).getBool();

        return result;
    }
	
	public static final void addRealObjectToDictionary(TElPDFDictionary Dict, final String Name, final double Value)
    {
        TElPDFReal Obj;
        
        Obj = new TElPDFReal(Dict.FFile);
        Obj.setRealValue(Value);
        Dict.add(SBUtils.bytesOfString(Name), Obj);
    }
	
	public static final void addRealObjectToDictionary(TElPDFDictionary Dict, final String Name, final double Value,
            boolean Overwrite)
    {
        if (!Overwrite)
            addRealObjectToDictionary(Dict, Name, Value);
        else
            Dict.addReal(Name, Value, Overwrite);
    }
	
	public static final void addIntObjectToDictionary(TElPDFDictionary Dict, final String Name, final int Value)
    {
        TElPDFReal Obj;
        
        Obj = new TElPDFReal(Dict.FFile);
        Obj.setIntValue(Value);
        Dict.add(SBUtils.bytesOfString(Name), Obj);
    }
	
	public static final void addIntObjectToDictionary(TElPDFDictionary Dict, final String Name, final int Value,
            boolean Overwrite)
    {
        if (!Overwrite)
            addIntObjectToDictionary(Dict, Name, Value);
        else
            Dict.addInt(Name, Value, Overwrite);
    }
	
	public static final void addBooleanObjectToDictionary(TElPDFDictionary Dict, final String Name, final boolean Value)
    {
        TElPDFBoolean Obj;

        Obj = new TElPDFBoolean(Dict.FFile);
        Obj.setBool(Value);
        Dict.add(SBUtils.bytesOfString(Name), Obj);
    }
	
	public static final void addBooleanObjectToDictionary(TElPDFDictionary Dict, final String Name, final boolean Value,
            boolean Overwrite)
    {
        if (!Overwrite)
            addBooleanObjectToDictionary(Dict, Name, Value);
        else
            Dict.addBoolean(Name, Value, Overwrite);
    }
	
	public static final TElPDFString addStringObjectToDictionary(TElPDFDictionary Dict, final String Name,
            final byte[] Value,
            TPDFStringEncoding Enc)
    {
        TElPDFString result;
        TElPDFString Obj;
        
        Obj = new TElPDFString(Dict.FFile);
        Obj.setEncoding(Enc);
        Obj.setStr(SBUtils.stringOfBytes(Value));
        Dict.add(Name, Obj);

        result = Obj;
        return result;
    }
	
	public static final void addStringObjectToDictionary(TElPDFDictionary Dict, final String Name, final byte[] Value,
            TPDFStringEncoding Enc, boolean Overwrite)
    {
        if (!Overwrite)
            addStringObjectToDictionary(Dict, Name, Value, Enc);
        else
            Dict.addString(Name, SBUtils.stringOfBytes(Value), Enc, Overwrite);
    }
	
	public static final void addNameObjectToDictionary(TElPDFDictionary Dict, final String Name, final String Value)
    {
        TElPDFName Obj;
        
        Obj = new TElPDFName(Dict.FFile);
        Obj.setName(Value);
        Dict.add(Name, Obj);
    }
	
	public static final void addNameObjectToDictionary(TElPDFDictionary Dict, final String Name, final String Value,
            boolean Overwrite)
    {
        if (!Overwrite)
            addNameObjectToDictionary(Dict, Name, Value);
        else
            Dict.addName(Name, Value, Overwrite);
    }
	
	public static final TElPDFArray addRectangleObjectToDictionary(TElPDFDictionary Dict, final String Name,
            final int X1, final int Y1, final int X2, final int Y2)
    {
        final int Tms = 4;
        int I;

        TElPDFReal[] Nums = new TElPDFReal[4];
        TElPDFArray result;
        TElPDFArray Rect;
        Rect = new TElPDFArray(Dict.FFile);

        for (I = 0; I < Tms; I++)
            Nums[I] = new TElPDFReal(Dict.FFile);

        Nums[0].setIntValue(X1);
        Nums[1].setIntValue(Y1);
        Nums[2].setIntValue(X2);
        Nums[3].setIntValue(Y2);

        for (I = 0; I < Tms; I++)
            Rect.add(Nums[I]);

        Rect.setRender(true);
        Dict.add(Name, Rect);

        result = Rect;
        return result;
    }
	
	public static final void addRectangleObjectToDictionary(TElPDFDictionary Dict, final String Name,
            final int X1, final int Y1, final int X2, final int Y2, boolean Overwrite)
    {
        if (!Overwrite)
            addRectangleObjectToDictionary(Dict, Name, X1, Y1, X2, Y2);
        else
            Dict.addRect(Name, X1, Y1, X2, Y2, Overwrite);
    }
	
	public static final void addReferenceToDictionary(TElPDFDictionary Dict, final String Name, TElPDFRef Obj)
    {
        Dict.add(Name, Obj);
    }
	
	public static final void addReferenceToDictionary(TElPDFDictionary Dict, final String Name, TElPDFRef Obj,
            boolean Overwrite)
    {
        if (!Overwrite)
            Dict.add(Name, Obj);
        else
            Dict.setItemByName(Name, Obj);
    }
	
	public static final void addRealObjectToArray(TElPDFArray Arr, double Value)
    {
        TElPDFReal R;

        R = new TElPDFReal(Arr.FFile);
        R.setRealValue(Value);
        Arr.add(R);
        
        Arr.setRender(true);
    }
	
	public static final void addIntObjectToArray(TElPDFArray Arr, int Value)
    {
        TElPDFReal R;

        R = new TElPDFReal(Arr.FFile);
        R.setIntValue(Value);
        Arr.add(R);
        
        Arr.setRender(true);
    }
	
	public static final void addNameObjectToArray(TElPDFArray Arr, final String Value)
    {
        TElPDFName Name;

        Name = new TElPDFName(Arr.FFile);
        Name.setName(Value);
        Arr.add(Name);
        
        Arr.setRender(true);
    }
	
	public static final void addStringObjectToArray(TElPDFArray Arr, final byte[] Value, TPDFStringEncoding Enc)
    {
        TElPDFString Obj;
        
        Obj = new TElPDFString(Arr.FFile);
        Obj.setEncoding(Enc);
        Obj.setStr(SBUtils.stringOfBytes(Value));
        Arr.add(Obj);
    }
	
	public static final TElPDFStream createStream(TElPDFFile Owner)
    {
        TElPDFStream result;

        result = new TElPDFStream(Owner);
        result.setDict(new TElPDFDictionary(Owner));
        
        result.getDict().FParent = result;
        result.setCR2(SBUtils.bytesOfString(Owner.getNewLine()));

        return result;
    }
	
	public static final void compressStream(TElPDFStream Strm, boolean AddCRLF)
    {
        TZlibContext Ctx = new TZlibContext();
        
        byte[] Data = new byte[0];
        byte[] Compressed = new byte[0];
        byte[] FinalBuf = new byte[0];
        TElPDFObject Filter = null;
        int OutSize = 0, FinalSize = 0;

        Filter = Strm.getDict().getItemByName("Filter");
        try
        {
            if (Filter == null)
            {
                Data = Strm.getStream();
                byte[][] DataRef = new byte[][]{Data};
                OutSize = DataRef[0] != null ? DataRef[0].length : 0;

                if (AddCRLF)
                {
                    SBUtils.setLength(DataRef, OutSize + 2);
                    Data = DataRef[0];
                    OutSize += 2;
                    Data[OutSize - 2] = (byte)13;
                    Data[OutSize - 1] = (byte)10;
                }

                SBZlib.initializeCompression(Ctx, 6);

                OutSize = (int) (system.fpc_round_real(1.003 * (Data != null ? Data.length : 0)) + 12);
                
                byte[][] CompressedRef = new byte[][] {Compressed};
                SBUtils.setLength(CompressedRef, OutSize);
                Compressed = CompressedRef[0];

                int dataLength = (Data != null ? Data.length : 0);
                int[] OutSizeRef = new int[] { OutSize};
                SBZlib.compress(Ctx, Data, dataLength, CompressedRef, OutSizeRef);
                Compressed = CompressedRef[0];
                OutSize = OutSizeRef[0];


                // Do the final flush.
                FinalSize = 0x10000;
                byte[][] FinalBufRef = new byte[][]{FinalBuf};
                SBUtils.setLength(FinalBufRef, FinalSize);
                int[] FinalSizeRef = new int[]{FinalSize};
                SBZlib.finalizeCompressionEx(Ctx, FinalBufRef, FinalSizeRef);
                FinalBuf = FinalBufRef[0];
                FinalSize = FinalSizeRef[0];

                // Concatenate the two arrays.
                SBUtils.setLength(CompressedRef, OutSize + FinalSize);
                Compressed = CompressedRef[0];
                if( FinalSize != 0 )
                    SBUtils.sbMove(FinalBuf, 0, Compressed, OutSize, FinalSize);
                Strm.setStream(Compressed);
                addNameObjectToDictionary(Strm.getDict(), "Filter", "FlateDecode");
            }
        }
        finally
        {
            SBUtils.releaseArray(new byte[][]{FinalBuf});
        }
    }
	
	public static final String encodePDFDate(Date D)
    {
        String result = "";
        result = encodePDFDate(D, false);
        return result;
    }
	
	public static final String encodePDFDate(Date D, boolean AddUTCPostfix)
    {
        EncodePDFDateVars vars = new EncodePDFDateVars();
        
    	String result = "";
        String YS = "", MS = "", DS = "", HS = "", MinS = "", SS = "";

        int Year = 0, Month = 0, Day = 0, Hour= 0, Min = 0, Sec = 0;

        vars.D = D;

        Year = vars.D.getYear() + 1900;
        Month = vars.D.getMonth() + 1;
        Day = vars.D.getDate();
        Hour = vars.D.getHours();
        Min = vars.D.getMinutes();
        Sec = vars.D.getSeconds();

        if (Sec > 59)
            Sec = 59;

        YS = SBStrUtils.intToStr(Year);
        // Correct length
        while ((YS == null ? 0 : YS.length()) < 4) { String[] YSRef = new String[]{YS}; system.fpc_unicodestr_concat(YSRef, ("0"), (YS)); YS = YSRef[0]; }

        if (Month >= 10)
            MS = SBStrUtils.intToStr(Month);
        else
        { String[] MSRef = new String[]{MS}; system.fpc_unicodestr_concat(MSRef, ("0"), SBStrUtils.intToStr(Month)); MS = MSRef[0]; };

        if (Day >= 10)
            DS = SBStrUtils.intToStr(Day);
        else
        { String[] DSRef = new String[]{DS}; system.fpc_unicodestr_concat(DSRef, ("0"), SBStrUtils.intToStr(Day)); DS = DSRef[0]; };

        if (Hour >= 10)
            HS = SBStrUtils.intToStr(Hour);
        else
        { String[] HSRef = new String[]{HS}; system.fpc_unicodestr_concat(HSRef, ("0"), SBStrUtils.intToStr(Hour)); HS = HSRef[0]; };

        if (Min >= 10)
            MinS = SBStrUtils.intToStr(Min);
        else
        { String[] MinSRef = new String[]{MinS}; system.fpc_unicodestr_concat(MinSRef, ("0"), SBStrUtils.intToStr(Min)); MinS = MinSRef[0]; };

        if (Sec >= 10)
            SS = SBStrUtils.intToStr(Sec);
        else
        { String[] SSRef = new String[]{SS}; system.fpc_unicodestr_concat(SSRef, ("0"), SBStrUtils.intToStr(Sec)); SS = SSRef[0]; };

        if (!AddUTCPostfix)
        { String[] ResultRef = new String[]{result}; system.fpc_unicodestr_concat_multi(ResultRef, new String[]{("D:"), (YS), (MS), (DS),
                    (HS), (MinS), (SS), ("")}); result = ResultRef[0]; }
        else
        { String[] ResultRef = new String[]{result}; system.fpc_unicodestr_concat_multi(ResultRef, new String[]{("D:"), (YS), (MS), (DS),
                    (HS), (MinS), (SS), (getUTCPostfix(vars))}); result = ResultRef[0]; }

        SBUtils.releaseString(new String[]{YS});

        SBUtils.releaseString(new String[]{MS});

        SBUtils.releaseString(new String[]{DS});

        SBUtils.releaseString(new String[]{HS});

        SBUtils.releaseString(new String[]{MinS});

        SBUtils.releaseString(new String[]{SS});

        return result;
    }
	
	public static final String getUTCPostfix(EncodePDFDateVars vars)
    {
        String result = "";
        String TokH = "", TokM = "";
        int Offset = 0;
        boolean Neg = false; 
        int Hours = 0, Mins = 0;
        
        Offset = TimeZone.getDefault().getOffset(vars.D.getTime()) / 1000;
        
        Hours = Offset / 3600;
        Mins = (Offset % 3600)/60;

        Neg = (Hours <= 0) ? false : true;
        // the sign is written separately, the digits take the absolute values
        Hours = Math.abs(Hours);
        Mins = Math.abs(Mins);

        if (Hours >= 10)
            TokH = SBStrUtils.intToStr(Hours);
        else
        { String[] TokHRef = new String[]{TokH}; system.fpc_unicodestr_concat(TokHRef, ("0"), SBStrUtils.intToStr(Hours)); TokH = TokHRef[0]; };

        if (Mins >= 10)
            TokM = SBStrUtils.intToStr(Mins);
        else
        { String[] TokMRef = new String[]{TokM}; system.fpc_unicodestr_concat(TokMRef, ("0"), SBStrUtils.intToStr(Mins)); TokM = TokMRef[0]; };

        if ((Hours == 0) && (Mins == 0))
            result = "";
        else
        {
            if (!Neg)
            { String[] ResultRef = new String[]{result}; system.fpc_unicodestr_concat_multi(ResultRef, new String[]{("-"), (TokH), ("'"),
                        (TokM), ("'")}); result = ResultRef[0]; }
            else
            { String[] ResultRef = new String[]{result}; system.fpc_unicodestr_concat_multi(ResultRef, new String[]{("+"), (TokH), ("'"),
                        (TokM), ("'")}); result = ResultRef[0]; }
        }

        return result;
    }
	
	public static final Date decodePDFDate(String S)
    {
        DecodePDFDateVars vars = new DecodePDFDateVars();

        String InnerS = "";
        Date result = null;
        int Year = 0, Month = 0, Day = 0, Hour = 0, Min = 0, Sec = 0;
        boolean TZInfoPresent = false;
        int Coeff = 0, HourTZ = 0, MinTZ = 0;

        long Delta = 0;

        result = SBUtils.emptyDateTime();

        if ((S == null ? 0 : S.length()) != 0)
        {
            if ((SBStrUtils.stringIndexOf(S, "D:")) < 1)
                InnerS = S;
            else
                InnerS = SBStrUtils.stringSubstring(S, 3);
            try
                {
                    String[] InnerSRef = new String[]{InnerS};
                    Year = vars.getNextLex(4, InnerSRef);
                    Month = vars.getNextLex(2, InnerSRef);
                    Day = vars.getNextLex(2, InnerSRef);
                    Hour = vars.getNextLex(2, InnerSRef);
                    Min = vars.getNextLex(2, InnerSRef);
                    Sec = vars.getNextLex(2, InnerSRef);
                    InnerS = InnerSRef[0];

                    if (Month == 0)
                        Month = 1;

                    if (Day == 0)
                        Day = 1;

                    HourTZ = 0;
                    MinTZ = 0;
                    Coeff = 0;

                    if ((InnerS == null ? 0 : InnerS.length()) > 0)
                    {
                        TZInfoPresent = true;
                        if (InnerS.charAt(0) == '+')
                            Coeff = -1;
                        else if (InnerS.charAt(0) == '-')
                            Coeff = 1;
                        else
                            TZInfoPresent = false;

                        if (TZInfoPresent)
                        {
                            InnerS = SBStrUtils.stringSubstring(InnerS, 2);
                            InnerSRef[0] = InnerS;
                            HourTZ = vars.getNextLex(2, InnerSRef);
                            vars.getNextLex(1, InnerSRef); //skip '
                            MinTZ = vars.getNextLex(2, InnerSRef);
                            InnerS = InnerSRef[0];
                        }
                    }

                    try
                        {
                            result =  new Date(Year - 1900, Month - 1, Day, Hour, Min, Sec);
                            if (TZInfoPresent)
                            {
                                Delta = (long)Coeff * ((long)MinTZ + 60 * (long)HourTZ);
                                result.setTime(result.getTime() + Delta*60000);
                            }
                        }
                    catch(Exception E)
                    {
                        if (SBUtils.defaultExceptionHandler(E)) throw E;
                        else result = SBUtils.emptyDateTime();
                    }
                }
            finally
                {
                    SBUtils.releaseString(new String[]{InnerS});
                }
        }
        return result;
    }

 
	
	public static final byte[] encodeTextString(String Str)
    {
        byte[] result = new byte[0];
        int I, Len;
        boolean Encode = false;
        
        Len = Str == null ? 0 : Str.length();
        Encode = false;

        for (I = 1; I <= Len; I++)
        {
            if (Str.charAt(I-1) >= 128)
            {
                Encode = true;
                break;
            }
        }

        if (!Encode)
            result = SBUtils.bytesOfString(Str);
        else
            result = encodeTextStringUnicode(Str);
        return result;
    }
	
	public static final byte[] encodeTextStringUnicode(String Str)
    {
        byte[] result = new byte[0];
        
        result = SBUtils.getBytesUTF16Str(Str);
        return result;
    }
	
	public static final String decodeTextString(byte[] Buf)
    {
        String result ="";
        
        if (((Buf != null ? Buf.length : 0) < 2) || (((Buf != null ? Buf.length : 0) & 1) == 1)
              || ((Buf[0] & 0xFF)!= 0xFE) || ((Buf[1] & 0xFF) != 0xFF))
            result = SBUtils.stringOfBytes(Buf);
        else result = SBUtils.getStringUTF16(Buf, 0, (Buf != null ? Buf.length : 0));
        return result;
    }
	
	public static final void getSortedKeyList(TElPDFDictionary Dictionary, TElStringList List)
    {
        List.assign(((TElPDFArray)Dictionary).flist);
        List.sort();
    }

	static final void arrCpy(byte[] f, int fp, byte[][] t, int tp, int cnt)
    {
        if ((f != null ? f.length : 0) - fp < cnt)
            cnt = (f != null ? f.length : 0) - fp;

        if (((t)[0] != null ? (t)[0].length : 0) - tp < cnt)
            cnt = ((t)[0] != null ? (t)[0].length : 0) - tp;
        SBUtils.sbMove(f, fp, t[0], tp, cnt);
    }
	
	static final void writeArr(TElStream s, final byte[] a)
    {
        s.write(a, 0, a != null ? a.length : 0);
    }
	
	static final int readArr(TElStream s, byte[][] a)
    {
        int result = 0;
        result = s.read((a)[0], 0, (a)[0] != null ? (a)[0].length : 0);
        return result;
    }
	
	static final boolean arrCmp(final byte[] s, final byte[] s1)
    {
        boolean result = false;
        int i;

        if ((s != null ? s.length : 0) != (s1 != null ? s1.length : 0))
            return result;

        for (i = 0; i < (s != null ? s.length : 0); i++)
        {
            if (s1[i] != s[i])
                return result;
        }

        result = true;
        return result;
    }
	
	static final String addZeroesOrCut(final String s, final int n)
    {
        String result = "";

        if ((s == null ? 0 : s.length()) <= n)
        {
            if ((s == null ? 0 : s.length()) >= n)
                result = s;
            else
            {
                result = "";
                String[] ResultRef = new String[]{result};
                system.fpc_unicodestr_concat(ResultRef, (SBUtils.stringOfChar((char) '0', n - (s == null ? 0 : s.length()))),
                        (s));
                result = ResultRef[0];
            }
        }
        else
            result = SBStrUtils.stringSubstring(s, (s == null ? 0 : s.length()) - n, n);

        return result;
    }
	
	static final boolean isdigit(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result =(short)((PDFCharProps[c]) & ctPDFDecDigit) > 0;
        return result;
    }
	
	static final boolean isoct(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = (short)((PDFCharProps[c]) & ctPDFOctDigit) > 0;
        return result;
    }
	
	static final boolean ishex(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = (short)((PDFCharProps[c]) & ctPDFHexDigit) > 0;
        return result;
    }
	
	static final boolean cndSps(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = (short)((PDFCharProps[c]) & ctPDFSpace) > 0;
        return result;
    }
	
	static final boolean cndSpsDelims(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = (short)((PDFCharProps[c]) & (ctPDFSpace | ctPDFDelim)) > 0;
        return result;
    }
	
	static final boolean cndNsps(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = (short)((PDFCharProps[c]) & (ctPDFSpace | ctPDFDelim)) == 0;
        return result;
    }
	
	static final boolean cndNeol(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = ((short)((PDFCharProps[c]) & ctPDFNeol)) == 0;
        return result;
    }
	
	static final boolean cndNaBr(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result;
        result = (c != '>');
        return result;
    }
	
	static final boolean fltHex(byte b)
    {
        short c = (short)(b & 0xFF);
        boolean result = false;
        result = ishex((byte)c);
        return result;
    }
	
	static final byte[] tooct(byte b)
    {
        short b1 = (short)(b & 0xFF);
        byte[] result = new byte[0];
        
        byte[][] ResultRef = new byte[][]{result};
        SBUtils.setLength(ResultRef, 3);
        result = ResultRef[0];
        result[0] = (byte)((byte)(b1 >>> 6) + '0');
        result[1] = (byte)((byte)(b1 >>> 3 & 0x07) + '0');
        result[2] = (byte)((byte)(b1 & 0x07) + '0');

        return result;
    }
	
	static final void addB(byte[][] Buf, int[] Index, byte b)
    {
        short Value = (short)(b & 0xFF);
        int NewSize = 0;

        if (((Buf)[0] != null ? (Buf)[0].length : 0) <= Index[0])
        {
            if (((Buf)[0] != null ? (Buf)[0].length : 0) < 264752)
                NewSize = (((Buf)[0] != null ? (Buf)[0].length : 0) << 1) + 32;
            else
                NewSize = ((Buf)[0] != null ? (Buf)[0].length : 0) + (((Buf)[0] != null ? (Buf)[0].length : 0) >>> 2) + 32;
            if (NewSize < 128)
                NewSize = 128;
            if (Index[0] >= NewSize)
                NewSize = Index[0] + 1;
            SBUtils.setLength(Buf, NewSize);
        }
        Buf[0][Index[0]] = (byte)Value;
        Index[0]++;
    }
	
	static final void addB(byte[][] Buf, int[] Index, final byte[] Data)
    {
        int n = 0;
        int NewSize = 0;
        
        n = Index[0] + (Data != null ? Data.length : 0);

        if (((Buf)[0]!= null ? (Buf)[0].length : 0) < n)
        {
            if (((Buf)[0] != null ? (Buf)[0].length : 0) < 264752)
                NewSize = (((Buf)[0] != null ? (Buf)[0].length : 0) << 1) + 32;
            else
                NewSize = ((Buf)[0] != null ? (Buf)[0].length : 0) + (((Buf)[0] != null ? (Buf)[0].length : 0) >>> 2) + 32;
            
            if (NewSize < 128)
                NewSize = 128;

            if (NewSize <= n)
                NewSize = n + 1;

            SBUtils.setLength(Buf, NewSize);
        }
        
        SBUtils.sbMove(Data, 0, Buf[0], Index[0], Data != null ? Data.length : 0);
        Index[0] += (Data != null ? Data.length : 0);
    }
	
	static final byte[] normB(byte[][] arr, int cnt)
    {
        byte[] result = new byte[0];
        byte[][] ResultRef = new byte[][]{result};
        SBUtils.setLength(ResultRef, cnt);
        arrCpy(arr[0], 0, ResultRef, 0, cnt);
        result = ResultRef[0];
        return result;
    }
	
	static final String formatName(String S)
    {
        String result = "";
        byte[] Buf = new byte[0];

        byte[] ResTmp = new byte[0];
        byte[] Tmp1 = new byte[0], Tmp2 = new byte[0], Tmp3 = new byte[0];
        
        int I;

        ResTmp = SBUtils.emptyArray();

        result = "";

        Buf = SBUtils.bytesOfString(S);

        for (I = 0; I < (Buf != null ? Buf.length : 0); I++)
        {
            Tmp1 = ResTmp;
            if ((short)((short)((PDFCharProps[Buf[I] & 0xFF]& 0xFF & 0xFF)) & (ctPDFSpace | ctPDFDelim | ctPDFSharp)) <= 0)
            {
                Tmp2 = SBUtils.getByteArrayFromByte(Buf[I]);
                ResTmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
            }
            else
            {
                Tmp2 = SBUtils.getByteArrayFromByte((byte) '#');
                Tmp3 = SBUtils.bytesOfString(SBUtils.intToHex(Buf[I] & 0xFF, 2));
                ResTmp = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
                SBUtils.releaseArray(new byte[][]{Tmp3});
            }

        SBUtils.releaseArray(new byte[][]{Tmp1});
        SBUtils.releaseArray(new byte[][]{Tmp2});
        }

        SBUtils.releaseArray(new byte[][]{Buf});
        result = SBUtils.stringOfBytes(ResTmp);
        SBUtils.releaseArray(new byte[][]{ResTmp});

        return result;
    }
	
	static final long correctRound(double V)
    {
        long result = 0;
        double F = 0;

        F = system.fpc_frac_real(V);
        if ((F == 0.5) || (F == -0.5))
        {
            result = system.fpc_round_real(0.5 + V);
        }
        else
        {
            try
                {
                    result = system.fpc_round_real(V);
                }
            catch(Exception E)
            {
                result = 0;
            }
        }
        return result;
    }
	
	static final int findCr(byte[][] a, long[] l)
    {
        int result = 0;
        result = -1;
        if (((a)[0] != null ? (a)[0].length : 0) <= l[0])
            return result;
        do
        {
            if (((a)[0] != null ? (a)[0].length : 0) <= l[0])
                break;
            if ((a)[0][(int)l[0]] == 10)
            {
                result = (int)(l[0] - 1);
                break;
            }
            if ((a)[0][(int)l[0]] == 13)
            {
                result = (int)(l[0] - 1);
                if ((l[0] + 1 < ((a)[0] != null ? (a)[0].length : 0)) &&
                    ((a)[0][(int)(l[0] + 1)] == 10))
                    l[0] = l[0] + 1;
                break;
            }
            l[0] = l[0] + 1;
        }
        while (true);
        l[0] = l[0] + 1;
        return result;
    }
	
	static final int findCrOrSp(byte[][] a, long[] l)
    {
        int result = 0;
        result = -1;
        if (((a)[0] != null ? (a)[0].length : 0) <= l[0])
            return result;

        do
        {
            if (((a)[0] != null ? (a)[0].length : 0) <= l[0]) break;
            if (((a)[0][((int) (l[0]))] == 10) || ((a)[0][((int) (l[0]))] == 32))
            {
                result = (int) (l[0] - 1);
                break;
            }
            if ((a)[0][((int) (l[0]))] == 13)
            {
                result = (int) (l[0] - 1);
                if ((l[0] + 1 < ((a)[0] != null ? (a)[0].length : 0)) &&
                    ((a)[0][((int) (l[0] + 1))] == 10))
                    l[0] = l[0] + 1;
                break;
            }
            l[0] = l[0] + 1;
        }
        while (true);
        l[0] = l[0] + 1;
        return result;

    }
	
	static final int findCrBack(byte[][] a, long[] l)
    {
        int result = 0;
        result = -1;
        if (l[0] < 0)
            return result;
        do
        {
            if (l[0] < 0)
                break;
            if ((a)[0][((int) (l[0]))] == 13)
            {
                result = (int) (l[0] + 1);
                break;
            }
            if ((a)[0][((int) (l[0]))] == 10)
            {
                result = (int) (l[0] + 1);
                if ((l[0] > 0) && ((a)[0][((int) (l[0] - 1))] == 13))
                    l[0] = l[0] - 1;
                break;
            }
            l[0] = l[0] - 1;
        }
        while (true);
        l[0] = l[0] - 1;
        return result;
    }
	
	static final int findCrOrSpBack(byte[][] a, long[] l)
    {
        int result = 0;
        result = -1;
        if (l[0] < 0)
            return result;
        do
        {
            if (l[0] < 0)
                break;
            if (((a)[0][((int) (l[0]))] == 13) || ((a)[0][((int) (l[0]))] == 32))
            {
                result = (int) (l[0] + 1);
                break;
            }
            if ((a)[0][((int) (l[0]))] == 10)
            {
                result = (int) (l[0] + 1);
                if ((l[0] > 0) && ((a)[0][((int) (l[0] - 1))] == 13))
                    l[0] = l[0] - 1;
                break;
            }
            l[0] = l[0] - 1;

        }
        while (true);
        l[0] = l[0] - 1;
        return result;
    }
	
	static final void skipWhile(final byte[] a, long[] l, fcnd cnd)
    {
        while (((a != null ? a.length : 0) > l[0]) && (cnd.invoke((byte)(a[((int) (l[0]))] & 0xFF & 0xFF))))
            l[0] = l[0] + 1;
    }
	
	static final void skipUntil(final byte[] a, long[] l, fcnd cnd)
    {
        while (((a != null ? a.length : 0) > l[0]) && (!cnd.invoke((byte)(a[((int) (l[0]))] & 0xFF & 0xFF))))
            l[0] = l[0] + 1;
    }
	
	private static final void finalizeImplicit()
	{
	}
	
	static
	{
	    system.fpc_tcon_byte_array_from_string("\u0100\u0000\u0000\u0000\u0001\u0900\u0109\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0100\u0004\u0002\u0000\u0202\u0000\u0000\u0002\u7070\u7070\u7070\u7070\u6060\u0000\u0200\u0200\u0040\u4040\u4040\u4000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002\u0002\u0000\u0040\u4040\u4040\u4000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002\u0002\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000", PDFCharProps, 0, 256);
	    PDF_CONST_ARR_STARTXREF =  SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes (PDF_CONST_STR_STARTXREF, (short)0));
	}
	
	final static class EncodePDFDateVars
    {
        Date D;
    }
	
	final static class DecodePDFDateVars
    {
		public int
			            getNextLex(int Count, String[] Str)
			            {
			                String Lex = "";
			                int result = 0;
			                if (((Str)[0] == null ? 0 : (Str)[0].length()) < Count)
			                    result = 0;
			                else
			                {
			                    Lex = SBStrUtils.stringSubstring((Str)[0], 1, Count);
			                    (Str)[0] = SBStrUtils.stringSubstring((Str)[0], Count + 1);
			                    result = SBStrUtils.strToIntDef(Lex, 0);
			                    SBUtils.releaseString(new String[]{Lex});
			                }
			                return result;
			            }	
    }
    
}
