package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;

/**
 * Holds an opened PDF file together with its security handlers, signatures, page infos,
 * attachments and DSS revocation info. The clear methods free the items they own and then empty
 * the lists.
 */
public class TElPDFDocument extends TSBBaseObject {

	  protected TElPDFFile FPDFFile;
	  protected TElPDFSecurityHandler FHandler;
	  protected ArrayList FRemovedSignatures;
	  protected int FLastObjectNum;
	  protected TElStringList FUsedSignatureNames;
	  protected boolean FOwnActivatedSecurityHandlers;
	  protected ArrayList FActivatedSecurityHandlers;
	  protected TSBPDFProgressEvent FOnProgress;
	  protected TSBPDFCreateTemporaryStreamEvent FOnCreateTemporaryStream;
	  protected boolean FEncrypted;
	  protected boolean FDecrypted;
	  protected boolean FOpened;
	  protected int FDecryptedObjectsCount;
	  protected TElStream FTempStream;
	  protected TSBBoolean FDestroyTempStream;
	  protected ArrayList FDocumentRequirements;
	  protected ArrayList FPageInfos;
	  protected ArrayList FEmptySigFields;
	  protected boolean FSignAndEncrypt;
	  protected ArrayList FAttachedFiles;
	  protected ArrayList FRemovedAttachedFiles;
	  protected boolean FSignatureUpdatePerformed;
	  protected boolean FDocChangedBySecHandler;
	  protected TElPDFLegalContentAttestation FLegalContentAttestation;
	  protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;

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

	}
