/*
 * Implements password-based PDF encryption for two groups of revisions. Below revision 5, the
 * document key comes from a 32-byte padded password through repeated hashing and a factory-created
 * symmetric cipher. Revisions 5 and 6 keep a random 32-byte key that is wrapped with AES under
 * salted SHA-2 password hashes. Loading fills the O, U, OE, UE and Perms fields from the
 * encryption dictionary, and generateEncryptionKey then checks the user or owner password against
 * them. Writing runs initializeEncryption, which maps the filter version to a revision and
 * triggers recalculatePasswordInfos, then saveCustomEncryptionProps, which regenerates and stores
 * every entry. FEncryptionKey doubles as a cache: once it is non-empty, generateEncryptionKey
 * returns a copy of it.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBSHA2;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TMessageDigest256;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TSHA256Context;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Keeps the per-document password state, meaning both passwords, the loaded and generated
 * dictionary values and the document key, and derives or checks keys from it on demand.
 */
public class TElPDFPasswordSecurityHandler extends TElPDFSecurityHandler

{

    /**
     * Revision number. A value of 5 or 6 selects the AES-wrapped-key scheme, and any other value
     * selects the padded-password scheme. reset sets it to 3, and initializeEncryption derives it
     * from the filter version.
     */
    int FRevNumber;
    /**
     * O entry, either loaded from the dictionary or produced on save. For revisions 5 and 6 it is
     * a 48-byte block of hash, validation salt and key salt, and its hash also covers the U entry.
     */
    byte[] FOwnerUserPasswordInfo;
    /**
     * U entry. For revisions below 5 only its first 16 bytes are compared, because bytes 16 to 31
     * are random from revision 3 on.
     */
    byte[] FUserPasswordInfo;

    /* Revision 5 and 6 data; FEncryptionKey is used by all revisions */
    byte[] FOwnerUserPasswordInfoEncryptionKey;
    /**
     * UE entry: the 32-byte FEncryptionKey encrypted under a key derived from the user password
     * and the key salt stored in U.
     */
    byte[] FUserPasswordInfoEncryptionKey;
    /**
     * Document key. Revisions 5 and 6 fill it with 32 random bytes on recalculation or decrypt it
     * from OE or UE, while lower revisions compute it in generateEncryptionKey. Any non-empty
     * value is returned directly by generateEncryptionKey.
     */
    byte[] FEncryptionKey;
    /**
     * Perms entry: a single 16-byte AES block under FEncryptionKey that holds the permission bits
     * and a fixed marker, and is checked by verifyPermissions.
     */
    byte[] FPermissionsEncrypted;

    /* Revisions below 5 */
    byte[] FGenOwnerUserPasswordInfo;
    /**
     * O and U values computed from the current passwords while none have been loaded.
     * generatePasswordBasedKey hashes the generated owner value whenever no O is present.
     */
    byte[] FGenUserPasswordInfo;
    /**
     * P value as it appears in the dictionary. It is hashed into the key for revisions below 5 and
     * written into the Perms block for revisions 5 and 6.
     */
    int FPermissions;
    /**
     * Key length in bits. Divided by 8 it gives the key byte count for revisions 3 and 4, so 128
     * gives 16 bytes.
     */
    int FLength;
    int FAlgorithm;
    /**
     * Permission set created in initialize; it is decoded from FPermissions on load and encoded
     * back into it in recalculatePasswordInfos.
     */
    TElPDFPermissions FPerms;
    String FUserPassword;
    String FOwnerPassword;
    TElPDFFile FPDFFile;

    /**
     * 32-byte constant, filled from the string literal in the static block, that addPadding
     * appends after the password bytes. addPadding of an empty string returns exactly this
     * constant.
     */
    static byte[] PASSWORD_PADDING = new byte[32];
    static
    {
        system.fpc_tcon_byte_array_from_string("\u28bf\u4e5e\u4e75\u8a41\u6400\u4e56\ufffa\u0108\u2e2e\u00b6\ud068\u3e80\u2f0c\ua9fe\u6453\u697a", PASSWORD_PADDING, 0, 32);
        // The helper has an empty body, so copying the literal into PASSWORD_PADDING is the only
        // effect of this block.
        fpc_init_typed_consts_helper();
    }

    /**
     * Prepares fresh password values for writing. For revisions 5 and 6 only a new random 32-byte
     * key is needed, because O, U, OE and UE are derived from it at save time. For other revisions
     * the owner value must be assigned first: generateUserPasswordInfo reaches
     * generatePasswordBasedKey, which hashes FGenOwnerUserPasswordInfo and calls back into this
     * method if that field is still empty.
     */
    final void recalculatePasswordInfos()
    {
        if(((FRevNumber)==(5))||((FRevNumber)==(6))) {
            { byte[][] Ref = {FEncryptionKey}; SBUtils.setLength(Ref, 32); FEncryptionKey = Ref[0]; }
            SBRandom.sbRndGenerate(FEncryptionKey, 0, 32);
        } else {
            FGenOwnerUserPasswordInfo = generateOwnerUserPasswordInfo();
            FGenUserPasswordInfo = generateUserPasswordInfo();
        }
        // The permission bits are re-encoded from FPerms for the current revision on both
        // branches.
        FPermissions = FPerms.save(FRevNumber, false);
    }

    /**
     * When O or U has been loaded, the new value is only stored and is later checked by
     * generateEncryptionKey through isUserPasswordValid.
     */
    public final void setUserPassword(String Value)
    {
        FUserPassword = Value;
        /* password infos are recalculated only while none have been loaded */
        if((((FOwnerUserPasswordInfo != null) ? FOwnerUserPasswordInfo.length : 0))==(0))
	  if((((FUserPasswordInfo != null) ? FUserPasswordInfo.length : 0))==(0))
            recalculatePasswordInfos();
    }

    /**
     * The empty-owner case matters later: generateOwnerUserPasswordInfo and isOwnerPasswordValid
     * both fall back to the user password when this value is empty.
     */
    public final void setOwnerPassword(String Value)
    {
        FOwnerPassword = Value;
        /* password infos are recalculated only while none have been loaded */
        if((((FOwnerUserPasswordInfo != null) ? FOwnerUserPasswordInfo.length : 0))==(0))
	  if((((FUserPasswordInfo != null) ? FUserPasswordInfo.length : 0))==(0))
            recalculatePasswordInfos();
    }

    /**
     * Sets the revision without recalculating anything. initializeEncryption later keeps a value
     * of 6 for filter version 5 and otherwise overwrites it.
     */
    public final void setRevisionNumber(int Value)
    {
        FRevNumber = Value;
    }

    /**
     * Reads the encryption dictionary with defaults of 0 for R, 0 for P, 40 for Length and 0 for
     * V. OE, UE and Perms are read only for revisions 5 and 6, and EncryptMetadata only for V 4 or
     * 5, with a default of true.
     */
    protected  void loadCustomEncryptionProps(TElPDFDictionary Dict)
    {
        try
        {
            FRevNumber = SBPDFCore.getIntObjectFromDictionary(Dict, "R", (int) 0, true);
            if(((FRevNumber)==(5))||((FRevNumber)==(6)))
            {
                FOwnerUserPasswordInfo = SBPDFCore.getStringObjectFromDictionary(Dict, "O", true);
                FUserPasswordInfo = SBPDFCore.getStringObjectFromDictionary(Dict, "U", true);
                FOwnerUserPasswordInfoEncryptionKey = SBPDFCore.getStringObjectFromDictionary(Dict, "OE", true);
                FUserPasswordInfoEncryptionKey = SBPDFCore.getStringObjectFromDictionary(Dict, "UE", true);
                FPermissionsEncrypted = SBPDFCore.getStringObjectFromDictionary(Dict, "Perms", true);
            } else
            {
                FOwnerUserPasswordInfo = SBPDFCore.getStringObjectFromDictionary(Dict, "O", true);
                FUserPasswordInfo = SBPDFCore.getStringObjectFromDictionary(Dict, "U", true);
            }
            FPermissions = SBPDFCore.getIntObjectFromDictionary(Dict, "P", (int) 0, true);
            FLength = SBPDFCore.getIntObjectFromDictionary(Dict, "Length", (int) 40, false);
            FAlgorithm = SBPDFCore.getIntObjectFromDictionary(Dict, "V", (int) 0, false);
            if(((FAlgorithm)==(4))||((FAlgorithm)==(5)))
                FEncryptMetadata = SBPDFCore.getBooleanObjectFromDictionary(Dict, "EncryptMetadata", true, false);
        }
        catch (Exception E)
        {
	  // A failure while reading is rethrown unchanged when defaultExceptionHandler returns true,
	  // and is otherwise replaced by a handler error with a generic message.
	  if (!SBUtils.defaultExceptionHandler(E))
          throw new EElPDFPasswordSecurityHandlerError(721187, "Invalid security handler information");
	  else
	    throw E;
        }
        // Runs after every value has been read, so the permission object is decoded from the final
        // P and R.
        FPerms.load(FPermissions, FRevNumber);
    }

