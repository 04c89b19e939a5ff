/*
 * Holds the PDF module's shared constants and two process-wide registries, one of security
 * handlers and one of encoding handlers, plus helpers for standard Type 1 fonts and signature
 * dictionaries. The static initializer calls initialize. That call creates both registries and
 * their read/write synchronizers, fills three byte-array constants and the glyph-width tables, and
 * then registers TElPDFPasswordSecurityHandler and TElPDFPublicKeySecurityHandler. The registries
 * hold handler instances. The find methods search them under a read lock and return the matching
 * instance's class, and the get methods turn that class into a new handler or throw EElPDFError.
 * Font names map to and from TSBPDFStandardType1Font, and getFontGlyphWidth reads widths from
 * run-encoded tables.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;


/**
 * Every field and method is static, so the class is used only through them and its static
 * initializer.
 */
public final class SBPDF
{
	/**
	 * Each constant group is its own enumeration, with -1 marking the unknown case. Equal numbers
	 * in different groups are unrelated: stDocument and dmMD5 are both 1.
	 */
	public final static byte stDocument = 1;
	public final static byte stMDP = 2;
	public final static byte stUsageRights = 3;
	public final static byte stObject = 4;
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

	/**
	 * These are the values addFieldMDPActionToDictionary recognises. 1, 2 and 3 become the names
	 * All, Include and Exclude, and fmaUnknown adds no Action entry at all.
	 */
	public final static byte fmaAll = 1;
	public final static byte fmaInclude = 2;
	public final static byte fmaExclude = 3;
	public final static byte fmaUnknown = -1;

	public final static byte sacFillInForms = 1;
	public final static byte sacComment = 2;
	
	/**
	 * This group shares the dm prefix with the digest constants above, and dmOnDemand and dmMD5
	 * are both 1, so a bare value does not say which group it belongs to.
	 */
	public final static byte dmFull = 0;
	public final static byte dmOnDemand = 1;
	public final static byte dmSign = 2;
	
	public final static byte aoAcrobatFriendlyAcroForm = 1;
	public final static byte aoAdjustTimesToUTC = 2;

	/**
	 * The svdc values are single-bit masks meant to be OR-ed together. For example, svdcFilter |
	 * svdcV gives 0x05.
	 */
	public final static byte svdcFilter = 0x01;
	public final static byte svdcSubFilter = 0x02;
	public final static byte svdcV = 0x04;
	public final static byte svdcReasons = 0x08;
	public final static byte svdcLegalAttestation = 0x10;
	public final static byte svdcAddRevInfo = 0x20;
	public final static byte svdcDigestMethod = 0x40;
	/**
	 * 0x80 does not fit a signed byte, so the cast stores -128. Widening it to int gives
	 * 0xFFFFFF80, so mask with 0xFF before combining it with svdcAppearanceFilter.
	 */
	public final static byte svdcLockDocument = (byte)0x80;
	/**
	 * 0x0100 is beyond the byte range, which is why this one flag is a short.
	 */
	public final static short svdcAppearanceFilter = 0x0100;
	
	/**
	 * The ff values are also bit masks; ffReadOnly | ffRequired is 0x03.
	 */
	public final static byte ffReadOnly = 0x01;
	public final static byte ffRequired = 0x02;
	public final static byte ffNoExport = 0x04;

	public final static byte psoSuppressEmptyAuthorName = 0x01;
	public final static byte psoAddAnnotationForInvisibleSignature = 0x02;
	
	/**
	 * Unlike the flag groups, sro and afr values are plain sequential choices and are not meant to
	 * be OR-ed.
	 */
	public final static byte sroFull = 0;
	public final static byte sroKeepField = 1;
	public final static byte sroKeepAppearance = 2;
	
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
	 * The SF-prefixed texts carry format placeholders (%s or %d) and need an argument when
	 * formatted, as the internal-error text does in loadFontGlyphWidths.
	 */
	public final static String SFPDFUnsupportedSecurityHandlerSubfilter = "Unsupported security handler subfilter (%s)";
	public final static String SFPDFInternalError = "Internal error %s";
	public final static String SFPDFIndexOutOfBounds = "Index out of bounds (%d)";

	/**
	 * These two bits combine; both set gives 0x03.
	 */
	final static byte SB_PDF_SIGFLAG_SIGNATURES_EXIST = 0x01;
	final static byte SB_PDF_SIGFLAG_APPEND_ONLY = 0x02;

