package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSharedResource;

public final class SBPDF
{
	public final static byte stDocument = 1;
	public final static byte stMDP = 2;
	public final static byte stUsageRights = 3;
	public final static byte stObject = 4;
	/**
	 * -1 is the sentinel for an unrecognised type. It lies outside the positive codes, so it can
	 * never collide with a real one.
	 */
	public final static byte stUnknown = -1;


	public final static byte dmMD5 = 1;
	public final static byte dmSHA1 = 2;
	public final static byte dmUnknown = -1;

	public final static byte tmDocMDP = 1;
	public final static byte tmUR = 2;
	public final static byte tmFieldMDP = 3;
	public final static byte tmIdentity = 4;
	public final static byte tmUR3 = 5;
	public final static byte tmUnknown = -1;

	public final static byte fmaAll = 1;
	public final static byte fmaInclude = 2;
	public final static byte fmaExclude = 3;
	public final static byte fmaUnknown = -1;

	public final static byte sacFillInForms = 1;
	public final static byte sacComment = 2;
	
	/**
	 * These decryption modes reuse the dm prefix of the digest methods above, and dmOnDemand
	 * equals dmMD5 (both 1). Which set a value belongs to depends only on where it is used.
	 */
	public final static byte dmFull = 0;
	public final static byte dmOnDemand = 1;
	public final static byte dmSign = 2;
	
	public final static byte aoAcrobatFriendlyAcroForm = 1;
	public final static byte aoAdjustTimesToUTC = 2;

	/**
	 * Each svdc value is a distinct bit so several can be OR-ed into one mask.
	 */
	public final static byte svdcFilter = 0x01;
	public final static byte svdcSubFilter = 0x02;
	public final static byte svdcV = 0x04;
	public final static byte svdcReasons = 0x08;
	public final static byte svdcLegalAttestation = 0x10;
	public final static byte svdcAddRevInfo = 0x20;
	public final static byte svdcDigestMethod = 0x40;
	/**
	 * 0x80 does not fit a signed byte, so this constant holds -128. Widening it to int
	 * sign-extends to 0xFFFFFF80, so mask with 0xFF before OR-ing it with svdcAppearanceFilter or
	 * testing bits in a wider value.
	 */
	public final static byte svdcLockDocument = (byte)0x80;
	/**
	 * 0x0100 is the ninth bit and exceeds the byte range, hence short. Any set holding all svdc
	 * flags needs at least a short.
	 */
	public final static short svdcAppearanceFilter = 0x0100;
	
	/**
	 * Single-bit values matching the PDF field flag positions for ReadOnly, Required and NoExport.
	 * Combine them with OR.
	 */
	public final static byte ffReadOnly = 0x01;
	public final static byte ffRequired = 0x02;
	public final static byte ffNoExport = 0x04;

	/**
	 * Independent bit options that can be OR-ed together.
	 */
	public final static byte psoSuppressEmptyAuthorName = 0x01;
	public final static byte psoAddAnnotationForInvisibleSignature = 0x02;
	
	/**
	 * Plain zero-based enumeration, not bit flags: exactly one value applies at a time.
	 */
	public final static byte sroFull = 0;
	public final static byte sroKeepField = 1;
	public final static byte sroKeepAppearance = 2;
	
	/**
	 * Enumeration starting at afrNone = 0, not bit flags.
	 */
	public final static byte afrNone = 0;
	public final static byte afrSource = 1;
	public final static byte afrData = 2;
	public final static byte afrAlternative = 3;
	public final static byte afrSupplement = 4;
	public final static byte afrCustom = 5;

	public final static String SPDFNotImplemented = "Not implemented";
	public final static String SPDFInvalidSecurityHandlerInformation = "Invalid security handler information";
	public final static String SPDFInvalidPassword = "Invalid password";
	public final static String SPDFNoDecryptionKeyFound = "No decryption key found";
	public final static String SPDFCannotTimestampEncryptedDocument = "Cannot timestamp encrypted document";
	public final static String SPDFCannotModifyDocumentAfterSignatureUpdate = "Cannot modify document after signature update";
	public final static String SPDFCannotUpdateSignatureInEncryptedDocument = "Cannot update signature in encrypted document";
	public final static String SPDFUnsupportedTimestampType = "Unsupported timestamp type";
	public final static String SPDFBadAsyncState = "Bad asynchronous operation state";
	public final static String SPDFSecurityHandlerNotFound = "Security handler not found";
	public final static String SPDFDCModuleUnavailable = "Distributed Cryptography module is not available";
	
