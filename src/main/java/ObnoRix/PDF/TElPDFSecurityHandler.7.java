package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;

public class TElPDFSecurityHandler extends TSBBaseObject
{

  ArrayList FIgnoredObjects;
  TSBPDFSecurityHandlerEncryptionMethod FStreamEncryptionMethod;
  TSBPDFSecurityHandlerEncryptionMethod FStringEncryptionMethod;
  protected TElPDFDocument FDocument;
  protected boolean FEncryptMetadata;
  protected TElPDFStream FMetadata;
  protected int FStreamEncryptionAlgorithm;

  protected int FFilterV = 2;
  protected int FFilterLength = 128;

  /**
   * Writes Filter and, for V4 and V5 handlers only, StmF, StrF and the CF crypt filter
   * dictionaries into the encryption dictionary.
   */
  protected final void saveBaseEncryptionProps(TElPDFDictionary Dict)
  {
    NestedVars nestedVars;
    nestedVars = new NestedVars();
    String StrCF = "";
    String StmCF = "";
    TElPDFObject Obj = null;
    TElPDFDictionary CF = null;
    TElPDFDictionary StrCFDict = null;
    TElPDFDictionary StmCFDict = null;
    nestedVars.self = this;
    // An existing Filter entry is left untouched; only a missing one is created.
    Obj = Dict.getItemByName("Filter");

    //adding "filter"
    if (Obj == null)
    {
      Obj = new TElPDFName(nestedVars.self.FDocument.FPDFFile);
      // A non-empty custom name takes precedence over the handler's own name, as in
      // saveBaseSignatureProps.
      if (nestedVars.self.getCustomName() == null || nestedVars.self.getCustomName().length() == 0)
        ((TElPDFName) Obj).setName(nestedVars.self.getName());
      else
        ((TElPDFName) Obj).setName(nestedVars.self.getCustomName());

      Dict.add(SBUtils.bytesOfString("Filter"), Obj);
    }

    // crypt filters are only written for V4 and V5 handlers
    if (nestedVars.self.FFilterV == 4 || nestedVars.self.FFilterV == 5)
    {
      try
      {
        StrCFDict = new TElPDFDictionary(nestedVars.self.FDocument.FPDFFile);
        StrCFDict.setRender(true);
        StmCFDict = new TElPDFDictionary(nestedVars.self.FDocument.FPDFFile);
        StmCFDict.setRender(true);
        // The one-element array acts as an out parameter, so a subclass can choose the filter name
        // from saveCustomCipherInfo.
        String[] strFilterName = new String[] { StrCF };
        nestedVars.self.saveCustomCipherInfo(StrCFDict, TSBPDFEncryptionSubject.esString, strFilterName);
        StrCF = strFilterName[0];
        String[] stmFilterName = new String[] { StmCF };
        nestedVars.self.saveCustomCipherInfo(StmCFDict, TSBPDFEncryptionSubject.esStream, stmFilterName);
        StmCF = stmFilterName[0];
        // A null or empty name from the subclass falls back to "StdCF" for that subject.
        if (StrCF == null || StrCF.length() == 0)
          StrCF = "StdCF";
        if (StmCF == null || StmCF.length() == 0)
          StmCF = "StdCF";
        // An existing StmF or StrF entry is reused, but its name is always overwritten with the
        // chosen filter name.
        Obj = Dict.getItemByName("StmF");
        if (Obj == null)
        {
          Obj = new TElPDFName(nestedVars.self.FDocument.FPDFFile);
          Dict.add(SBUtils.bytesOfString("StmF"), Obj);
        }

        ((TElPDFName) Obj).setName(StmCF);
        Obj = Dict.getItemByName("StrF");
        if (Obj == null)
        {
          Obj = new TElPDFName(nestedVars.self.FDocument.FPDFFile);
          Dict.add(SBUtils.bytesOfString("StrF"), Obj);
        }

        ((TElPDFName) Obj).setName(StrCF);
        // An existing CF dictionary is kept and extended, so filters already present in it stay.
        CF = SBPDFCore.getDictionaryObjectFromDictionary(Dict, "CF", false);
        if (CF == null)
        {
          CF = new TElPDFDictionary(nestedVars.self.FDocument.FPDFFile);
          CF.setRender(true);
          Dict.add(SBUtils.bytesOfString("CF"), CF);
        }

        setupCryptFilter(nestedVars, StmCFDict, nestedVars.self.FStreamEncryptionMethod);
        if (StrCFDict != null)
          setupCryptFilter(nestedVars, StrCFDict, nestedVars.self.FStringEncryptionMethod);

        CF.add(SBUtils.bytesOfString(StmCF), StmCFDict);
        // When the string and stream filter names match, only the stream filter dictionary is
        // stored under the shared name, so string settings written by a subclass are dropped in
        // that case.
        if (StrCFDict != null && SBUtils.compareStr(StrCF, StmCF) != 0)
          CF.add(SBUtils.bytesOfString(StrCF), StrCFDict);
      }
      finally
      {
        String[] strHolder = new String[] { StrCF };
        SBUtils.releaseString(strHolder);
        StrCF = strHolder[0];
        String[] stmHolder = new String[] { StmCF };
        SBUtils.releaseString(stmHolder);
        StmCF = stmHolder[0];
      }
    }
  }