	final static byte SB_PDF_SWP_PRINT = 0x04;
	final static byte SB_PDF_SWP_NO_ZOOM = 0x08;
	final static byte SB_PDF_SWP_NO_ROTATE = 0x10;
	final static byte SB_PDF_SWP_NO_VIEW = 0x20;
	final static byte SB_PDF_SWP_READONLY = 0x40;
	/**
	 * As with svdcLockDocument, this cast stores -128, and the two flags after it need a short
	 * because they exceed 0xFF.
	 */
	final static byte SB_PDF_SWP_LOCKED = (byte)0x80;
	final static short SB_PDF_SWP_TOGGLE_NO_VIEW = 0x0100;
	final static short SB_PDF_SWP_LOCKED_CONTENTS = 0x0200;
	
	/**
	 * These instances are filled by initialize; the first three get their byte content there from
	 * literal strings.
	 */
	static TByteArrayConst SB_OID_DC_PDF_SIGNATURE_OFFSET = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_PDF_SIGNATURE_LENGTH = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_PDF_PRESIGNATURE_LENGTH = new TByteArrayConst();
	static TByteArrayConst SB_OID_DC_PDF_USER_DATA = new TByteArrayConst();

	/**
	 * The sizes here do not last: loadFontGlyphWidths, run from initialize, replaces each
	 * reference with the table parsed from FontGlyphWidths.txt.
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
	 * Courier keeps one width for every glyph (0x0258, that is 600) instead of a table.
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
	
	/**
	 * Holds handler instances, not classes; the find methods return each match's getClass(). Reads
	 * and writes go through KnownSecurityHandlersSynchronizer.
	 */
	static ArrayList KnownSecurityHandlers;
	/**
	 * Read lock for the find methods, write lock for register and unregister. Every waitTo call is
	 * paired with done in a finally block.
	 */
	static TElSharedResource KnownSecurityHandlersSynchronizer;
	
	static ArrayList KnownEncodingHandlers;
	static TElSharedResource KnownEncodingHandlersSynchronizer;

	/**
	 * Set only by initialize, which uses it to skip repeated setup.
	 */
	static boolean Initialized;

	//////////////////////////////////////////////////////////////////////////////
  //
  //---------------------------- Security handlers ---------------------------
  //
  // Manipulates KnownSecurityHandlers
  //
	public static final void registerSecurityHandler
   (Class<? extends TElPDFSecurityHandler> HandlerClass)
  {
    // An instance is needed because the handler's name comes from getName(). It is created before
    // the monitor is taken, so the constructor never runs while the lock is held.
    TElPDFSecurityHandler Handler  = null;
    Handler = TElPDFSecurityHandler.create(HandlerClass);
    // The monitor makes the duplicate check and the add one step between concurrent register
    // calls, so two threads cannot both pass the check with the same name.
    synchronized (SBPDF.class)
    {
      // Passing true for both roles catches a same-named handler that serves encryption or
      // signing. The finder takes and releases its own read lock before the write lock below is
      // requested.
      if (findSecurityHandlerClass(Handler.getName(), true, true) == null)
      {
        KnownSecurityHandlersSynchronizer.waitToWrite();
        try
        {
        	KnownSecurityHandlers.add(Handler);
        }
        finally
        {
           // Runs even if add throws, so the write lock is always released.
           KnownSecurityHandlersSynchronizer.done();
        }   
      }
      else
        throw new EElPDFError(721153, "Security handler already registered");
    }
  }