    /**
     * Accepts cipher info only when V is 4 or more, and reads nothing from the dictionary. The
     * empty statement after the test means lower V values go straight to the error.
     */
    protected  void loadCustomCipherInfo(TElPDFDictionary Dict, String StreamEncHandlerName, String StringEncHandlerName)
    {
        if((FAlgorithm)>=(4));
        else
	  throw new EElPDFPasswordSecurityHandlerError(721194, "Unexpected cipher info");
    }

    protected  void loadCustomDocumentInfo(TElPDFFile F)
    {
        FPDFFile = F;
    }

    /**
     * Clears the dictionary and writes every entry anew from the current passwords. For revisions
     * 5 and 6 the user entries must come before the owner entries, because the owner hash takes
     * the fresh 48-byte U as its user info. Perms comes last because it is encrypted under
     * FEncryptionKey and records the current EncryptMetadata flag.
     */
    protected  void saveCustomEncryptionProps(TElPDFDictionary Dict)
    {
        TElPDFBoolean EncMDObj = null;

        ((TElPDFArray)Dict).clear();
        SBPDFCore.addIntObjectToDictionary(Dict, "R", FRevNumber);
        if(((FRevNumber)==(5))||((FRevNumber)==(6)))
        {

            byte[][] UserKeyRef = {FUserPasswordInfoEncryptionKey};
            byte[] UserInfo = generatePasswordInfoExt(FUserPassword, SBUtils.emptyArray(), UserKeyRef);
            FUserPasswordInfoEncryptionKey = UserKeyRef[0];
            FUserPasswordInfo = UserInfo;
            SBPDFCore.addStringObjectToDictionary(Dict, "U", FUserPasswordInfo, TPDFStringEncoding.seBinary);
            SBPDFCore.addStringObjectToDictionary(Dict, "UE", FUserPasswordInfoEncryptionKey, TPDFStringEncoding.seBinary);

            byte[][] OwnerKeyRef = {FOwnerUserPasswordInfoEncryptionKey};
            byte[] OwnerInfo = generatePasswordInfoExt(FOwnerPassword, FUserPasswordInfo, OwnerKeyRef);
            FOwnerUserPasswordInfoEncryptionKey = OwnerKeyRef[0];
            FOwnerUserPasswordInfo = OwnerInfo;
            SBPDFCore.addStringObjectToDictionary(Dict, "O", FOwnerUserPasswordInfo, TPDFStringEncoding.seBinary);
            SBPDFCore.addStringObjectToDictionary(Dict, "OE", FOwnerUserPasswordInfoEncryptionKey, TPDFStringEncoding.seBinary);

            FPermissionsEncrypted = encryptPermissions();
            SBPDFCore.addStringObjectToDictionary(Dict, "Perms", FPermissionsEncrypted, TPDFStringEncoding.seBinary);
        } else
        {
            // For lower revisions O is regenerated before U, because generateUserPasswordInfo
            // derives its key through generatePasswordBasedKey, which hashes
            // FOwnerUserPasswordInfo.
            FOwnerUserPasswordInfo = generateOwnerUserPasswordInfo();
            SBPDFCore.addStringObjectToDictionary(Dict, "O", FOwnerUserPasswordInfo, TPDFStringEncoding.seBinary);
            FUserPasswordInfo = generateUserPasswordInfo();
            SBPDFCore.addStringObjectToDictionary(Dict, "U", FUserPasswordInfo, TPDFStringEncoding.seBinary);
        }
        SBPDFCore.addIntObjectToDictionary(Dict, "P", FPermissions);
        SBPDFCore.addIntObjectToDictionary(Dict, "Length", FLength);
        SBPDFCore.addIntObjectToDictionary(Dict, "V", FAlgorithm);
        // Tests the inherited FFilterV rather than FAlgorithm when deciding whether to write
        // EncryptMetadata.
        if(((FFilterV)==(4))||((FFilterV)==(5)))
        {
            EncMDObj = new TElPDFBoolean(FPDFFile);
            EncMDObj.setBool(FEncryptMetadata);
            Dict.add(SBUtils.bytesOfString("EncryptMetadata"), EncMDObj);
        }
    }

    protected  void saveCustomCipherInfo(TElPDFDictionary Dict, TSBPDFEncryptionSubject Subject, String[] FilterName){}

    /**
     * Maps the filter version to a revision: V 1 gives R 2, V 2 gives R 3, V 4 gives R 4, and V 5
     * gives R 5 unless R is already 6. Any other V leaves R unchanged. For V 4 the stream and
     * string algorithms must each be one of two accepted identifiers, and for V 5 both must equal
     * a single identifier; otherwise the error reports the rejected value.
     */
    protected  void initializeEncryption(TElPDFFile F)
    {
        super.initializeEncryption(F);
        FPDFFile = F;
        FAlgorithm = FFilterV;
        FLength = FFilterLength;
        if((FAlgorithm)==(1))
            FRevNumber = 2;
        else
	  if((FAlgorithm)==(2))
            FRevNumber = 3;
        else
	  if((FAlgorithm)==(4))
	{
            if(!(((FStreamEncryptionAlgorithm)==(28677))||((FStreamEncryptionAlgorithm)==(28673))))
	      throw new EElPDFPasswordSecurityHandlerError(721159, "Unsupported algorithm: %d", FStreamEncryptionAlgorithm);
            if(!(((FStringEncryptionAlgorithm)==(28677))||((FStringEncryptionAlgorithm)==(28673))))
	      throw new EElPDFPasswordSecurityHandlerError(721159, "Unsupported algorithm: %d", FStringEncryptionAlgorithm);
            FRevNumber = 4;
        }
        else
	  if((FAlgorithm)==(5))
	{
            if((FStreamEncryptionAlgorithm)!=(28679))
	      throw new EElPDFPasswordSecurityHandlerError(721159, "Unsupported algorithm: %d", FStreamEncryptionAlgorithm);
            if((FStringEncryptionAlgorithm)!=(28679))
                throw new EElPDFPasswordSecurityHandlerError(721159, "Unsupported algorithm: %d", FStringEncryptionAlgorithm);
            if((FRevNumber)!=(6))
                FRevNumber = 5;
        }

        /* we are about to create encryptor, so encryption details have to be calculated */
        setUserPassword(FUserPassword);
        // Calling the setters with the current values is what triggers recalculatePasswordInfos,
        // and only while neither O nor U has been loaded.
        setOwnerPassword(FOwnerPassword);
    }

    protected  boolean isEncryptionFormatSupported(String Format)
    {
        boolean result = false;

        result = false;
        return result;
    }

    protected  boolean isSignatureFormatSupported(String Format)
    {
        boolean result = false;

        result = false;
        return result;
    }

    /**
     * Returns the document key and computes it at most once. A non-empty FEncryptionKey is copied
     * out straight away, which is what happens after recalculatePasswordInfos has created a random
     * key for revisions 5 and 6.
     */
    protected  byte[] generateEncryptionKey()
    {
        byte[] result = new byte[0];

        if(((FEncryptionKey != null) ? FEncryptionKey.length : 0)>(0))
        {
            result = SBUtils.cloneArray(FEncryptionKey);
            return result;
        }

        // For revisions 5 and 6 the user password is tried first, and its key is unwrapped from UE
        // with no user info. Only when that fails is the owner password checked, and the key is
        // then unwrapped from OE.
        if(((FRevNumber)==(5))||((FRevNumber)==(6))) {
            if(!isUserPasswordValid())  {
                if(!isOwnerPasswordValid())
                    throw new EElPDFPasswordSecurityHandlerError(721191, "Invalid password");

                // U is passed as user info because generatePasswordInfoExt hashed the new U into
                // the owner key when O and OE were written.
                decryptEncryptionKey(FOwnerPassword, FOwnerUserPasswordInfo, FOwnerUserPasswordInfoEncryptionKey, FUserPasswordInfo);
            } else
                decryptEncryptionKey(FUserPassword, FUserPasswordInfo, FUserPasswordInfoEncryptionKey, SBUtils.emptyArray());

            // A key that decrypts Perms into the expected layout confirms that the unwrap produced
            // the right key.
            if(!verifyPermissions())
                throw new EElPDFPasswordSecurityHandlerError(721195, "Failed to verify permissions");

            result = SBUtils.cloneArray(FEncryptionKey);
        } else {
            // Both branches derive the key from FUserPassword. A successful isOwnerPasswordValid
            // leaves the user password recovered from O in FUserPassword, so the owner route
            // yields the same key as the user route.
            if(!isUserPasswordValid())   {
                if(!isOwnerPasswordValid())
                    throw new EElPDFPasswordSecurityHandlerError(721191, "Invalid password");
                result = generatePasswordBasedKey(FUserPassword);
            } else
                result = generatePasswordBasedKey(FUserPassword);
            // Caches the key so that later calls skip password checking and the 50-round hashing.
            FEncryptionKey = SBUtils.cloneArray(result);
        }
        return result;
    }

    protected  void beginEncryption(TElPDFObject Obj)
    {
        throw new EElPDFPasswordSecurityHandlerError(720898, "Not implemented");
    }

    protected  boolean encryptBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
    {
        boolean result = false;

        result = false;
        return result;
    }