	public final static String SPDFSignatureSizeEstimatedIncorrectly = 
		"Signature is too large to fit in the allocated window." + 
		" Please consider extending the window by assigning the" +
		" number of bytes to add to the TElPDFSignature.ExtraSpace" +
		" property before closing the document.";
		
	public final static String SPDFCannotChangeDecryptionModePropertyForOpenedDocument =
		"Cannot change DecryptionMode property for opened document";

	/**
	 * SF-prefixed strings are format patterns needing exactly one argument. %d needs an integral
	 * argument, or String.format throws IllegalFormatConversionException.
	 */
	public final static String SFPDFUnsupportedSecurityHandlerSubfilter = "Unsupported security handler subfilter (%s)";
	public final static String SFPDFInternalError = "Internal error %s";
	public final static String SFPDFIndexOutOfBounds = "Index out of bounds (%d)";

	/**
	 * These match the AcroForm SigFlags bits: bit 1 marks that signatures exist and bit 2 asks for
	 * append-only saving.
	 */
	final static byte SB_PDF_SIGFLAG_SIGNATURES_EXIST = 0x01;
	final static byte SB_PDF_SIGFLAG_APPEND_ONLY = 0x02;

	final static byte SB_PDF_SWP_PRINT = 0x04;
	final static byte SB_PDF_SWP_NO_ZOOM = 0x08;
	final static byte SB_PDF_SWP_NO_ROTATE = 0x10;
	final static byte SB_PDF_SWP_NO_VIEW = 0x20;
	final static byte SB_PDF_SWP_READONLY = 0x40;
	/**
	 * Same cast as svdcLockDocument: the stored value is -128, so mask with 0xFF when combining it
	 * with the short flags below.
	 */
	final static byte SB_PDF_SWP_LOCKED = (byte)0x80;
	/**
	 * The two remaining flags sit above bit 7, so a full SWP set must be held in a short or wider
	 * type.
	 */
	final static short SB_PDF_SWP_TOGGLE_NO_VIEW = 0x0100;
	final static short SB_PDF_SWP_LOCKED_CONTENTS = 0x0200;
	
	static TByteArrayConst SB_OID_DC_PDF_SIGNATURE_OFFSET = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_PDF_SIGNATURE_LENGTH = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_PDF_PRESIGNATURE_LENGTH = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_PDF_USER_DATA = new TByteArrayConst();

	/**
	 * Java zero-fills these arrays on allocation. Each font has its own length, so an index valid
	 * for one table can be out of bounds for another.
	 */
	static short[] Helvetica_FontGlyphWidths = new short[3188];
	static short[] HelveticaBold_FontGlyphWidths = new short[3185];
	static short[] HelveticaOblique_FontGlyphWidths = new short[2500];
	static short[] HelveticaBoldOblique_FontGlyphWidths = new short[2500];
	static short[] TimesRoman_FontGlyphWidths = new short[3195];
	static short[] TimesBold_FontGlyphWidths = new short[3205];
	static short[] TimesItalic_FontGlyphWidths = new short[2487];
	static short[] TimesBoldItalic_FontGlyphWidths = new short[2487];

	/**
	 * Courier is monospaced, so one width (0x0258 = 600) stands for every glyph instead of a
	 * table.
	 */
	static final short Courier_FontGlyphWidth = 0x0258;