  /**
   * Writes the CFM and AuthEvent entries for one crypt filter. Method ordinal 1 maps to V2 with
   * Len 16, 2 to AESV2 with Len 16, 3 to AESV3 with Len 32; ordinal 0 (no encryption) leaves CFM
   * empty. Any other ordinal throws.
   */
  public static final void setupCryptFilter(NestedVars nestedVars, TElPDFDictionary CFDict, TSBPDFSecurityHandlerEncryptionMethod Method)
  {
    String CFM = "";
    TElPDFReal LenObj = null;
    TElPDFName AuthObj = null;
    TElPDFName CFMObj = null;
    int Len = 0;
    Len = 0;
    switch (Method.fpcOrdinal())
    {
      case 1:
        Len = 16;
        CFM = "V2";
        break;
      case 2:
        Len = 16;
        CFM = "AESV2";
        break;
      case 3:
        Len = 32;
        CFM = "AESV3";
        break;
      case 0:
        break;
      default:
        throw new EElPDFSecurityHandlerError(721159, "Unsupported encryption algorithm: %d", nestedVars.self.FFilterV);
    }

    try
    {
      LenObj = new TElPDFReal(nestedVars.self.FDocument.FPDFFile);
      LenObj.setIntValue(Len);
      AuthObj = new TElPDFName(nestedVars.self.FDocument.FPDFFile);
      AuthObj.setName("DocOpen");
      CFMObj = new TElPDFName(nestedVars.self.FDocument.FPDFFile);
      CFMObj.setName(CFM);
      CFDict.add(SBUtils.bytesOfString("AuthEvent"), AuthObj);
      CFDict.add(SBUtils.bytesOfString("CFM"), CFMObj);
    }
    finally
    {
      String[] cfmHolder = new String[] { CFM };
      SBUtils.releaseString(cfmHolder);
      CFM = cfmHolder[0];
    }
  }

  /**
   * Writes only the Filter name, with the same custom-name precedence as the encryption path.
   */
  protected final void saveBaseSignatureProps(TElPDFDictionary Dict)
  {
    if (getCustomName() == null || getCustomName().length() == 0)
      SBPDFCore.addNameObjectToDictionary(Dict, "Filter", getName());
    else
      SBPDFCore.addNameObjectToDictionary(Dict, "Filter", getCustomName());
  }

  protected final void saveBaseCipherInfo(TElPDFDictionary Dict)
  {
  }

  protected void loadCustomEncryptionProps(TElPDFDictionary Dict)
  {
  }

  protected void loadCustomSignatureProps(TElPDFDictionary Dict, short SignatureType)
  {
  }

  protected void loadCustomCipherInfo(TElPDFDictionary Dict, String StreamEncHandlerName, String StringEncHandlerName)
  {
  }

  protected void loadCustomDocumentInfo(TElPDFFile F)
  {
  }

  protected void saveCustomEncryptionProps(TElPDFDictionary Dict)
  {
  }

  protected void saveCustomSignatureProps(TElPDFDictionary Dict)
  {
  }

  protected void saveCustomCipherInfo(TElPDFDictionary Dict, TSBPDFEncryptionSubject Subject, String[] FilterName)
  {
  }