    protected  boolean endEncryption(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
    {
        boolean result = false;

        result = false;
        return result;
    }

    protected  void beginDecryption(TElPDFObject Obj) {}

    protected  boolean decryptBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
    {
        boolean result = false;

        result = false;
        return result;
    }

    protected  boolean endDecryption(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
    {
        boolean result = false;

        result = false;
        return result;
    }

    /**
     * Converts the password to UTF-8 and truncates the result to 127 bytes, so a 200-byte encoding
     * keeps its first 127 bytes. An empty string yields an empty array.
     */
    protected final byte[] encodePassword(String Password)
    {
        byte[] result = new byte[0];

        if(!SBStrUtils.stringIsEmpty(Password))
            result = SBUtils.getBytesUTF8Str(Password);
        else
            result = SBUtils.emptyArray();

        if((((result != null) ? result.length : 0))>(127))
        { byte[][] Ref = {result}; SBUtils.setLength(Ref, 127); result = Ref[0]; }

        return result;
    }

    /**
     * Computes SHA-256 over the password bytes, the 8 salt bytes starting at SaltIndex and, when
     * UserInfo is non-empty, its first 48 bytes, giving 32 bytes. Callers pass either a 48-byte O
     * or U as Salt, with index 32 for the validation salt or 40 for the key salt, or a fresh
     * 8-byte salt with index 0.
     */
    protected final byte[] hashPasswordRev5(byte[] PasswordData, byte[] Salt, int SaltIndex, byte[] UserInfo)
    {
        TSHA256Context HashCtx = new TSHA256Context();
        TMessageDigest256 M256 = new TMessageDigest256();

        byte[] result = new byte[0];

        // Salt must hold 8 bytes past SaltIndex, so index 40 needs at least 48 bytes.
        if(!((((Salt != null) ? Salt.length : 0))>=(SaltIndex+8)))
        {
            throw new EElPDFPasswordSecurityHandlerError(721192, "Invalid password info");
        }
        // UserInfo must be empty or at least 48 bytes long; lengths 1 to 47 are rejected.
        if(!((((UserInfo != null) ? UserInfo.length : 0))<=(0)||(((UserInfo != null) ? UserInfo.length : 0))>=(48)))
        {
            throw new EElPDFPasswordSecurityHandlerError(721192, "Invalid password info");
        }

        SBSHA2.initializeSHA256(HashCtx);
        SBSHA2.hashSHA256(HashCtx, PasswordData, 0, (PasswordData != null ) ? PasswordData.length : 0);
        SBSHA2.hashSHA256(HashCtx, Salt, SaltIndex, 8);
        if(((UserInfo != null) ? UserInfo.length : 0)>(0))
            SBSHA2.hashSHA256(HashCtx, UserInfo, 0, 48);
        SBSHA2.finalizeSHA256(HashCtx).fpcDeepCopy(M256);
        // The digest is returned as its 32-byte array form.
        result = SBUtils.digestToByteArray256(M256);
        return result;
    }

    /**
     * Starts from the revision 5 hash, then runs rounds of AES-CBC encryption, each followed by a
     * SHA-2 hash whose width depends on the encrypted data. The last digest is cut to 32 bytes.
     */
    protected final byte[] hashPasswordRev6(byte[] PasswordData, byte[] Salt, int SaltIndex, byte[] UserInfo)
    {
        byte[] result = new byte[0];
        byte[] Key  = new byte[0];
        byte[] IV  = new byte[0];
        byte[] Buf  = new byte[0];
        byte[] K1  = new byte[0];
        TElAESSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        TElHashFunction HashFunc = null;
        TElHashFunction HashFuncSHA256 = null;
        TElHashFunction HashFuncSHA384 = null;
        TElHashFunction HashFuncSHA512 = null;

        int i;
        int j;
        int k;
        int BlockSize;
        int Size;
        int AddSize;
        int OutSize;

        if(!((((Salt != null) ? Salt.length : 0))>=(SaltIndex+8)))
        {
            throw new EElPDFPasswordSecurityHandlerError(721192, "Invalid password info");
        }
        if(!((((UserInfo != null) ? UserInfo.length : 0))<=(0)||(((UserInfo != null) ? UserInfo.length : 0))>=(48)))
        {
            throw new EElPDFPasswordSecurityHandlerError(721192, "Invalid password info");
        }

        result = hashPasswordRev5(PasswordData, Salt, SaltIndex, UserInfo);
        // The first round handles 32 bytes because the starting hash is SHA-256.
        BlockSize = 32;

        { byte[][] Ref = {Key}; SBUtils.setLength(Ref, 16); Key = Ref[0]; }
        { byte[][] Ref = {IV}; SBUtils.setLength(Ref, 16); IV = Ref[0]; }
        // Each round takes the AES key from the first 16 bytes of the current hash and the IV from
        // the next 16 bytes. The same split is repeated at the end of every round.
        SBUtils.sbMove(result, 0, Key, 0, 16);
        SBUtils.sbMove(result, 16, IV, 0, 16);

        if((((UserInfo != null) ? UserInfo.length : 0))<=(0))
            AddSize = 0;
        else
            AddSize = 48;

        { byte[][] Ref = {K1}; SBUtils.setLength(Ref, (64+AddSize+((PasswordData != null ) ? PasswordData.length : 0))<<(6)); K1 = Ref[0]; }
        { byte[][] Ref = {Buf}; SBUtils.setLength(Ref, K1 != null ? K1.length : 0); Buf = Ref[0]; }

        // K1 and Buf are sized for 64 copies of the password, the longest 64-byte digest and the
        // optional 48-byte user info. A 5-byte password without user info gives (64+0+5)*64 = 4416
        // bytes. Size starts at 32 so that Buf[Size-1] is a valid index before the first round,
        // although the first 64 rounds never read it.
        Size = BlockSize;

        HashFuncSHA256 = new TElHashFunction(28932, null, FCryptoProviderManager, null);
        HashFuncSHA384 = new TElHashFunction(28933, null, FCryptoProviderManager, null);
        HashFuncSHA512 = new TElHashFunction(28934, null, FCryptoProviderManager, null);
        Crypto = new TElAESSymmetricCrypto(28677, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
        KeyMaterial = new TElSymmetricKeyMaterial(null);
        try
        {
            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            // Runs at least 64 rounds, i from 0 to 63. After that, each check reads the last byte
            // of the latest round's output and continues while i is below that byte plus 32. For
            // example, with i at 65 and a last byte of 40 the loop goes on because 65 < 72. A last
            // byte of 32 or less after round 63 ends the loop at exactly 64 rounds.
            for(i=0; i<=63||i<(Buf[Size-1] & 0xff&0xff)+32;i++)
            {
                // Follows the previous digest length, which is 32, 48 or 64 bytes depending on the
                // hash chosen last round.
                BlockSize = (result != null ) ? result.length : 0;

                KeyMaterial.setKey(Key);
                KeyMaterial.setIV(IV);
                // Re-initializes encryption every round so the CBC chain restarts from the new key
                // and IV.
                Crypto.initializeEncryption();

                // One sequence is the password, then the current hash, then the first 48 bytes of
                // user info if any.
                k=0;

                if(((PasswordData != null ) ? PasswordData.length : 0)>(0))
                {
                    SBUtils.sbMove(PasswordData, 0, K1, k, (PasswordData != null ) ? PasswordData.length : 0);
                    k = k+((PasswordData != null ) ? PasswordData.length : 0);
                }
                SBUtils.sbMove(result, 0, K1, k, BlockSize);
                k = k+BlockSize;
                if(AddSize>(0))
                {
                    SBUtils.sbMove(UserInfo, 0, K1, k, AddSize);
                    k=k+AddSize;
                }

                for(j=0;j<=5;j++) /*double the sequence six times, 64 copies in total*/
                {
                    SBUtils.sbMove(K1, 0, K1, k, k);
                    k = k << 1;
                }

                // Repeating the sequence 64 times makes Size a multiple of 16, which CBC needs
                // when padding is off. For example, 5 + 32 = 37 bytes become 2368.
                Size = k;
                OutSize = Size;
                { byte[][] Ref = {Buf}; Crypto.encryptUpdate(K1, 0, Size, Ref, 0, OutSize); Buf = Ref[0]; }

                // Sums the first 16 encrypted bytes. Since 256 leaves remainder 1 modulo 3, the
                // sum modulo 3 equals that 16-byte number modulo 3. Remainder 0 picks
                // HashFuncSHA256, 1 picks HashFuncSHA384, and 2 picks HashFuncSHA512.
                k=0;
                for(j=0;j<=(16-1);j++)
                    k=k+(Buf[j]&0xff&0xff);

                switch (k%3)
                {
                    case 0:
                        HashFunc=HashFuncSHA256;
                        break;
                    case 1:
                        HashFunc=HashFuncSHA384;
                        break;
                    default:
                        HashFunc=HashFuncSHA512;
                        break;
                }

                HashFunc.reset();
                // Hashes the whole encrypted buffer of OutSize bytes, and the first 32 bytes of
                // the digest feed the next round.
                HashFunc.update(Buf, 0, OutSize);
                result = HashFunc.finish();
                SBUtils.sbMove(result, 0, Key, 0, 16);
                SBUtils.sbMove(result, 16, IV, 0, 16);
            }
        }
        finally
        {
            { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElAESSymmetricCrypto) Ref[0]; }
            { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
            { Object[] Ref = {HashFuncSHA512}; SBUtils.freeAndNil(Ref); HashFuncSHA512 = (TElHashFunction) Ref[0]; }
            { Object[] Ref = {HashFuncSHA384}; SBUtils.freeAndNil(Ref); HashFuncSHA384 = (TElHashFunction) Ref[0]; }
            { Object[] Ref = {HashFuncSHA256}; SBUtils.freeAndNil(Ref); HashFuncSHA256 = (TElHashFunction) Ref[0]; }
            { byte[][] Ref = {Key}; SBUtils.releaseArray(Ref); Key = Ref[0]; }
            { byte[][] Ref = {IV}; SBUtils.releaseArray(Ref); IV = Ref[0]; }
            { byte[][] Ref = {Buf}; SBUtils.releaseArray(Ref); Buf = Ref[0]; }
            { byte[][] Ref = {K1}; SBUtils.releaseArray(Ref); K1 = Ref[0]; }
        }
        { byte[][] Ref = {result}; SBUtils.setLength(Ref, 32); result = Ref[0]; }
        // The last digest can be 48 or 64 bytes, so it was truncated to 32 before this return.
        return result;
    }

    /**
     * Derives the key for revisions below 5 by hashing the 32-byte padded password, the O value,
     * P, the first document ID item and, from revision 3 on with unencrypted metadata present, the
     * four bytes of -1. Revision 3 and later then rehash the first KeyLen bytes 50 times. The key
     * is FLength/8 bytes long, or 5 bytes for revision 2.
     */
    protected final byte[] generatePasswordBasedKey(String Password)
    {
        byte[] result = new byte[0];
        byte[] PasswordInfo  = new byte[0];
        byte[] PaddedPassword  = new byte[0];
        byte[] Tmp  = new byte[0];
        byte[] Digest  = new byte[0];
        TElPDFObject Obj = null;
        int Flag;
        int I;
        TElHashFunction Hash = null;
        int KeyLen;

        // The document must be bound because its ID is part of the hash.
        if((getDocument()==null))
	  throw new EElPDFPasswordSecurityHandlerError(721155, "Security handler is not bound to PDF document");
        try
        {
            if((((FOwnerUserPasswordInfo != null) ? FOwnerUserPasswordInfo.length : 0))==(0))
	    {
                /* no owner password info loaded, fall back to the generated one */
                if((((FGenOwnerUserPasswordInfo != null) ? FGenOwnerUserPasswordInfo.length : 0))==(0))
		  recalculatePasswordInfos();
                PasswordInfo = SBStrUtils.sbCopy(FGenOwnerUserPasswordInfo);
            }
            else
                PasswordInfo = SBStrUtils.sbCopy(FOwnerUserPasswordInfo);

            PaddedPassword = addPadding(Password);
            Hash = new TElHashFunction(28930, null);
            try
            {
                Hash.update(PaddedPassword);
                Hash.update(PasswordInfo);
                Tmp = SBPDFUtils.intToByteArray(FPermissions, true);
                Hash.update(Tmp);
                { byte[][] Ref = {Tmp}; SBUtils.releaseArray(Ref); Tmp = Ref[0]; }
                // Only the first ID item is used: a PDF string contributes the bytes of its
                // string, and any other object contributes its getData bytes. Without an ID
                // nothing is added.
                if((getDocument().getDocumentID()!=null)&&(getDocument().getDocumentID().getCount())>(0))
                {
                    Obj = getDocument().getDocumentID().getItems((long)(0));
                    if(!((Obj) instanceof TElPDFString))
                        Tmp = getDocument().getDocumentID().getItems((long)(0)).getData();
                    else
                        Tmp = SBUtils.bytesOfString(((TElPDFString)(Obj)).getStr());
                    Hash.update(Tmp);
                }
                if((FRevNumber)>=(3))
                    if(!FEncryptMetadata&&FMetadata!=null)
		{
                        Flag = -1;
                        Tmp = SBPDFUtils.intToByteArray(Flag, true);
                        Hash.update(Tmp);
                        { byte[][] Ref = {Tmp}; SBUtils.releaseArray(Ref); Tmp = Ref[0]; }
                    }

                Digest = Hash.finish();
                if((FRevNumber)>=(3))
                {
                    // KeyLen = min(FLength/8, 16), so 40 bits gives 5, 128 gives 16, and 256 still
                    // gives 16.
                    KeyLen = (int) SBUtils.min(FLength>>>(3), (long)(16));
                    I=0;
                    /* re-hash the digest 50 times */
                    --I;
                    do
                    {
                        ++I;
                        Hash.reset();
                        Hash.update(Digest, 0, KeyLen);
                        { byte[][] Ref = {Digest}; SBUtils.releaseArray(Ref); Digest = Ref[0]; }
                        Digest = Hash.finish();
                    }
                    while (!((I) >= (49)));
                }
                // For example, revision 3 with Length 128 copies 16 digest bytes, while revision 2
                // always copies 5 regardless of Length.
                if((FRevNumber)!=(2))
                    I = FLength>>>(3);
                else
                    I = 5;
                { byte[][] Ref = {result}; SBUtils.setLength(Ref, I); result = Ref[0]; }
                SBUtils.sbMove(Digest, 0, result, 0, I);
            }
            finally
            {
                { Object[] Ref = {Hash}; SBUtils.freeAndNil(Ref); Hash = (TElHashFunction) Ref[0]; }
            }
        }
        finally
        {
            { byte[][] Ref = {PaddedPassword}; SBUtils.releaseArray(Ref, true); PaddedPassword = Ref[0]; }
        }
        return result;
    }

    /**
     * Builds O for revisions below 5. A key from the hash of the padded owner password encrypts
     * the padded user password, and from revision 3 on 19 further encryptions use that key XORed
     * with 1 to 19. The result is 32 bytes, the padded length.
     */
    protected final byte[] generateOwnerUserPasswordInfo()
    {
        byte[] result = new byte[0];
        byte[] PaddedPassword  = new byte[0];
        byte[] EncryptedPassword  = new byte[0];
        byte[] Key  = new byte[0];
        byte[] NewKey  = new byte[0];
        byte[] Digest  = new byte[0];
        int I;
        int J;
        TElHashFunction Hash = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricCryptoFactory Factory = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int KeyLen;
        // An empty owner password falls back to the user password, the same choice
        // isOwnerPasswordValid makes, so both derive the same key.
        if(((FOwnerPassword != null) ? FOwnerPassword.length() : 0)==(0))
            PaddedPassword = addPadding(FUserPassword);
        else
            PaddedPassword = addPadding(FOwnerPassword);
        Hash = new TElHashFunction(28930, null);
        try
        {
            Hash.update(PaddedPassword);
            Digest = Hash.finish();
            // Same key derivation as in generatePasswordBasedKey, except that only the padded
            // password is hashed.
            if((FRevNumber)>=(3))
            {
                KeyLen = (int) SBUtils.min(FLength>>>(3), (long)(16));
                I=0;
                /* re-hash the digest 50 times */
                --I;
                do
                {
                    ++I;
                    Hash.reset();
                    Hash.update(Digest, 0, KeyLen);
                    { byte[][] Ref = {Digest}; SBUtils.releaseArray(Ref); Digest = Ref[0]; }
                    Digest = Hash.finish();
                }
                while (!((I) >= (49)));
            }
            if((FRevNumber)!=(2))
                I = FLength>>>(3);
            else
                I = 5;
            { byte[][] Ref = {Key}; SBUtils.setLength(Ref, I); Key = Ref[0]; }
            SBUtils.sbMove(Digest, 0, Key, 0, I);
            Factory = new TElSymmetricCryptoFactory();
            try
            {
                Factory.setCryptoProviderManager(FCryptoProviderManager);
                Crypto = Factory.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
            }
            finally
            {
                { Object[] Ref = {Factory}; SBUtils.freeAndNil(Ref); Factory = (TElSymmetricCryptoFactory) Ref[0]; }
            }
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            try
            {
                KeyMaterial.setKey(Key);
                Crypto.setKeyMaterial(KeyMaterial);
                PaddedPassword = addPadding(FUserPassword);
                J = (PaddedPassword != null ) ? PaddedPassword.length : 0;
                { byte[][] Ref = {EncryptedPassword}; SBUtils.setLength(Ref, J); EncryptedPassword = Ref[0]; }
                { byte[][] Ref = {EncryptedPassword}; Crypto.encrypt(PaddedPassword, 0, J, Ref, 0, J); EncryptedPassword = Ref[0]; }
                if((FRevNumber)>=(3))
                {
                    // Each round XORs the round number into every key byte, so key byte 0x10
                    // becomes 0x13 in round 3. Every round encrypts the previous output after
                    // copying it into PaddedPassword.
                    I=1;
                    /* 19 more rounds, key XORed with the round number */

                    --I;
                    do
                    {
                        ++I;
                        SBUtils.sbMove(EncryptedPassword, 0, PaddedPassword, 0, (EncryptedPassword != null ) ? EncryptedPassword.length : 0);
                        { byte[][] Ref = {NewKey}; SBUtils.setLength(Ref, Key != null ? Key.length : 0); NewKey = Ref[0]; }
                        for(J=0;J<=((NewKey != null ) ? NewKey.length : 0)-1;J++)
                        {
                            NewKey [J] = (byte) (((Key[J]&0xff&0xff)^(I&0xff))&0xff);
                        }
                        KeyMaterial.setKey(NewKey);
                        { byte[][] Ref = {NewKey}; SBUtils.releaseArray(Ref); NewKey = Ref[0]; }
                        J = (PaddedPassword != null ) ? PaddedPassword.length : 0;
                        { byte[][] Ref = {EncryptedPassword}; Crypto.encrypt(PaddedPassword, 0, J, Ref, 0, J); EncryptedPassword = Ref[0]; }
                    }
                    while (!((I) >= (19)));
                }
            }
            finally
            {
                { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElSymmetricCrypto) Ref[0]; }
                { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
            }
            result = SBStrUtils.sbCopy(EncryptedPassword);
        }
        finally
        {
            { Object[] Ref = {Hash}; SBUtils.freeAndNil(Ref); Hash = (TElHashFunction) Ref[0]; }
            { byte[][] Ref = {PaddedPassword}; SBUtils.releaseArray(Ref); PaddedPassword = Ref[0]; }
            { byte[][] Ref = {EncryptedPassword}; SBUtils.releaseArray(Ref); EncryptedPassword = Ref[0]; }
            { byte[][] Ref = {Key}; SBUtils.releaseArray(Ref); Key = Ref[0]; }
            { byte[][] Ref = {NewKey}; SBUtils.releaseArray(Ref); NewKey = Ref[0]; }
        }
        return result;
    }

    /**
     * Builds U for revisions below 5 with the key from generatePasswordBasedKey(FUserPassword).
     * Revision 2 encrypts the 32-byte padding constant. Revision 3 and later hash the padding with
     * the first document ID item, encrypt the first 16 digest bytes in 20 rounds as for O, and
     * append 16 random bytes.
     */
    protected final byte[] generateUserPasswordInfo()
    {
        byte[] result = new byte[0];
        byte[] EncKey  = new byte[0];
        byte[] NewKey  = new byte[0];
        byte[] Padding  = new byte[0];
        byte[] EncryptedPadding  = new byte[0];
        byte[] Tmp  = new byte[0];
        byte[] Digest  = new byte[0];
        TElPDFObject Obj = null;
        int I;
        int J;
        TElHashFunction Hash = null;
        TElSymmetricCryptoFactory Factory = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;

        Tmp = SBUtils.emptyArray();
        Digest = SBUtils.emptyArray();

        KeyMaterial = null;
        Crypto = null;
        if((getDocument()==null))
	  throw new EElPDFPasswordSecurityHandlerError(721155, "Security handler is not bound to PDF document");
        EncKey = generatePasswordBasedKey(FUserPassword);
        try
        {
            // addPadding of an empty string is the bare padding constant.
            Padding = addPadding("");
            Factory = new TElSymmetricCryptoFactory();
            try
            {
                Factory.setCryptoProviderManager(FCryptoProviderManager);
                Crypto = Factory.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
            }
            finally
            {
                { Object[] Ref = {Factory}; SBUtils.freeAndNil(Ref); Factory = (TElSymmetricCryptoFactory) Ref[0]; }
            }
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            KeyMaterial.setKey(EncKey);
            Crypto.setKeyMaterial(KeyMaterial);
            // Revisions 0 and 1 are rejected, and every revision from 3 on takes the hashing path.
            if((FRevNumber)==(2))
            {
                J = (Padding != null ) ? Padding.length : 0;
                { byte[][] Ref = {EncryptedPadding}; SBUtils.setLength(Ref, J); EncryptedPadding = Ref[0]; }
                { byte[][] Ref = {EncryptedPadding}; J = Crypto.encrypt(Padding, 0, J, Ref, 0, J); EncryptedPadding = Ref[0]; }
                result = SBStrUtils.sbCopy(EncryptedPadding);
            } else if((FRevNumber)<(3))
                throw new EElPDFPasswordSecurityHandlerError(721196, "Unsupported revision: %d", FRevNumber);
            else
	    {
                Hash = new TElHashFunction(28930, null);
                try
                {
                    Hash.update(Padding);
                    if((getDocument().getDocumentID()!=null)&&(getDocument().getDocumentID().getCount())>(0))
                    {
                        Obj = getDocument().getDocumentID().getItems((long)(0));
                        if(!((Obj) instanceof TElPDFString))
                            Tmp = getDocument().getDocumentID().getItems((long)(0)).getData();
                        else
                            Tmp = SBUtils.bytesOfString(((TElPDFString)(Obj)).getStr());
                        Hash.update(Tmp);
                    }
                    Digest = Hash.finish();
                }
                finally
                {
                    { Object[] Ref = {Hash}; SBUtils.freeAndNil(Ref); Hash = (TElHashFunction) Ref[0]; }
                }
                // Only the first 16 digest bytes are encrypted, so every later round handles 16
                // bytes.
                J = 16;
                { byte[][] Ref = {EncryptedPadding}; SBUtils.setLength(Ref, J); EncryptedPadding = Ref[0]; }
                { byte[][] Ref = {EncryptedPadding}; J = Crypto.encrypt(Digest, 0, J, Ref, 0, J); EncryptedPadding = Ref[0]; }
                { byte[][] Ref = {Padding}; SBUtils.setLength(Ref, EncryptedPadding != null ? EncryptedPadding.length : 0); Padding = Ref[0]; }

                I=1;
                /* 19 more rounds, key XORed with the round number */
                --I;
                do
                {
                    ++I;
                    SBUtils.sbMove(EncryptedPadding, 0, Padding, 0, Padding != null ? Padding.length : 0);
                    { byte[][] Ref = {NewKey}; SBUtils.setLength(Ref, EncKey != null ? EncKey.length : 0); NewKey = Ref[0]; }
                    for(J=0;J<=((NewKey != null ) ? NewKey.length : 0)-1;J++)
                    {
                        NewKey [J] = (byte) (((EncKey[J]&0xff&0xff)^(I&0xff))&0xff);
                    }
                    KeyMaterial.setKey(NewKey);
                    { byte[][] Ref = {NewKey}; SBUtils.releaseArray(Ref); NewKey = Ref[0]; }
                    J = Padding != null ? Padding.length : 0;
                    { byte[][] Ref = {EncryptedPadding}; J = Crypto.encrypt(Padding, 0, J, Ref, 0, J); EncryptedPadding = Ref[0]; }
                }
                while (!((I) >= (19)));
                { byte[][] Ref = {result}; SBUtils.setLength(Ref, 32); result = Ref[0]; }
                // Only the first 16 bytes are reproducible. The random tail is why
                // isUserPasswordValid compares 16 bytes.
                SBUtils.sbMove(EncryptedPadding, 0, result, 0, 16);
                SBRandom.sbRndGenerate(result, 16, 32-16);
            }
        }
        finally
        {
            { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElSymmetricCrypto) Ref[0]; }
            { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
            { byte[][] Ref = {EncKey}; SBUtils.releaseArray(Ref); EncKey = Ref[0]; }
            { byte[][] Ref = {NewKey}; SBUtils.releaseArray(Ref); NewKey = Ref[0]; }
            { byte[][] Ref = {Padding}; SBUtils.releaseArray(Ref); Padding = Ref[0]; }
        }
        return result;
    }

    /**
     * Builds a 48-byte O or U for revisions 5 and 6 from fresh random salts. Bytes 0 to 31 hash
     * the password with the validation salt, bytes 32 to 39 hold that salt, and bytes 40 to 47
     * hold the key salt. A second hash with the key salt keys AES-CBC without padding, which wraps
     * FEncryptionKey into EncryptedKey[0]. UserInfo is empty for U and is the new U for O.
     */
    protected final byte[] generatePasswordInfoExt(String Password, byte[] UserInfo, byte[][] EncryptedKey)
    {
        byte[] result = new byte[0];
        byte[] PasswordData  = new byte[0];
        byte[] ValidationSalt  = new byte[0];
        byte[] KeySalt  = new byte[0];
        byte[] Buf  = new byte[0];
        byte[] IV  = new byte[0];
        TElAESSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int OutSize;

        if((getDocument()==null))
            throw new EElPDFPasswordSecurityHandlerError(721155, "Security handler is not bound to PDF document");
        if(!(((FRevNumber)==(5))||((FRevNumber)==(6))))
            throw new EElPDFPasswordSecurityHandlerError(721196, "Unsupported revision: %d", FRevNumber);

        { byte[][] Ref = {ValidationSalt}; SBUtils.setLength(Ref, 8); ValidationSalt = Ref[0]; }
        { byte[][] Ref = {KeySalt}; SBUtils.setLength(Ref, 8); KeySalt = Ref[0]; }

        try
        {
            SBRandom.sbRndGenerate(ValidationSalt, 0, 8);
            SBRandom.sbRndGenerate(KeySalt, 0, 8);
            // Passwords longer than 127 UTF-8 bytes are truncated here, and validation truncates
            // them the same way.
            PasswordData = encodePassword(Password);
            /*--- Validation ---*/
            if((FRevNumber)!=(5))
                Buf = hashPasswordRev6(PasswordData, ValidationSalt, 0, UserInfo);
            else
                Buf = hashPasswordRev5(PasswordData, ValidationSalt, 0, UserInfo);

            { byte[][] Ref = {result}; SBUtils.setLength(Ref, 48); result = Ref[0]; }
            SBUtils.sbMove(Buf, 0, result, 0, 32);
            SBUtils.sbMove(ValidationSalt, 0, result, 32, 8);
            SBUtils.sbMove(KeySalt, 0, result, 40, 8);
            /*--- Key Derivation ---*/
            if((FRevNumber)!=(5))
                Buf = hashPasswordRev6(PasswordData, KeySalt, 0, UserInfo);
            else
                Buf = hashPasswordRev5(PasswordData, KeySalt, 0, UserInfo);

            Crypto  = new TElAESSymmetricCrypto(28679, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
            KeyMaterial = new TElSymmetricKeyMaterial(null);
            try
            {
                // The key-salt hash is the AES key, and the IV is the newly allocated 16-byte
                // array that decryptEncryptionKey also uses.
                KeyMaterial.setKey(Buf);

                { byte[][] Ref = {IV}; SBUtils.setLength(Ref, 16); IV = Ref[0]; }

                KeyMaterial.setIV(IV);

                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);

                { byte[][] Ref = {EncryptedKey[0]}; SBUtils.setLength(Ref, (FEncryptionKey != null ) ? FEncryptionKey.length : 0); EncryptedKey[0] = Ref[0]; }
                // The output is sized to the key length, two AES blocks for the 32-byte key that
                // recalculatePasswordInfos creates, so no padding is needed.
                OutSize = (EncryptedKey[0] != null ) ? EncryptedKey[0].length : 0;

                OutSize = Crypto.encrypt(FEncryptionKey, 0, ((FEncryptionKey != null ) ? FEncryptionKey.length : 0), EncryptedKey, 0, OutSize);
            }
            finally
            {
                { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
                { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElAESSymmetricCrypto) Ref[0]; }
            }
        }
        finally
        {
            { byte[][] Ref = {ValidationSalt}; SBUtils.releaseArray(Ref); ValidationSalt = Ref[0]; }
            { byte[][] Ref = {KeySalt}; SBUtils.releaseArray(Ref); KeySalt = Ref[0]; }
            { byte[][] Ref = {Buf}; SBUtils.releaseArray(Ref); Buf = Ref[0]; }
            { byte[][] Ref = {IV}; SBUtils.releaseArray(Ref); IV = Ref[0]; }
            { byte[][] Ref = {PasswordData}; SBUtils.releaseArray(Ref); PasswordData = Ref[0]; }
        }
        return result;
    }

    /**
     * Checks a password against the first 32 bytes of a 48-byte O or U by hashing with the
     * validation salt at offset 32. Info that is too short, or user info of 1 to 47 bytes, yields
     * false rather than an error.
     */
    protected final boolean validatePasswordExt(String Password, byte[] PasswordInfo, byte[] UserInfo)
    {
        byte[] Buf  = new byte[0];

        boolean result = false;

        if(!(((FRevNumber)==(5))||((FRevNumber)==(6))))
            throw new EElPDFPasswordSecurityHandlerError(721196, "Unsupported revision: %d", FRevNumber);

        if(!((((PasswordInfo != null) ? PasswordInfo.length : 0))>=(48))||!(((((UserInfo != null) ? UserInfo.length : 0))<=(0))||(((UserInfo != null) ? UserInfo.length : 0)>=(48))))
        { result = false; return result; }

        try
        {
            if((FRevNumber)!=(5))
                Buf = hashPasswordRev6(encodePassword(Password), PasswordInfo, 32, UserInfo);
            else
                Buf = hashPasswordRev5(encodePassword(Password), PasswordInfo, 32, UserInfo);
            result = SBUtils.compareMem(Buf, 0, PasswordInfo, 0, 32);
        }
        catch (Exception E)
        {
	  // Errors during hashing yield false unless defaultExceptionHandler returns true, in which
	  // case they propagate.
	  if (SBUtils.defaultExceptionHandler(E))
            throw E;
	  else
          result = false;
        }
        { byte[][] Ref = {Buf}; SBUtils.releaseArray(Ref); Buf = Ref[0]; }
        return result;
    }

    /**
     * Recovers FEncryptionKey from OE or UE. The password hashed with the key salt at offset 40 of
     * PasswordInfo becomes the AES key, which decrypts the 32 wrapped bytes in CBC mode without
     * padding. A wrong password simply produces a wrong key here, which is why
     * generateEncryptionKey validates first and checks Perms afterwards.
     */
    protected final void decryptEncryptionKey(String Password, byte[] PasswordInfo, byte[] PasswordInfoEncryptionKey, byte[] UserInfo)
    {
        byte[] Key  = new byte[0];
        byte[] IV  = new byte[0];
        TElAESSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int OutSize;

        if(!(((FRevNumber)==(5))||((FRevNumber)==(6))))
            throw new EElPDFPasswordSecurityHandlerError(721196, "Unsupported revision: %d", FRevNumber);

        // Rejects O or U shorter than 48 bytes, a wrapped key that is not exactly 32 bytes, and
        // user info of 1 to 47 bytes.
        if(!((((PasswordInfo != null) ? PasswordInfo.length : 0))>=(48))||
         !(((PasswordInfoEncryptionKey != null) ? PasswordInfoEncryptionKey.length : 0)==(32))||
         !(((((UserInfo != null) ? UserInfo.length : 0))<=(0))||(((UserInfo != null) ? UserInfo.length : 0)>=(48))))
            throw new EElPDFPasswordSecurityHandlerError(721192, "Invalid password info");

        if((FRevNumber)!=(5))
            Key = hashPasswordRev6(encodePassword(Password), PasswordInfo, 40, UserInfo);
        else
            Key = hashPasswordRev5(encodePassword(Password), PasswordInfo, 40, UserInfo);

        Crypto  = new TElAESSymmetricCrypto(28679, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
        try
        {
            KeyMaterial = new TElSymmetricKeyMaterial(null);
            try
            {
                KeyMaterial.setKey(Key);

                { byte[][] Ref = {IV}; SBUtils.setLength(Ref, 16); IV = Ref[0]; }

                KeyMaterial.setIV(IV);

                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);

                { byte[][] Ref = {FEncryptionKey}; SBUtils.setLength(Ref, (PasswordInfoEncryptionKey != null ) ? PasswordInfoEncryptionKey.length : 0); FEncryptionKey = Ref[0]; }
                OutSize = (PasswordInfoEncryptionKey != null) ? PasswordInfoEncryptionKey.length : 0;
                { byte[][] Ref = {FEncryptionKey}; OutSize = Crypto.decrypt(PasswordInfoEncryptionKey, 0, ((PasswordInfoEncryptionKey != null) ? PasswordInfoEncryptionKey.length : 0), Ref, 0, OutSize); FEncryptionKey = Ref[0]; }
            }
            finally
            {
                { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
            }
        }
        finally
        {
            { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElAESSymmetricCrypto) Ref[0]; }
            { byte[][] Ref = {Key}; SBUtils.releaseArray(Ref); Key = Ref[0]; }
            { byte[][] Ref = {IV}; SBUtils.releaseArray(Ref); IV = Ref[0]; }
        }
    }

    /**
     * Builds the Perms block. Bytes 0 to 3 come from FPermissions, and bytes 4 to 7 are all 0xff.
     * Byte 8 is 0x54 when metadata is encrypted and 0x46 otherwise. Bytes 9 to 11 hold a fixed
     * marker and bytes 12 to 15 are random. The whole block is encrypted as one AES block in ECB
     * mode under FEncryptionKey.
     */
    protected final byte[] encryptPermissions()
    {
        byte[] result = new byte[0];
        byte[] Buf = new byte[0];
        byte[] IV  = new byte[0];
        TElAESSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int OutSize;

        Buf = SBPDFUtils.intToByteArray(FPermissions, true);
        { byte[][] Ref = {Buf}; SBUtils.setLength(Ref, 16); Buf = Ref[0]; }

        Buf[4] = (byte) 0xff;
        Buf[5] = (byte) 0xff;
        Buf[6] = (byte) 0xff;
        Buf[7] = (byte) 0xff;

        if(!FEncryptMetadata)
            Buf[8] = 0x46;
        else
            Buf[8] = 0x54;
        Buf[9] = 0x61;
        Buf[10] = 0x64;
        Buf[11] = 0x62;

        SBRandom.sbRndGenerate(Buf, 12, 4);

        Crypto = new TElAESSymmetricCrypto(28679, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
        KeyMaterial = new TElSymmetricKeyMaterial(null);
        try
        {
            KeyMaterial.setKey(FEncryptionKey);
            { byte[][] Ref = {IV}; SBUtils.setLength(Ref, 16); IV = Ref[0]; }
            KeyMaterial.setIV(IV);

            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);

            { byte[][] Ref = {result}; SBUtils.setLength(Ref, (Buf != null) ? Buf.length : 0); result = Ref[0]; }
            OutSize = (Buf != null ) ? Buf.length : 0;
            { byte[][] Ref = {result}; OutSize = Crypto.encrypt(Buf, 0, (Buf != null) ? Buf.length : 0, Ref, 0, OutSize); result = Ref[0]; }
        }
        finally
        {
            { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
            { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElAESSymmetricCrypto) Ref[0]; }
            { byte[][] Ref = {Buf}; SBUtils.releaseArray(Ref); Buf = Ref[0]; }
            { byte[][] Ref = {IV}; SBUtils.releaseArray(Ref); IV = Ref[0]; }
        }
        return result;
    }

    /**
     * Decrypts Perms with FEncryptionKey and accepts it only when the first four bytes match P,
     * byte 8 matches the EncryptMetadata flag, and bytes 9 to 11 hold the marker that
     * encryptPermissions writes. The random bytes 12 to 15 are ignored.
     */
    protected final boolean verifyPermissions()
    {
        byte[] Buf  = new byte[0];
        byte[] IV  = new byte[0];

        boolean result = false;

        TElAESSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int OutSize;

        if((((FPermissionsEncrypted != null) ? FPermissionsEncrypted.length : 0)!=(16))&&
        (((FEncryptionKey != null) ? FEncryptionKey.length : 0)!=(32)))
        { result = false; return result; }

        Crypto = new TElAESSymmetricCrypto(28679, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
        KeyMaterial = new TElSymmetricKeyMaterial(null);
        try
        {
            KeyMaterial.setKey(FEncryptionKey);
            { byte[][] Ref = {IV}; SBUtils.setLength(Ref, 16); IV = Ref[0]; }
            KeyMaterial.setIV(IV);

            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);

            { byte[][] Ref = {Buf}; SBUtils.setLength(Ref, (FPermissionsEncrypted != null) ? FPermissionsEncrypted.length : 0); Buf = Ref[0]; }
            OutSize = (FPermissionsEncrypted != null) ? FPermissionsEncrypted.length : 0;
            { byte[][] Ref = {Buf}; OutSize = Crypto.decrypt(FPermissionsEncrypted, 0, ((FPermissionsEncrypted != null) ? FPermissionsEncrypted.length : 0), Ref, 0, OutSize); Buf = Ref[0]; }
        }
        finally
        {
            { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
            { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElAESSymmetricCrypto) Ref[0]; }
            { byte[][] Ref = {IV}; SBUtils.releaseArray(Ref); IV = Ref[0]; }
        }

        result = SBUtils.compareMem(SBPDFUtils.intToByteArray(FPermissions, true), 0, Buf, 0, 4);
        // The 0x54 check applies only when a metadata object exists. With unencrypted metadata,
        // byte 8 must be 0x46 either way.
        if((!(FMetadata==null)&&FEncryptMetadata&&!((Buf[8]&0xff&0xff)==(0x54)))||(!FEncryptMetadata&&!((Buf[8]&0xff&0xff)==(0x46))))
            result = false;
        if(!((Buf[9]&0xff&0xff)==(0x61))||!((Buf[10]&0xff&0xff)==(0x64))||!((Buf[11]&0xff&0xff)==(0x62)))
            result = false;

        { byte[][] Ref = {Buf}; SBUtils.releaseArray(Ref); Buf = Ref[0]; }
        return result;
    }

    /**
     * Pads or cuts to exactly 32 bytes. A 5-byte password is followed by the first 27 constant
     * bytes, and a 40-byte one keeps its first 32 bytes with no constant bytes. The bytes come
     * from bytesOfString, not from the UTF-8 conversion used by encodePassword.
     */
    protected final byte[] addPadding(String Password)
    {
        byte[] result = new byte[0];
        byte[] PassArr  = new byte[0];
        int Index;

        PassArr = SBUtils.bytesOfString(Password);
        try
        {
            { byte[][] Ref = {result}; SBUtils.setLength(Ref, 32); result = Ref[0]; }
            Index = (int) SBUtils.min((PassArr != null ) ? PassArr.length : 0, (long)(32));
            SBUtils.sbMove(PassArr, 0, result, 0, Index);
            SBUtils.sbMove(PASSWORD_PADDING, 0, result, Index, 32-Index);
        }
        finally
        {
            { byte[][] Ref = {PassArr}; SBUtils.releaseArray(Ref); PassArr = Ref[0]; }
        }
        return result;
    }

    protected  void initialize()
    {
        super.initialize();
        FPerms = new TElPDFPermissions();
        // FPerms must exist before reset runs, because reset calls FPerms.disableAll.
        reset();
    }

    protected  void finalizeHandler()
    {
        { Object[] Ref = {FPerms}; SBUtils.freeAndNil(Ref); FPerms = (TElPDFPermissions) Ref[0]; }
        { byte[][] Ref = {FOwnerUserPasswordInfo}; SBUtils.releaseArray(Ref); FOwnerUserPasswordInfo = Ref[0]; }
        { byte[][] Ref = {FUserPasswordInfo}; SBUtils.releaseArray(Ref); FUserPasswordInfo = Ref[0]; }
        { byte[][] Ref = {FOwnerUserPasswordInfoEncryptionKey}; SBUtils.releaseArray(Ref); FOwnerUserPasswordInfoEncryptionKey = Ref[0]; }
        { byte[][] Ref = {FUserPasswordInfoEncryptionKey}; SBUtils.releaseArray(Ref); FUserPasswordInfoEncryptionKey = Ref[0]; }
        { byte[][] Ref = {FEncryptionKey}; SBUtils.releaseArray(Ref, true); FEncryptionKey = Ref[0]; }
        { byte[][] Ref = {FPermissionsEncrypted}; SBUtils.releaseArray(Ref); FPermissionsEncrypted = Ref[0]; }
        { byte[][] Ref = {FGenOwnerUserPasswordInfo}; SBUtils.releaseArray(Ref, true); FGenOwnerUserPasswordInfo = Ref[0]; }
        { byte[][] Ref = {FGenUserPasswordInfo}; SBUtils.releaseArray(Ref, true); FGenUserPasswordInfo = Ref[0]; }
        { String[] Ref = {FUserPassword}; SBUtils.releaseString(Ref, true); FUserPassword = Ref[0]; }
        { String[] Ref = {FOwnerPassword}; SBUtils.releaseString(Ref, true); FOwnerPassword = Ref[0]; }
        // The handler's own arrays and strings are released before the base class finalizes.
        super.finalizeHandler();
    }

    protected  boolean isSignatureHandler()
    {
        boolean result = false;
        result = false;
        return result;
    }

    protected  boolean isEncryptionHandler()
    {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * Restores the defaults: revision 3, Length 128, V 2, no permissions, empty passwords and
     * values, and EncryptMetadata true. Emptying FEncryptionKey also drops any cached key.
     */
    public  void reset()
    {
        super.reset();
        FRevNumber = 3;
        FOwnerUserPasswordInfo = SBUtils.emptyArray();
        FUserPasswordInfo = SBUtils.emptyArray();
        FOwnerUserPasswordInfoEncryptionKey = SBUtils.emptyArray();
        FUserPasswordInfoEncryptionKey = SBUtils.emptyArray();
        FEncryptionKey = SBUtils.emptyArray();
        FPermissionsEncrypted = SBUtils.emptyArray();

        FGenOwnerUserPasswordInfo = SBUtils.emptyArray();
        FGenUserPasswordInfo = SBUtils.emptyArray();
        FPermissions = 0;
        FLength = 128;
        FAlgorithm = 2;
        FPerms.disableAll();
        FUserPassword = SBStrUtils.EmptyString;
        FOwnerPassword = SBStrUtils.EmptyString;
        FEncryptMetadata = true;
    }

    /**
     * Revisions 5 and 6 validate against U with no user info. Lower revisions regenerate U from
     * the current user password and compare the first 16 bytes, and an empty loaded U counts as
     * valid, as it is while writing a new document.
     */
    public final boolean isUserPasswordValid()
    {
        byte[] Info  = new byte[0];
        boolean result = false;
        { byte[][] Ref = {Info}; SBUtils.setLength(Ref, 0); Info = Ref[0]; }
        if(((FRevNumber)==(5))||((FRevNumber)==(6))) {
            result = validatePasswordExt(FUserPassword,
                                         FUserPasswordInfo,
                                         SBUtils.emptyArray());
        } else {
            Info = generateUserPasswordInfo();
            if((((FUserPasswordInfo != null) ? FUserPasswordInfo.length : 0))<=(0))
                result =(true);
            else
               result = SBUtils.compareMem(Info , 0, FUserPasswordInfo, 0, 16);
            { byte[][] Ref = {Info}; SBUtils.releaseArray(Ref); Info = Ref[0]; }
        }
        return result;
    }

    /**
     * An empty O accepts any owner password. Revisions 5 and 6 validate against O with U as user
     * info. Lower revisions decrypt O with the key derived from the owner password, which yields
     * the padded user password, and accept it when it passes isUserPasswordValid.
     */
    public final boolean isOwnerPasswordValid()
    {
        byte[] Key  = new byte[0];
        byte[] NewKey  = new byte[0];
        byte[] Buf  = new byte[0];
        byte[] DecBuf  = new byte[0];
        byte[] PaddedPassword  = new byte[0];
        String FOldUserPassword = "";
        byte[] Digest  = new byte[0];
        boolean result = false;
        int I;
        int J;
        TElHashFunction Hash = null;
        TElSymmetricCryptoFactory Factory = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int KeyLen;
        boolean PasswordDecrypted = false;

        result = false;
        { byte[][] Ref = {PaddedPassword}; SBUtils.setLength(Ref, 0); PaddedPassword = Ref[0]; }

        if((((FOwnerUserPasswordInfo != null) ? FOwnerUserPasswordInfo.length : 0))==(0))
	  result =(true);
        else
	{
            if(((FRevNumber)==(5))||((FRevNumber)==(6)))
                result = validatePasswordExt(FOwnerPassword,
                                             FOwnerUserPasswordInfo,
                                             FUserPasswordInfo);
            else
	    {
                if(((FOwnerPassword != null) ? FOwnerPassword.length() : 0)==(0))
                    PaddedPassword = addPadding(FUserPassword);
                else
                    PaddedPassword = addPadding(FOwnerPassword);
                Hash = new TElHashFunction(28930, null);
                try
                {
                    Hash.update(PaddedPassword);
                    Digest = Hash.finish();
                    if((FRevNumber)>=(3))
                    {
                        KeyLen = (int) SBUtils.min(FLength>>>(3), (long)(16));
                        I=0;
                        /* re-hash the digest 50 times */
                        --I;
                        do
                        {
                            ++I;
                            Hash.reset();
                            Hash.update(Digest, 0, KeyLen);
                            { byte[][] Ref = {Digest}; SBUtils.releaseArray(Ref); Digest = Ref[0]; }
                            Digest = Hash.finish();
                        }
                        while (!((I) >= (49)));
                    }
                    if((FRevNumber)!=(2))
                        I = FLength>>>(3);
                    else
                        I = 5;
                    { byte[][] Ref = {Key}; SBUtils.setLength(Ref, I); Key = Ref[0]; }
                    SBUtils.sbMove(Digest, 0, Key, 0, I);
                    Factory = new TElSymmetricCryptoFactory();
                    try
                    {
                        Factory.setCryptoProviderManager(FCryptoProviderManager);
                        Crypto = Factory.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
                    }
                    finally
                    {
                        { Object[] Ref = {Factory}; SBUtils.freeAndNil(Ref); Factory = (TElSymmetricCryptoFactory) Ref[0]; }
                    }
                    KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    try
                    {
                        KeyMaterial.setKey(Key);
                        Crypto.setKeyMaterial(KeyMaterial);
                        if((FRevNumber)==(2))
			{
                            // Revision 2 used a single encryption, so a single decryption inverts
                            // it.
                            J = (FOwnerUserPasswordInfo != null) ? FOwnerUserPasswordInfo.length : 0;
                            { byte[][] Ref = {Buf}; SBUtils.setLength(Ref, J); Buf = Ref[0]; }
                            { byte[][] Ref = {Buf}; Crypto.decrypt(FOwnerUserPasswordInfo, 0, J, Ref, 0, J); Buf = Ref[0]; }
                            PasswordDecrypted = true;
                        }
                        else
                            if((FRevNumber)<(3))
			{
                                result = false;
			    }
                        else
			{
                            { byte[][] Ref = {Buf}; SBUtils.setLength(Ref, (FOwnerUserPasswordInfo != null) ? FOwnerUserPasswordInfo.length : 0); Buf = Ref[0]; }
                            SBUtils.sbMove(FOwnerUserPasswordInfo, 0, Buf, 0, (Buf != null ) ? Buf.length : 0);
                            { byte[][] Ref = {DecBuf}; SBUtils.setLength(Ref, (Buf != null ) ? Buf.length : 0); DecBuf = Ref[0]; }
                            /* undo the 20 rounds, key XORed with the round number from 19 down to 0 */
                            I=19+1;
                            do
                            {
                                --I;
                                { byte[][] Ref = {NewKey}; SBUtils.setLength(Ref, Key != null ? Key.length : 0); NewKey = Ref[0]; }
			        for(J=0;J<=((NewKey != null ) ? NewKey.length : 0)-1;J++)
			        {
                                    NewKey [J] = (byte) (((Key[J]&0xff&0xff)^(I&0xff))&0xff);
                                }
                                KeyMaterial.setKey(NewKey);
                                { byte[][] Ref = {NewKey}; SBUtils.releaseArray(Ref); NewKey = Ref[0]; }
                                J = Buf != null ? Buf.length : 0;
                                { byte[][] Ref = {DecBuf}; Crypto.decrypt(Buf, 0, J, Ref, 0, J); DecBuf = Ref[0]; }
                                SBUtils.sbMove(DecBuf, 0, Buf, 0, Buf != null ? Buf.length : 0);
                            }
                            while (!((I) <= (0)));
                            PasswordDecrypted = true;
                        }
                    }
                    finally
                    {
                        { Object[] Ref = {Crypto}; SBUtils.freeAndNil(Ref); Crypto = (TElSymmetricCrypto) Ref[0]; }
                        { Object[] Ref = {KeyMaterial}; SBUtils.freeAndNil(Ref); KeyMaterial = (TElSymmetricKeyMaterial) Ref[0]; }
                    }
                    // On success FUserPassword keeps the recovered 32-byte padded string.
                    // addPadding returns it unchanged because it already has 32 bytes, so
                    // generateEncryptionKey derives the matching key. On failure the previous user
                    // password is restored.
                    if(PasswordDecrypted)
                    {
                        FOldUserPassword = FUserPassword;
                        FUserPassword = SBUtils.stringOfBytes(Buf);
                        result = isUserPasswordValid();
                        if(!result)
                            FUserPassword = FOldUserPassword;
                    }
                }
                finally
                {
                    { Object[] Ref = {Hash}; SBUtils.freeAndNil(Ref); Hash = (TElHashFunction) Ref[0]; }
                    { byte[][] Ref = {Key}; SBUtils.releaseArray(Ref); Key = Ref[0]; }
                    { byte[][] Ref = {NewKey}; SBUtils.releaseArray(Ref); NewKey = Ref[0]; }
                    { byte[][] Ref = {Buf}; SBUtils.releaseArray(Ref); Buf = Ref[0]; }
                    { byte[][] Ref = {DecBuf}; SBUtils.releaseArray(Ref); DecBuf = Ref[0]; }
                    { String[] Ref = {FOldUserPassword}; SBUtils.releaseString(Ref); FOldUserPassword = Ref[0]; }
                }
            }
        }
        return result;
    }

    public  String getName()
    {
        String result = "";
        result = "Standard";
        return result;
    }

    public  String getDescription()
    {
        String result = "";
        result = "Adobe password-based encryption";
        return result;
    }

    public  String getUserPassword()
    {
        String result = "";
        result = FUserPassword;
        return result;
    }

    public  String getOwnerPassword()
    {
        String result = "";
        result = FOwnerPassword;
        return result;
    }

    /**
     * Returns the same object held in FPerms, so changes to it are picked up by the next
     * recalculatePasswordInfos.
     */
    public  TElPDFPermissions getPermissions()
    {
        TElPDFPermissions result = null;
        result = FPerms;
        return result;
    }

    public  int getRevisionNumber()
    {
        int result = 0;
        result = FRevNumber;
        return result;
    }

    /* Creates an instance of the handler class */

    public static TElPDFPasswordSecurityHandler create__fpcvirtualclassmethod__(Class<? extends TElPDFSecurityHandler> c){
        TElPDFPasswordSecurityHandler result = null;
        result = new TElPDFPasswordSecurityHandler();
        return result;
    }

    /**
     * Looks up create__fpcvirtualclassmethod__ by name on the class given as c, through the
     * proc-var wrapper, and returns whatever it produces. The static method shown here ignores its
     * argument and builds a new handler.
     */
    public static TElPDFPasswordSecurityHandler create(Class<? extends TElPDFSecurityHandler> c){
        VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
        TElPDFPasswordSecurityHandler result = null;
        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    /**
     * Binds a target and method name at construction. invoke calls it with an empty argument array
     * and casts the result to the handler type.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType{

        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes){
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProcVar(TMethod meth){
            super(meth);
        }

        public VirtualClassMethodProcVar(){
            super();
        }

        public final TElPDFPasswordSecurityHandler invoke(){
            TElPDFPasswordSecurityHandler result = null;
            final Object[] args = new Object[0];
            result = (TElPDFPasswordSecurityHandler) invokeObjectFunc(args);
            return result;
        }
    }

    // initialization
    public static void fpc_init_typed_consts_helper() {}
}
