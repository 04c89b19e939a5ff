package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFSecurityHandler extends TSBBaseObject {
  ArrayList FIgnoredObjects;
  TSBPDFSecurityHandlerEncryptionMethod FStreamEncryptionMethod;
  TSBPDFSecurityHandlerEncryptionMethod FStringEncryptionMethod;
  protected boolean FEncryptMetadata;
  protected TElPDFStream FMetadata;
  protected ArrayList FSigContents;
  /**
   * Unless changed, version 2 sends every object down the RC4 path.
   */
  protected int FFilterV = 2;
  
  /**
   * Decrypts a stream or string object in place. The cipher is chosen from FFilterV and the stream
   * or string encryption method's ordinal. Any other object type raises error 721184. The original
   * bytes of a stream are kept through setOrigStream.
   */
  protected final void decryptObject(TElPDFObject Obj) {
    byte[] Data = new byte[0], 
    ProcessedData = new byte[0], 
    Empty = new byte[0];
    TElPDFStream Strm = null;
    TElPDFString Str = null;
    TElPDFDictionary DP = null;
    int OldCount = 0, Count = 0;
    // one-element holders for the by-reference buffer and count parameters
    byte[][] OutRef;
    int[] CountRef;
    try {
      if (Obj instanceof TElPDFStream) {
        Strm = (TElPDFStream) Obj;
        // The metadata stream is decrypted only when FEncryptMetadata is set. Ignored objects and
        // XRef streams are never decrypted.
        if ((FMetadata != Strm || FEncryptMetadata) 
            && FIgnoredObjects.indexOf(Strm) < 0
            && ( !"XRef".equals(SBPDFCore.getNameObjectFromDictionary(Strm.getDict(), "Type", "", false))) ) {
          DP = SBPDFCore.getDictionaryObjectFromDictionary(Strm.getDict(), "DecodeParms", false);
          if (DP == null) {
            DP = SBPDFCore.getDictionaryObjectFromDictionary(Strm.getDict(), "DP", false);
          }
          // The stream is decrypted unless its decode parameters are of type
          // CryptFilterDecodeParms with Name Identity. A missing Name counts as Identity, so such
          // a dictionary without Name also leaves the stream untouched.
          if (DP == null 
              || (!"CryptFilterDecodeParms".equals(SBPDFCore.getNameObjectFromDictionary(DP, "Type", "", false)))
              || (!"Identity".equals(SBPDFCore.getNameObjectFromDictionary(DP, "Name", "Identity", false)))) {
            Data = Strm.getStream();
            Strm.setCR2(TByteArrayConst.assign(SBConstants.CRLFByteArray));
            // RC4 keeps the length, so the output buffer is sized to the input length and then
            // trimmed to the count the call reports.
            if (FFilterV == 1 || FFilterV == 2 || (FFilterV == 4 && FStreamEncryptionMethod.fpcOrdinal() == 1) ) {
              beginDecryptionRC4(Strm);

              // A null stream body is treated as zero bytes.
              Count = (Data != null ? Data.length : 0);
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, Count);
              ProcessedData = OutRef[0];
              OutRef = new byte[][] { ProcessedData };
              CountRef = new int[] { Count };
              boolean Decrypted = decryptBlockRC4(Data, 0, (Data != null ? Data.length : 0), OutRef, 0, CountRef);
              ProcessedData = OutRef[0];
              Count = CountRef[0];
              if (!Decrypted) {
                // Each failure point carries its own tag in the message, so the step that failed
                // can be told apart; the AES checks share tags 7 and 8 between streams and
                // strings.
                throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                    "ElPDFSecurityHandler.DecryptObject.1");
              }
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, Count);
              ProcessedData = OutRef[0];

              Strm.setStream(ProcessedData);
              // The ciphertext is kept alongside the decrypted data.
              Strm.setOrigStream(Data);
            }
            else if (FFilterV == 4 && FStreamEncryptionMethod.fpcOrdinal() == 2 
                || FFilterV == 5 && FStreamEncryptionMethod.fpcOrdinal() == 3) {
              // The first 16 bytes are the IV and are passed to beginDecryptionAES. At least one
              // whole block must follow them. For example, 48 bytes gives a 16-byte IV and 32
              // bytes of ciphertext. 16 bytes or 40 bytes is rejected.
              if ((Data != null ? Data.length : 0) <= 16)
                throw new EElPDFSecurityHandlerError(721188, "Invalid encrypted data");
              if ((Data != null ? Data.length : 0) % 16 != 0)
                throw new EElPDFSecurityHandlerError(721188, "Invalid encrypted data");

              beginDecryptionAES(Strm, Data, 0, 16);

              Count = (Data != null ? Data.length : 0) - 16;
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, Count);
              ProcessedData = OutRef[0];
              OutRef = new byte[][] { ProcessedData };
              CountRef = new int[] { Count };
              boolean Decrypted = decryptBlockAES(Data, 16, (Data != null ? Data.length : 0) - 16, OutRef, 0, CountRef);
              ProcessedData = OutRef[0];
              Count = CountRef[0];
              if (!Decrypted) {
                throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                    "ElPDFSecurityHandler.DecryptObject.7");
              }
              // Finalization writes at offset OldCount and may use up to 16 bytes. The count it
              // reports replaces 16, so the final length is OldCount plus that reported count.
              OldCount = Count;
              Count = 16;
              OutRef = new byte[][] { ProcessedData };
              CountRef = new int[] { Count };
              boolean Finished = finalizeDecryptionAES(OutRef, OldCount, CountRef);
              ProcessedData = OutRef[0];
              Count = CountRef[0];
              if (!Finished) {
                throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                    "ElPDFSecurityHandler.DecryptObject.8");
              }
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, OldCount + Count);
              ProcessedData = OutRef[0];

              Strm.setStream(ProcessedData);
              Strm.setOrigStream(Data);
            }
            else {
              // The generic cipher path is reached only for filter version 4 with a method other
              // than ordinals 1 or 2. Any other version is reported by its number.
              if (FFilterV != 4) {
                throw new EElPDFSecurityHandlerError(721159, "Unsupported encryption algorithm: %d", 
                    FFilterV);
              }

              beginDecryption(Strm);
              Count = 0;
              Empty = SBUtils.emptyArray();
              OutRef = new byte[][] { Empty };
              CountRef = new int[] { Count };
              // This first call only measures: it passes an empty buffer with count 0, gets the
              // required output size back through CountRef, and its result is ignored. The second
              // call below does the real work into a buffer of that size.
              decryptBlock(Data, 0, (Data != null ? Data.length : 0), OutRef, 0, CountRef);
              Empty = OutRef[0];
              Count = CountRef[0];
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, Count);
              ProcessedData = OutRef[0];
              OutRef = new byte[][] { ProcessedData };
              CountRef = new int[] { Count };
              boolean Decrypted = decryptBlock(Data, 0, (Data != null ? Data.length : 0), OutRef, 0, CountRef);
              ProcessedData = OutRef[0];
              Count = CountRef[0];
              if (!Decrypted) {
                throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                    "ElPDFSecurityHandler.DecryptObject.2");
              }
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, Count);
              ProcessedData = OutRef[0];
              OldCount = Count;
              Count = 0;
              Empty = SBUtils.emptyArray();
              OutRef = new byte[][] { Empty };
              CountRef = new int[] { Count };
              // This is the same two-pass pattern: it measures how many trailing bytes
              // endDecryption will write, grows the buffer to OldCount plus that many, and then
              // finalizes at offset OldCount.
              endDecryption(OutRef, 0, CountRef);
              Empty = OutRef[0];
              Count = CountRef[0];
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, OldCount + Count);
              ProcessedData = OutRef[0];
              OutRef = new byte[][] { ProcessedData };
              CountRef = new int[] { Count };
              boolean Finished = endDecryption(OutRef, OldCount, CountRef);
              ProcessedData = OutRef[0];
              Count = CountRef[0];
              if (!Finished) {
                throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                    "ElPDFSecurityHandler.DecryptObject.3");
              }
              OutRef = new byte[][] { ProcessedData };
              SBUtils.setLength(OutRef, OldCount + Count);
              ProcessedData = OutRef[0];

              Strm.setStream(ProcessedData);
              Strm.setOrigStream(Data);
            }
          }
        }
      }
      else if (Obj instanceof TElPDFString) {
        Str = (TElPDFString) Obj;
        // Strings listed in FSigContents or FIgnoredObjects are skipped. Strings directly inside
        // an XRef-typed dictionary are also skipped.
        if (FIgnoredObjects.indexOf(Str) < 0 
            && FSigContents.indexOf(Str) < 0 
            && ( (!(Obj.getParent() instanceof TElPDFDictionary)) 
                || !"XRef".equals(SBPDFCore.getNameObjectFromDictionary( (TElPDFDictionary) Obj.getParent(), "Type", "", false)))) {

          // the two strings of the ID array of a trailer or an XRef stream dictionary are left as they are
          if (Obj.getParent() instanceof TElPDFArray
              && ( (TElPDFArray) Obj.getParent()).getCount() == 2 
              && Obj.getParent().getParent() instanceof TElPDFDictionary) {
            // Size must exceed 1, and the dictionary must have a Root entry or be of type XRef.
            // Only then is this array treated as a trailer ID rather than an ordinary two-element
            // array.
            DP = (TElPDFDictionary) Obj.getParent().getParent();
            if (Obj.getParent() == SBPDFCore.getArrayObjectFromDictionary(DP, "ID", false) 
                && SBPDFCore.getIntObjectFromDictionary(DP, "Size", 0, false) > 1 
                && (DP.getItemByName("Root") != null 
                || "XRef".equals(SBPDFCore.getNameObjectFromDictionary(DP, "Type", "", false)))) {
              return;
            }
          }

          // strings of a dictionary that has Filter, StmF and StrF entries are left as they are
          if (Obj.getParent() instanceof TElPDFDictionary) {
            DP = (TElPDFDictionary) Obj.getParent();
            String Filter = SBPDFCore.getNameObjectFromDictionary(DP, "Filter", "", false);
            if (Filter != null && Filter.length() > 0) {
              String StmF = SBPDFCore.getNameObjectFromDictionary(DP, "StmF", "", false);
              if (StmF != null && StmF.length() > 0) {
                String StrF = SBPDFCore.getNameObjectFromDictionary(DP, "StrF", "", false);
                if (StrF != null && StrF.length() > 0) {
                  return;
                }
              }
            }
          }

          // The string's characters are turned into bytes here and turned back with stringOfBytes
          // after decryption.
          Data = SBUtils.bytesOfString(Str.getStr());

          // This mirrors the stream branch but selects by FStringEncryptionMethod, so strings and
          // streams may use different ciphers under version 4.
          if (FFilterV == 1 || FFilterV == 2 || FFilterV == 4 && FStringEncryptionMethod.fpcOrdinal() == 1) {
            beginDecryptionRC4(Str);

            Count = (Data != null ? Data.length : 0);
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, Count);
            ProcessedData = OutRef[0];
            OutRef = new byte[][] { ProcessedData };
            CountRef = new int[] { Count };
            boolean Decrypted = decryptBlockRC4(Data, 0, (Data != null ? Data.length : 0), OutRef, 0, CountRef);
            ProcessedData = OutRef[0];
            Count = CountRef[0];
            if (!Decrypted) {
              throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                  "ElPDFSecurityHandler.DecryptObject.4");
            }
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, Count);
            ProcessedData = OutRef[0];

            Str.setStr(SBUtils.stringOfBytes(ProcessedData));
          }
          else if (FFilterV == 4 && FStringEncryptionMethod.fpcOrdinal() == 2 
              || FFilterV == 5 && FStringEncryptionMethod.fpcOrdinal() == 3) {
            // The IV and whole-block checks are the same as for streams. For example, a 32-byte
            // string holds a 16-byte IV and one block.
            if ((Data != null ? Data.length : 0) <= 16)
              throw new EElPDFSecurityHandlerError(721188, "Invalid encrypted data");
            if ((Data != null ? Data.length : 0) % 16 != 0){
              throw new EElPDFSecurityHandlerError(721188, "Invalid encrypted data");}

            beginDecryptionAES(Str, Data, 0, 16);

            Count = (Data != null ? Data.length : 0) - 16;
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, Count);
            ProcessedData = OutRef[0];
            OutRef = new byte[][] { ProcessedData };
            CountRef = new int[] { Count };
            boolean Decrypted = decryptBlockAES(Data, 16, (Data != null ? Data.length : 0) - 16, OutRef, 0, CountRef);
            ProcessedData = OutRef[0];
            Count = CountRef[0];
            if (!Decrypted) {
              throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                  "ElPDFSecurityHandler.DecryptObject.7");
            }
            OldCount = Count;
            Count = 16;
            OutRef = new byte[][] { ProcessedData };
            CountRef = new int[] { Count };
            boolean Finished = finalizeDecryptionAES(OutRef, OldCount, CountRef);
            ProcessedData = OutRef[0];
            Count = CountRef[0];
            if (!Finished) {
              throw new EElPDFSecurityHandlerError(720897,  "Internal error %s", 
                  "ElPDFSecurityHandler.DecryptObject.8");
            }
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, OldCount + Count);
            ProcessedData = OutRef[0];

            Str.setStr(SBUtils.stringOfBytes(ProcessedData));
          }
          else {
            // Only version 4 may fall through to the generic cipher. Anything else raises error
            // 721159 with the version number.
            if (FFilterV != 4) {
              throw new EElPDFSecurityHandlerError(721159, "Unsupported encryption algorithm: %d", 
                  FFilterV);
            }

            beginDecryption(Str);
            Count = 0;
            Empty =  SBUtils.emptyArray();
            OutRef = new byte[][] { Empty };
            CountRef = new int[] { Count };
            // This is a sizing call: it uses an empty buffer and a zero count, and its boolean
            // result is ignored.
            decryptBlock(Data, 0, (Data != null ? Data.length : 0), OutRef, 0, CountRef);
            Empty = OutRef[0];
            Count = CountRef[0];
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, Count);
            ProcessedData = OutRef[0];
            OutRef = new byte[][] { ProcessedData };
            CountRef = new int[] { Count };
            boolean Decrypted = decryptBlock(Data, 0, (Data != null ? Data.length : 0), OutRef, 0, CountRef);
            ProcessedData = OutRef[0];
            Count = CountRef[0];
            if (!Decrypted) {
              throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                  "ElPDFSecurityHandler.DecryptObject.5");
            }
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, Count);
            ProcessedData = OutRef[0];

            OldCount = Count;
            Count = 0;
            Empty = SBUtils.emptyArray();
            OutRef = new byte[][] { Empty };
            CountRef = new int[] { Count };
            // This sizing call learns how many bytes endDecryption appends before the buffer is
            // grown.
            endDecryption(OutRef, 0, CountRef);
            Empty = OutRef[0];
            Count = CountRef[0];
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, OldCount + Count);
            ProcessedData = OutRef[0];
            OutRef = new byte[][] { ProcessedData };
            CountRef = new int[] { Count };
            boolean Finished = endDecryption(OutRef, OldCount, CountRef);
            ProcessedData = OutRef[0];
            Count = CountRef[0];
            if (!Finished) {
              throw new EElPDFSecurityHandlerError(720897, "Internal error %s", 
                  "ElPDFSecurityHandler.DecryptObject.6");
            }
            OutRef = new byte[][] { ProcessedData };
            SBUtils.setLength(OutRef, OldCount + Count);
            ProcessedData = OutRef[0];

            Str.setStr(SBUtils.stringOfBytes(ProcessedData));
          }
        }
      }
      else {
        throw new EElPDFSecurityHandlerError(721184, "Cannot decrypt object %s", 
            Obj.getClass().getName());
      }
    }
    finally {
      // The working buffers are released on every exit, including thrown errors. Data is not
      // released because it becomes the stream's original bytes or comes from the string.
      OutRef = new byte[][] { ProcessedData };
      SBUtils.releaseArray(OutRef);
      ProcessedData = OutRef[0];
      OutRef = new byte[][] { Empty };
      SBUtils.releaseArray(OutRef);
      Empty = OutRef[0];
    }
  }

}