  /**
   * Chooses the filter version, key length and per-subject methods from
   * FStreamEncryptionAlgorithm, and raises the file version as the chosen scheme needs.
   */
  protected void initializeEncryption(TElPDFFile F)
  {
    TElPDFArray DocID = null;
    TElPDFObject Obj = null;
    TElPDFDictionary Dict = null;
    TElPDFDictionary TmpDict = null;
    // Reset first so a metadata stream from an earlier call is never reused; it is set again only
    // when Root holds a reference to a Metadata stream.
    FMetadata = null;
    Obj = FDocument.FPDFFile.getTrailer().getItemByName("Root");
    if (Obj != null && Obj instanceof TElPDFRef && ((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary)
    {
      Obj = ((TElPDFDictionary) (((TElPDFRef) Obj).getObj().getObj())).getItemByName("Metadata");
      if (Obj != null && Obj instanceof TElPDFRef && ((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFStream)
        FMetadata = (TElPDFStream) (((TElPDFRef) Obj).getObj().getObj());
    }

    // With no metadata stream there is nothing to keep in clear, so metadata is treated as
    // encrypted.
    if (FMetadata == null)
      FEncryptMetadata = true;
    switch (FStreamEncryptionAlgorithm)
    {
      case 28673: // RC4, V2 crypt filters
        // Leaving metadata unencrypted needs crypt filters, so RC4 moves to V4 in that case.
        // Otherwise a 40-bit key gives V1/40 and any other key size gives V2/128.
        if (FEncryptMetadata || FMetadata == null)
          if (getStreamEncryptionKeyBits() == 40)
          {
            FFilterV = 1;
            FFilterLength = 40;
          }
          else
          {
            FFilterV = 2;
            FFilterLength = 128;
          }
        else
        {
          FFilterV = 4;
          FFilterLength = 128;
        }

        FStreamEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emV2;
        FStringEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emV2;

        // max never lowers a higher existing version. Files that use cross-reference streams are
        // raised to a higher minimum.
        if (!F.getXRefStreamsUsed())
          F.setVersion((int) SBUtils.max(F.getVersion(), 140L));
        else
          F.setVersion((int) SBUtils.max(F.getVersion(), 150L));
        break;
      case 28677: // AESV2 crypt filters
        FFilterV = 4;
        FFilterLength = 128;
        FStreamEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emAESV2;
        FStringEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emAESV2;
        F.setVersion((int) SBUtils.max(F.getVersion(), 160L));
        break;
      case 28679: // AESV3 crypt filters, needs the ADBE extension entry
        FFilterV = 5;
        FFilterLength = 256;
        FStreamEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emAESV3;
        FStringEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emAESV3;
        F.setVersion((int) SBUtils.max(F.getVersion(), 170L));
        Obj = FDocument.FPDFFile.getTrailer().getItemByName("Root");
        if (Obj != null && Obj instanceof TElPDFRef && ((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary)
        {
          Dict = (TElPDFDictionary) (((TElPDFRef) Obj).getObj().getObj());
          if (SBPDFCore.getDictionaryObjectFromDictionary(Dict, "Extensions", false) == null)
          {
            TmpDict = new TElPDFDictionary(F);
            TmpDict.setRender(true);
            Dict.add(SBUtils.bytesOfString("Extensions"), TmpDict);
          }

          // The ADBE entry is replaced on every call, even when Extensions already existed.
          Dict = SBPDFCore.getDictionaryObjectFromDictionary(Dict, "Extensions", true);
          TmpDict = new TElPDFDictionary(F);
          TmpDict.setRender(true);
          SBPDFCore.addNameObjectToDictionary(TmpDict, "BaseVersion", "1.7");
          SBPDFCore.addIntObjectToDictionary(TmpDict, "ExtensionLevel", 3);
          Dict.add(SBUtils.bytesOfString("ADBE"), TmpDict);
        }

        break;
      // Unknown algorithms keep V4 but set no encryption method and a zero length.
      default:
        FFilterV = 4;
        FFilterLength = 0;
        FStreamEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emNone;
        FStringEncryptionMethod = TSBPDFSecurityHandlerEncryptionMethod.emNone;
    }

    // Both halves of a two-element document ID are added to the ignored objects. An ID of any
    // other size is not added.
    DocID = FDocument.getDocumentID();
    if (DocID != null && DocID.getCount() == 2)
    {
      FIgnoredObjects.add(DocID.getItems(0));
      FIgnoredObjects.add(DocID.getItems(1));
    }
  }

  protected void initializeDecryption(TElPDFFile F)
  {
  }

  protected void preInitializeSigning(TElPDFFile F)
  {
  }

  protected void initializeSigning(TElPDFFile F)
  {
  }

  protected void initializeVerifying(TElPDFFile F)
  {
  }

  /**
   * Base handler has no key and returns an empty array. Subclasses that encrypt override this and
   * the block methods below.
   */
  protected byte[] generateEncryptionKey()
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    return result;
  }

  protected void beginEncryption(TElPDFObject Obj)
  {
  }

  /**
   * Default reports failure and produces no output.
   */
  protected boolean encryptBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result;
    result = false;
    return result;
  }

  protected boolean endEncryption(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result;
    result = false;
    return result;
  }

  protected void beginDecryption(TElPDFObject Obj)
  {
  }

  protected boolean decryptBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result;
    result = false;
    return result;
  }

  protected boolean endDecryption(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result;
    result = false;
    return result;
  }

  protected void beginHashCalculation()
  {
  }

  protected boolean hashBlock(byte[] InBuffer, int InStartIndex, int InCount)
  {
    boolean result;
    result = false;
    return result;
  }

  protected byte[] endHashCalculation()
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    return result;
  }

  protected byte[] signHash(byte[] Hash, int StartIndex, int Count)
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    return result;
  }

  /**
   * Default clears the async state and returns an empty signature.
   */
  protected byte[] initiateAsyncSign(byte[] Hash, int StartIndex, int Count, TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters DCPars, byte[] AdditionalData, TElDCAsyncState[] State)
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    State[0] = null;
    return result;
  }