  public static final void unregisterSecurityHandler
   (Class<? extends TElPDFSecurityHandler> HandlerClass)
  {
    int index;
    TElPDFSecurityHandler Handler  = null;
    // This instance is used only to read the name to search for.
    Handler = TElPDFSecurityHandler.create(HandlerClass);
    KnownSecurityHandlersSynchronizer.waitToWrite();
    try
    {
      // Only the first entry with a matching name is removed; if none matches, the call does
      // nothing.
      for (index = 0; index <= KnownSecurityHandlers.getCount() - 1; index++)
      {
        if (SBUtils.compareStr(((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).getName(), Handler.getName()) == 0)
        {
          // Returning right after removeAt keeps the shifted indices from mattering; the finally
          // still releases the write lock.
          KnownSecurityHandlers.removeAt(index);
          return;
        }   
      }
    }
    finally
    {
      KnownSecurityHandlersSynchronizer.done();
    }
    
    
  }
  
  /**
   * Gives the canonical name of a standard font. For example, psfHelveticaBold yields
   * Helvetica-Bold, which getPDFStandardType1Font maps back to the same enum value.
   */
  public static final String getPDFStandardType1FontName(TSBPDFStandardType1Font Font)
  {
    String result;
    
    // Left empty for psfUnknown or any value without a case.
    result = "";
    // A switch on a null enum throws NullPointerException, so Font must not be null.
    switch (Font)
    {
      case psfHelvetica: result = "Helvetica";break;
      case psfTimesRoman: result = "Times-Roman";break;
      case psfCourier: result = "Courier";break;
      case psfHelveticaBold: result = "Helvetica-Bold";break;
      case psfTimesBold: result = "Times-Bold";break;
      case psfCourierBold: result = "Courier-Bold";break;
      case psfHelveticaOblique: result = "Helvetica-Oblique";break;
      case psfTimesItalic: result = "Times-Italic";break;
      case psfCourierOblique: result = "Courier-Oblique";break;
      case psfHelveticaBoldOblique: result = "Helvetica-BoldOblique";break;
      case psfTimesBoldItalic: result = "Times-BoldItalic";break;
      case psfCourierBoldOblique: result = "Courier-BoldOblique";break;
      case psfSymbol: result = "Symbol";break;
      case psfZapfDingbats: result = "ZapfDingbats";break;
    }
    
    return result;
  }


  
  
  /**
   * Fills the glyph width tables of the standard fonts from FontGlyphWidths.txt: a line a font,
   * its name and the table's numbers in the run format that getFontGlyphWidth reads. The widths
   * are those of the fonts' AFM metrics, keyed by the Unicode value of each glyph name.
   */
  static final void loadFontGlyphWidths()
  {
    // Collects every line's table by name, so the order of lines in the resource does not matter.
    java.util.Map<String, short[]> tables = new java.util.HashMap<String, short[]>();
    try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
        SBPDF.class.getResourceAsStream("FontGlyphWidths.txt"), java.nio.charset.StandardCharsets.US_ASCII)))
    {
      for (String line = r.readLine(); line != null; line = r.readLine())
      {
        // The pattern splits on whitespace with an optional colon before it. For example,
        // "Helvetica: 500 32 34" becomes the name Helvetica and the numbers 500, 32 and 34.
        String[] parts = line.split(":?\\s+");
        short[] table = new short[parts.length - 1];
        for (int i = 1; i < parts.length; i++)
          table[i - 1] = (short)Integer.parseInt(parts[i]);
        tables.put(parts[0], table);
      }
    }
    catch (java.io.IOException e)
    {
      // A read failure is reported as the module's internal error, with the resource name as the
      // message argument.
      throw new EElPDFError(720897, "Internal error %s", "FontGlyphWidths");
    }
    // A font name absent from the resource leaves its field null, and getFontGlyphWidth then
    // returns 0 for that font.
    Helvetica_FontGlyphWidths = tables.get("Helvetica");
    HelveticaBold_FontGlyphWidths = tables.get("HelveticaBold");
    HelveticaOblique_FontGlyphWidths = tables.get("HelveticaOblique");
    HelveticaBoldOblique_FontGlyphWidths = tables.get("HelveticaBoldOblique");
    TimesRoman_FontGlyphWidths = tables.get("TimesRoman");
    TimesBold_FontGlyphWidths = tables.get("TimesBold");
    TimesItalic_FontGlyphWidths = tables.get("TimesItalic");
    TimesBoldItalic_FontGlyphWidths = tables.get("TimesBoldItalic");
  }

  public static final void initialize()
  {
    // Calling initialize a second time does nothing.
    if (!Initialized)
    {
    	// Converts the literal into a byte-array constant and copies it into the static instance,
    	// so the field keeps referring to the same object.
    	TByteArrayConst.assign( SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("pdf-sig-offset@eldos.com", (short)0)) ).fpcDeepCopy(SB_OID_DC_PDF_SIGNATURE_OFFSET);
    	TByteArrayConst.assign( SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("pdf-sig-length@eldos.com", (short)0)) ).fpcDeepCopy(SB_OID_DC_PDF_SIGNATURE_LENGTH);
    	TByteArrayConst.assign( SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("pdf-presig-length@eldos.com", (short)0)) ).fpcDeepCopy(SB_OID_DC_PDF_PRESIGNATURE_LENGTH);
   
      // Both registries and their synchronizers must exist before anything is registered, because
      // registerSecurityHandler and the finders use them directly.
      initializeSecurityHandlers();
      initializeEncodingHandlers();
      loadFontGlyphWidths();
      // The flag is set before the two built-in handlers are registered, so any call to initialize
      // from this point returns at once.
      Initialized = true;
      // Registration order is also search order. When both handlers accept the same subfilter,
      // findSecurityHandlerClassBySubFilter returns the password handler because it was added
      // first.
      registerSecurityHandler(TElPDFPasswordSecurityHandler.class);
      registerSecurityHandler(TElPDFPublicKeySecurityHandler.class);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //--------------------------- Security handlers ----------------------------
  //
  static final void initializeSecurityHandlers()
  {
    // Replaces any earlier list, so handlers registered before this call are dropped.
    KnownSecurityHandlers = new ArrayList();
    KnownSecurityHandlersSynchronizer = new  TElSharedResource();
  }

  static final void finalizeSecurityHandlers()
  {
    // freeAndNil takes its target in a one-element array so it can change the reference. Whatever
    // it leaves in the slot is copied back into the field; the list is then handled the same way.
    Object[] synchronizerRef = new Object[1];
    synchronizerRef[0] = KnownSecurityHandlersSynchronizer;
    SBUtils.freeAndNil(synchronizerRef);
    KnownSecurityHandlersSynchronizer = (TElSharedResource)synchronizerRef[0];
    Object[] handlersRef = new Object[1];
    handlersRef[0] = KnownSecurityHandlers;
    SBUtils.freeAndNil(handlersRef);
    KnownSecurityHandlers = (ArrayList)handlersRef[0];
  }

  /**
   * Linear search for the first handler whose name equals Name and that offers a requested role.
   * With both flags false, it finds nothing and returns null.
   */
  static final Class findSecurityHandlerClass
   (/*const*/ String Name, boolean EncryptionHandler, boolean SignatureHandler)
  {
    /* class TElPDFSecurityHandler */ Class result;
    int index;
    result = null;
    KnownSecurityHandlersSynchronizer.waitToRead();
    try
    {
      for (index = 0; index <= KnownSecurityHandlers.getCount() - 1; index++)
      {
        // The name must match and at least one requested role must be supported. With (Name, true,
        // false), only handlers whose isEncryptionHandler() is true can match.
        if (SBUtils.compareStr(((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).getName(), Name) == 0 && ((((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).isSignatureHandler() && SignatureHandler) || (((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).isEncryptionHandler() && EncryptionHandler)))
        {
          // Returning from inside the try still runs the finally, so the read lock is released on
          // the early exit.
          result = (Class)((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).getClass();
          return result;
        }   
      }
    }
    finally
    {
      KnownSecurityHandlersSynchronizer.done();
    }
    
    
    return result;
  }

  /**
   * Searches by format support instead of by name, and returns the first registered handler that
   * accepts SubFilter in a requested role.
   */
  static final /*class TElPDFSecurityHandler */Class findSecurityHandlerClassBySubFilter
   (/*const*/ String SubFilter, boolean EncryptionHandler, boolean SignatureHandler)
  {
    /*class TElPDFSecurityHandler */Class result;
    int index;
    result = null;
    KnownSecurityHandlersSynchronizer.waitToRead();
    try
    {
      for (index = 0; index <= KnownSecurityHandlers.getCount() - 1; index++)
      {
        // && binds tighter than ||, so this reads (SignatureHandler && signature support) ||
        // (EncryptionHandler && encryption support). Each support check runs only when its role
        // flag is true.
        if (SignatureHandler && ((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).isSignatureFormatSupported(SubFilter) || EncryptionHandler && ((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).isEncryptionFormatSupported(SubFilter))
        {
          result = (Class)((TElPDFSecurityHandler)KnownSecurityHandlers.getItem(index)).getClass();
          return result;
        }   
      }
    }
    finally
    {
      KnownSecurityHandlersSynchronizer.done();
    }
    
    
    return result;
  }
  

  /**
   * Looks up by Name first and falls back to SubFilterName. Each call returns a new instance, so
   * callers do not share handler state.
   */
  static final TElPDFSecurityHandler getEncryptionSecurityHandler
   (/*const*/ String Name, /*const*/ String SubFilterName)
  {
    TElPDFSecurityHandler result  = null;
    /* class TElPDFSecurityHandler */Class Cls  = null;
    Cls = findSecurityHandlerClass(Name, true, false);
    if (Cls == null)
    {
      // A null or empty subfilter counts as absent and skips the fallback, so a failed name lookup
      // then ends in the error below.
      if ((SubFilterName == null ? 0 : SubFilterName.length()) > 0)
        Cls = findSecurityHandlerClassBySubFilter(SubFilterName, true, false);
      if (Cls == null)
        throw new EElPDFError(721154, "Security handler not found");
      result = TElPDFSecurityHandler.create(Cls);
    }
    else
      result = TElPDFSecurityHandler.create(Cls);
    return result;
  }

  /**
   * Same two-step lookup as getEncryptionSecurityHandler, but it asks only for signature-capable
   * handlers.
   */
  static final TElPDFSecurityHandler getSignatureSecurityHandler
   (/*const*/ String Name, /*const*/ String SubFilterName)
  {
    TElPDFSecurityHandler result  = null;
    /* class TElPDFSecurityHandler */Class Cls  = null;
    Cls = findSecurityHandlerClass(Name, false, true);
    if (Cls == null)
    {
      if ((SubFilterName == null ? 0 : SubFilterName.length()) > 0)
        Cls = findSecurityHandlerClassBySubFilter(SubFilterName, false, true);
      if (Cls == null)
        throw new EElPDFError(721154, "Security handler not found");
      
      result = TElPDFSecurityHandler.create(Cls);
    }
    else
      result = TElPDFSecurityHandler.create(Cls);
    return result;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //--------------------------- Encoding handlers ----------------------------
  //
  static final void initializeEncodingHandlers()
  {
    // Like the security registry, encoding handlers are stored as instances and guarded by their
    // own read/write synchronizer.
    KnownEncodingHandlers = new ArrayList();
    KnownEncodingHandlersSynchronizer = new TElSharedResource();
  }

  static final void finalizeEncodingHandlers()
  {
    Object[] synchronizerRef = new Object[1];
    synchronizerRef[0] = KnownEncodingHandlersSynchronizer;
    SBUtils.freeAndNil(synchronizerRef);
    KnownEncodingHandlersSynchronizer = (TElSharedResource)synchronizerRef[0];
    Object[] handlersRef = new Object[1];
    handlersRef[0] = KnownEncodingHandlers;
    SBUtils.freeAndNil(handlersRef);
    KnownEncodingHandlers = (ArrayList)handlersRef[0];
  }

  /**
   * Exact name match only, with no role or subfilter filter; returns the first matching entry's
   * class, or null.
   */
  static final Class findEncodingHandlerClass
   (/*const*/ String Name)
  {
    Class result;
    int index;
    result = null;
    KnownEncodingHandlersSynchronizer.waitToRead();
    try
    {
      for (index = 0; index <= KnownEncodingHandlers.getCount() - 1; index++)
      {
        if (SBUtils.compareStr(((TElPDFEncodingHandler)KnownEncodingHandlers.getItem(index)).getName(), Name) == 0)
        {
          result = (Class)((TElPDFEncodingHandler)KnownEncodingHandlers.getItem(index)).getClass();
          return result;
        }   
      }
    }
    finally
    {
      KnownEncodingHandlersSynchronizer.done();
    }
    return result;
  }

  /**
   * Unlike the security lookups there is no fallback: an unknown name throws EElPDFError 720984.
   */
  static final TElPDFEncodingHandler getEncodingHandler
   (/*const*/ String Name)
  {
    TElPDFEncodingHandler result  = null;
    Class Cls  = null;
    Cls = findEncodingHandlerClass(Name);
    if (Cls == null)
      throw new EElPDFError(720984, "Encoding handler not found");
    result = TElPDFEncodingHandler.create(Cls);
    return result;
  }


  /**
   * Action is expected to hold an fma value. Any other value, including fmaUnknown (-1) or 0,
   * leaves Dict without an Action entry.
   */
  static final void addFieldMDPActionToDictionary
   (TElPDFDictionary Dict, short Action)
  {
    switch (Action)
    {
      case 1:
        SBPDFCore.addNameObjectToDictionary(Dict, "Action", "All");
        break;
      case 2:
        SBPDFCore.addNameObjectToDictionary(Dict, "Action", "Include");
        break;
      case 3:
        SBPDFCore.addNameObjectToDictionary(Dict, "Action", "Exclude");
        break;
    }
    
  }

  /**
   * Each field name is text-encoded and stored as a binary string element of a Fields array.
   */
  static final void addFieldMDPFieldsToDictionary(TElPDFDocument Doc, TElPDFDictionary Dict, 
  		TElStringList Fields)
  {
    TElPDFArray FieldsArr  = null;
    int i;
    // An empty list adds no Fields key at all, rather than an empty array.
    if (Fields.getCount() != 0)
    {
      FieldsArr = new TElPDFArray(Doc.getPDFFile());
      for (i = 0; i <= Fields.getCount() - 1; i++)
      {
        SBPDFCore.addStringObjectToArray(FieldsArr, SBPDFCore.encodeTextString(Fields.getString(i)), 
        		TPDFStringEncoding.seBinary);
      }
      FieldsArr.setRender(true);
      Dict.add(SBUtils.bytesOfString("Fields"), FieldsArr);
    }
  }

  /**
   * Always adds a one-element Fields array, even when Field is an empty string.
   */
  static final void addFieldMDPFieldsToDictionary(TElPDFDocument Doc, 
  		TElPDFDictionary Dict, String Field)
  {
    TElPDFArray FieldsArr  = null;
    FieldsArr = new TElPDFArray(Doc.getPDFFile());
    SBPDFCore.addStringObjectToArray(FieldsArr, 
    		SBPDFCore.encodeTextString(Field), 
    		TPDFStringEncoding.seBinary);
    FieldsArr.setRender(true);
    Dict.add(SBUtils.bytesOfString("Fields"), FieldsArr);
  }

  /**
   * Builds the six numbers of a PDF transformation matrix a b c d e f, with scale on the diagonal,
   * zero shear and X, Y as the translation. For example, (100, 50, 10, 20) lists 100, 0, 0, 50, 10
   * and 20 in that order.
   */
  static final String formatTransformationMatrix(double SizeX, double SizeY, double X, double Y)
  {
    String result;
    
    Object[] TmpArrLocSBUtils_Cast_ = new Object[4];
    Object[] TmpArrLocSBUtils_Cast_0 = TmpArrLocSBUtils_Cast_;
    TmpArrLocSBUtils_Cast_0[0] = (double)SizeX;
    TmpArrLocSBUtils_Cast_0[1] = (double)SizeY;
    TmpArrLocSBUtils_Cast_0[2] = (double)X;
    TmpArrLocSBUtils_Cast_0[3] = (double)Y;
    
    // The shear entries are written as literal zeros, so only the four arguments go through %f.
    result = SBStrUtils.format("%f 0 0 %f %f %f", TmpArrLocSBUtils_Cast_);
    
    
    return result;
  }

  /**
   * Matches the whole string against each standard name and alias. The comma-style names, such as
   * the ",Bold" form, map onto the Helvetica family.
   */
  static final TSBPDFStandardType1Font getPDFStandardType1Font(/*const*/ String Font)
  {
    TSBPDFStandardType1Font result;
    // Returned unchanged when no name matches.
    result = TSBPDFStandardType1Font.psfUnknown;
    // Arial names are mapped onto the matching Helvetica fonts
    if (system.fpc_unicodestr_compare_equal(Font, "Helvetica") == 0 || system.fpc_unicodestr_compare_equal(Font, "Arial") == 0)
      result = TSBPDFStandardType1Font.psfHelvetica;
    else if (system.fpc_unicodestr_compare_equal(Font, "Times-Roman") == 0)
      result = TSBPDFStandardType1Font.psfTimesRoman;
    else if (system.fpc_unicodestr_compare_equal(Font, "Courier") == 0)
      result = TSBPDFStandardType1Font.psfCourier;
    else if (system.fpc_unicodestr_compare_equal(Font, "Helvetica-Bold") == 0 || system.fpc_unicodestr_compare_equal(Font, "Arial,Bold") == 0)
      result = TSBPDFStandardType1Font.psfHelveticaBold;
    else if (system.fpc_unicodestr_compare_equal(Font, "Times-Bold") == 0)
      result = TSBPDFStandardType1Font.psfTimesBold;
    else if (system.fpc_unicodestr_compare_equal(Font, "Courier-Bold") == 0)
      result = TSBPDFStandardType1Font.psfCourierBold;
    else if (system.fpc_unicodestr_compare_equal(Font, "Helvetica-Oblique") == 0 || system.fpc_unicodestr_compare_equal(Font, "Arial,Italic") == 0)
      result = TSBPDFStandardType1Font.psfHelveticaOblique;
    else if (system.fpc_unicodestr_compare_equal(Font, "Times-Italic") == 0)
      result = TSBPDFStandardType1Font.psfTimesItalic;
    else if (system.fpc_unicodestr_compare_equal(Font, "Courier-Oblique") == 0)
      result = TSBPDFStandardType1Font.psfCourierOblique;
    else if (system.fpc_unicodestr_compare_equal(Font, "Helvetica-BoldOblique") == 0 || system.fpc_unicodestr_compare_equal(Font, "Arial,BoldItalic") == 0)
      result = TSBPDFStandardType1Font.psfHelveticaBoldOblique;
    else if (system.fpc_unicodestr_compare_equal(Font, "Times-BoldItalic") == 0)
      result = TSBPDFStandardType1Font.psfTimesBoldItalic;
    else if (system.fpc_unicodestr_compare_equal(Font, "Courier-BoldOblique") == 0)
      result = TSBPDFStandardType1Font.psfCourierBoldOblique;
    else if (system.fpc_unicodestr_compare_equal(Font, "Symbol") == 0)
      result = TSBPDFStandardType1Font.psfSymbol;
    else if (system.fpc_unicodestr_compare_equal(Font, "ZapfDingbats") == 0)
      result = TSBPDFStandardType1Font.psfZapfDingbats;
    return result;
  }

  //--------------------------- Fonts (Private methods) ----------------------

  static final short getFontGlyphWidth(short[] WidthsData, int UCS)
  {
    int result;
    int i;
    int k;
    // WidthsData[0] is the default width, and runs follow it: a first code, a last code, then one
    // width for each code in that range. Runs must be in ascending order, because the search stops
    // at the first run starting above UCS. Null or empty data yields 0.
    if ((WidthsData!=null?WidthsData.length:0) != 0)
    {
      i = 1;
      for (;;)
      {
        // XOR with 0x80000000 turns the signed int comparison into an unsigned one. The check also
        // stops once fewer than two entries remain for a run header.
        if (i + 1 < (WidthsData!=null?WidthsData.length:0) && (int)(WidthsData[i] & 0xffff & 0xFFFF ^ 0x80000000) <= (UCS ^ 0x80000000))
        {
          // When UCS lies past this run's last code, the run is skipped: its 2 header entries plus
          // (last - first + 1) widths make last - first + 3 entries.
          if ((int)(WidthsData[i + 1] & 0xffff & 0xFFFF ^ 0x80000000) < (UCS ^ 0x80000000))
          	i += (WidthsData[i + 1] & 0xffff & 0xFFFF) - (WidthsData[i] & 0xffff & 0xFFFF) + 3;
          else
          {
          	// Offset of UCS inside the run, past the two header entries. With data {500, 32, 34,
          	// 278, 355, 556} and UCS 33, k = 33 - 32 + 1 + 2 = 4, which gives 355.
          	k = UCS - (WidthsData[i] & 0xffff & 0xFFFF) + i + 2;
            // A run whose widths run past the end of the array falls back to the default width.
            if ((WidthsData!=null?WidthsData.length:0) > k)
            {
              result = WidthsData[k] & 0xffff & 0xFFFF;
              return (short)result;
            }   
            result = WidthsData[0] & 0xffff & 0xFFFF;
            return (short)result;
          }
        }
        else
        {
          // Reached when UCS falls before the next run or past the last one. With the data above,
          // UCS 40 or 100 gives the default 500.
          result = WidthsData[0] & 0xffff & 0xFFFF;
          return (short) result;
        }
      }
      
    }
    else
      result = 0;
    
    return (short) result;
  }
  
  /**
   * Releases both registries, security handlers first and then encoding handlers.
   */
  private static final void SBPDF_$$_finalize()
  {
    finalizeSecurityHandlers();
    finalizeEncodingHandlers();
  }
   

  // The registries and the library's own security handlers are set up when the class is first used.
  static
  {
    // The static block comes after every field initializer, so the width tables and registries set
    // by initialize are not overwritten by those initializers.
    initialize();
  }
}