	static final String SPDFSecurityHandlerAlreadyRegistered = "Security handler already registered";
	static final String SPDFUnsupportedDigestAlgorithm = "Unsupported digest algorithm";
	static final String SPDFEncodingHandlerNotFound = "Encoding handler not found";
	static final String SPDFUnsupportedDocumentFormat = "Unsupported document format";
	static final String SPDFInvalidLinearizationDictionary = "Invalid linearization dictionary";
	static final String SPDFNoSecurityHandlerAvailable = "No security handler available";
	static final String SPDFDocumentNotAvailable = "Document not available";
	static final String SPDFInvalidSignatureInformation = "Invalid signature information";
	static final String SPDFHandlerNotIntendedForSigning = "Security handler not intended for signing";
	static final String SPDFHandlerNotAssigned = "Security handler is not assigned";		
	static final String SPDFInvalidEncryptedData = "Invalid encrypted data";		
	static final String SPDFInvalidBlockCipherPadding = "Invalid block cipher padding";		
	static final String SPDFInvalidRootEntry = "Invalid ROOT entry";		
	static final String SPDFInvalidAcroFormEntry = "Invalid AcroForm entry";		
	static final String SPDFDocumentNotEncrypted = "Document is not encrypted";		
	static final String SPDFInvalidSignatureReference = "Invalid signature reference";
	static final String SPDFInvalidDigest = "Invalid digest";
	static final String SPDFInvalidDocumentID = "Invalid document ID";
	static final String SPDFCannotEncryptSignedDocument = "Cannot encrypt signed document";
	static final String SPDFCannotSignEncryptedDocument = "Cannot sign encrypted document";
	static final String SPDFCannotEncryptEncryptedDocument = "Cannot encrypt encrypted document";
	static final String SPDFCannotSignAndEncryptDocumentMoreSig = "Cannot sign and encrypt document with more than one signature.";	
	static final String SPDFObjectNotEncrypted = "Object is not encrypted";	
	static final String SPDFBadInfoDictionary = "Bad information dictionary";
	static final String SPDFBadDocumentCatalog = "Bad document catalog";
	static final String SPDFInvalidPagesDictionary = "Invalid pages dictionary";
	static final String SPDFInvalidRequirementsDictionary = "Invalid requirements dictionary";
	static final String SPDFInvalidNamesDictionary = "Invalid names dictionary";
	static final String SPDFInvalidAnnotation = "Invalid annotation";
	static final String SPDFDocumentNotFound = "Document not found";
	static final String SPDFDocumentNotOpened = "Document is not opened";
	static final String SPDFInvalidSignatureContents = "Invalid signature contents";
	static final String SPDFInvalidSignatureByteRange = "Invalid signature byte range";
	static final String SPDFByteRangeDoesNotCoverDocument = "Byte range does not cover the entire document";
	static final String SPDFCannotAddMoreThanOneSignature = "Cannot add more than one signature";
	static final String SPDFMDPSigIndexError = "There is only one MDP signature allowed (it should be a first signature over a document)";
	static final String SPDFUnsupportedImageType = "Unsupported image type";
	static final String SPDFUnsupportedMaskImageType = "Unsupported mask image type";
	static final String SPDFUnsupportedColorSpaceType = "Unsupported color space type";
	static final String SPDFCannotModifyVersionSigned = "Cannot modify version in signed document";
	static final String SPDFNoEnoughSpaceForTimestamp = "No enough space to place the timestamp";
	static final String SPDFInvalidDecryptionMode = "Invalid decryption mode";
	static final String SPDFCannotSignInvalidDecryptionMode = "Cannot sign encrypted document. Invalid decryption mode.";
	static final String SPDFNoEnoughSpaceForSignature = "No enough space for signature";
	static final String SPDFInvalidRotationValue = "The number of degrees must be a multiple of 90.";
	static final String SPDFFailedToReloadSignature = "Failed to reload a signature";
	static final String SPDFAdobe8CompatibilityPropertyWarning = "Current signature settings will make existent MDP signature invalid in Adobe Acrobat 8 and lower. Please either disable compatibility mode (Adobe8Compatibility property) or make signature invisible.";
	static final String SFPDFCannotDecryptObject = "Cannot decrypt object %s";
	static final String SFPDFCannotDecodeObject = "Cannot decode object %s";
	static final String SFPDFUnsupportedEncryptionAlgorithm = "Unsupported encryption algorithm: %d";
	static final String SFPDFInvalidDocument = "Invalid document (%s)";
	
	static ArrayList KnownSecurityHandlers;
	static TElSharedResource KnownSecurityHandlersSynchronizer;
	
	static ArrayList KnownEncodingHandlers;
	static TElSharedResource KnownEncodingHandlersSynchronizer;

	/**
	 * A static boolean defaults to false until set.
	 */
	static boolean Initialized;

}