  protected byte[] completeAsyncSign(byte[] PreSig, TElDCAsyncState State)
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    return result;
  }

  protected byte[] extractAsyncData(TElDCAsyncState State)
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    return result;
  }

  protected boolean validateHash(byte[] Hash, int StartIndex, int Count)
  {
    boolean result;
    result = false;
    return result;
  }

  protected int getEstimatedSignatureSize(boolean AsyncMode)
  {
    int result;
    result = 0;
    return result;
  }

  protected byte[] addSignatureTimestamp()
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    return result;
  }

  /**
   * Default reports that neither the signature value nor the document changed.
   */
  protected byte[] updateSignature(TSBBoolean SignatureValueChanged, TSBBoolean DocumentChanged)
  {
    byte[] result = new byte[0];
    TSBBoolean.assign(false).fpcDeepCopy(SignatureValueChanged);
    TSBBoolean.assign(false).fpcDeepCopy(DocumentChanged);
    result = SBUtils.emptyArray();
    return result;
  }

  protected void signingCompleted(TElPDFObject SigDict)
  {
  }

  /**
   * Clears all three out parameters before reporting that no information is available.
   */
  protected boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo)
  {
    boolean result;
    Header[0] = SBStrUtils.EmptyString;
    SignerInfo[0] = SBStrUtils.EmptyString;
    AlgoInfo[0] = SBStrUtils.EmptyString;
    result = false;
    return result;
  }

  protected boolean isSignatureFormatSupported(String Format)
  {
    boolean result;
    result = false;
    return result;
  }

  protected boolean isEncryptionFormatSupported(String Format)
  {
    boolean result;
    result = false;
    return result;
  }

  protected boolean isSignatureHandler()
  {
    boolean result;
    result = false;
    return result;
  }

  protected boolean isEncryptionHandler()
  {
    boolean result;
    result = false;
    return result;
  }

  protected TElPDFDocument getDocument()
  {
    TElPDFDocument result = null;
    result = FDocument;
    return result;
  }

  protected void initialize()
  {
  }

  protected void finalizeHandler()
  {
  }

  // handler shared between saveBaseEncryptionProps and setupCryptFilter
  static class NestedVars
  {
    TElPDFSecurityHandler self;
  }
}
