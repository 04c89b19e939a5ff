/*
 * Implements a PDF public-key security handler that both encrypts documents for certificate
 * recipients and produces or checks RSA signatures in PKCS#1 or PKCS#7 form. For encryption,
 * recipient groups hold PKCS#7 enveloped blobs: initializeEncryption builds them from a random
 * seed, extractRecipients reads them back, and produceStreamKey hashes the seed, the concatenated
 * blobs and an optional trailer into FStreamKey, which generateEncryptionKey hands to the base
 * class. For signing and verifying, the base class drives beginHashCalculation, hashBlock and
 * endHashCalculation, then signHash, validateHash or the initiateAsyncSign/completeAsyncSign pair,
 * with FCalcHash deciding whether data is hashed or collected raw in FHashInput. Loaded signature
 * contents, certificates, revocation data, timestamps and signer IDs live in fields shared across
 * these calls, and reset or finalizeHandler clear them.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPDFPublicKeySecurityHandler extends TElPDFSecurityHandler {

    /**
     * SubFilter name read from the encryption or signature dictionary; validateHash dispatches on
     * this string, not on FSignatureType.
     */
    protected String FSubfilter;
    /**
     * The V entry of the encryption dictionary; loadCustomCipherInfo reads EncryptMetadata only
     * when this is 4 or 5.
     */
    protected int FAlgorithm;
    /**
     * Key length in bits; the stream key is FLength >>> 3 bytes long, so 128 gives 16 bytes, 256
     * gives 32 and the load-time default of 40 gives 5. A value of 256 also switches the digest
     * used in produceStreamKey.
     */
    protected int FLength;
    /**
     * Numeric subfilter: 3, 4 or 5 when parsed from a file, 4 or 5 when chosen by
     * initializeEncryption; saving accepts only 4 and 5.
     */
    protected int FSubfilterInt;
    /**
     * Owned recipient groups; clearRecipientGroups and removeRecipientGroup free them, so entries
     * must not be shared with another handler.
     */
    protected ArrayList FRecipientGroups;
    /**
     * Concatenation of every recipient string in document order; produceStreamKey hashes it, so
     * changing the order or content changes the derived key.
     */
    protected byte[] FRecipientBlob;
    /**
     * Storage supplied by the caller, used to find the decryption certificate and the signing
     * certificate with a private key; this class only stores the reference and never frees it.
     */
    protected TElCustomCertStorage FCertStorage;
    protected TElHashFunction FHashFunction;
    /**
     * Raw Contents bytes of a loaded signature; the parsers first measure the DER length, so bytes
     * following the encoded structure are not handed on.
     */
    protected byte[] FSignature;
    /**
     * Owned storage of certificates taken from the Cert entry and the PKCS#7 message; index 0
     * supplies the public key for PKCS#1 verification and hash extraction.
     */
    protected TElMemoryCertStorage FCertificates;
    /**
     * Set once a recipient group holds a decrypted seed; cleared by reset.
     */
    protected boolean FKeyDecrypted;
    /**
     * Set once FStreamKey is derived; later calls to produceStreamKey then return at once.
     */
    protected boolean FKeyCalculated;
    protected byte[] FStreamKey;
    protected TSBPDFPublicKeySignatureType FSignatureType;
    /**
     * True from initializeEncryption on, making produceStreamKey use FSeed instead of a decrypted
     * recipient seed.
     */
    protected boolean FGenerating;
    /**
     * Random seed created by initializeEncryption, 20 bytes long, enveloped for each group
     * together with its permissions.
     */
    protected byte[] FSeed;
    protected TElPDFFile FPDFFile;
    /**
     * True after initializeSigning or initializeVerifying, meaning data is hashed; false means
     * hashBlock collects the raw bytes in FHashInput for signHashPKCS7.
     */
    protected boolean FCalcHash;
    protected byte[] FHashInput;
    /**
     * Hash algorithm code; 32767 is what extractPKCS1HashAlgorithm returns when it can't find one,
     * and beginHashCalculation replaces that value.
     */
    protected int FHashAlgorithm;
    protected TElPDFPublicKeyRevocationInfo FRevocationInfo;
    protected ArrayList FCertIDs;
    /**
     * Whether a PKCS#7 signature is detached (digest in a signed attribute) or embedded (the hash
     * is the signed content); loading sets it from the subfilter.
     */
    protected boolean FDetached;
    /**
     * Status code of the last verification, or 8205 when the signature verified but the signed
     * digest did not match.
     */
    protected int FLastValidationResult;
    /**
     * State of a pending remote signing operation, set by the signing routines in asynchronous
     * mode and read by initiateAsyncSign.
     */
    protected TElDCAsyncState FAsyncState;
    protected TElCustomTSPClient FTSPClient;
    /**
     * Owned timestamp infos collected during PKCS#7 verification; clearTimestamps frees them.
     */
    protected ArrayList FTimestamps;
    protected boolean FIgnoreTimestampFailure;

    /**
     * Makes sure one recipient group holds a decrypted seed. It first accepts any group whose
     * decryption seed is already non-empty, otherwise tries each group whose recipient certificate
     * is present in FCertStorage and stops at the first whose own decryptSessionKey succeeds.
     * Throws 721210 when no group qualifies, which includes having no groups at all; FKeyDecrypted
     * turns later calls into no-ops until reset.
     */
    protected final void decryptSessionKey() {
        TElPDFPublicKeyRecipientGroup Grp = null;
        int I = 0;

        if (!FKeyDecrypted) {
            Grp = null;
            {
                I = 0;
                int stop = getRecipientGroupCount() - 1;
                if (I <= stop) {
                    I = I - 1;
                    while (true) {
                        I = I + 1;
                        byte[] recipSeed = getRecipientGroup(I).getDecryptionSeed();
                        if ((recipSeed != null ? recipSeed.length : 0) > 0) {
                            Grp = getRecipientGroup(I);
                            break;
                        }
                        if (I == stop) {
                            break;
                        }
                    }
                }
            }
            // Reached only when no group already carried a seed, so a previously decrypted group
            // is never decrypted twice.
            if (Grp == null) {
                {
                    I = 0;
                    int stop = getRecipientGroupCount() - 1;
                    if (I <= stop) {
                        I = I - 1;
                        while (true) {
                            I = I + 1;
                            // Only groups reporting a matching certificate attempt decryption; a
                            // group whose decryption fails is passed over and the next one is
                            // tried.
                            if (getRecipientGroup(I).recipientCertificatePresent(FCertStorage)) {
                                if (getRecipientGroup(I).decryptSessionKey(FCertStorage)) {
                                    Grp = getRecipientGroup(I);
                                    break;
                                }
                            }
                            if (I == stop) {
                                break;
                            }
                        }
                    }
                }
            }
            // Any exception is thrown before FKeyDecrypted is set, so the next call searches
            // again.
            if (Grp == null)
                throw new EElPDFPublicKeySecurityHandlerError(721210, "No decryption key found");
            FKeyDecrypted = true;
        }
    }

    /**
     * Derives FStreamKey once. The seed is the first non-empty recipient decryption seed when
     * reading, or FSeed when generating; the digest covers seed, then FRecipientBlob, then four
     * trailer bytes when metadata is not encrypted, and its leading bytes, up to FLength/8, become
     * the key.
     */
    protected final void produceStreamKey() {
        byte[] Seed = new byte[0];
        byte[] Digest = new byte[0];
        int I = 0;
        TElHashFunction Hash = null;

        // Decryption is forced only when reading; while generating, the seed is made locally, so
        // no recipient private key is needed.
        if (!FKeyDecrypted && !FGenerating) {
            decryptSessionKey();
        }
        // If no group has a seed, Seed stays empty and the digest covers only the blob and the
        // optional trailer.
        Seed = SBUtils.emptyArray();

        if (!FKeyCalculated) {
            byte[][] S0ref = new byte[1][];
            byte[][] tempRef_S0 = S0ref;
            tempRef_S0[0] = FStreamKey;
            // The previous key is dropped before recomputing, so no stale bytes survive a failed
            // derivation.
            SBUtils.setLength(tempRef_S0, 0);
            FStreamKey = tempRef_S0[0];

            if (!FGenerating) {
                {
                    I = 0;
                    int stop = getRecipientGroupCount() - 1;
                    if (I <= stop) {
                        I = I - 1;
                        while (true) {
                            I = I + 1;
                            byte[] recipSeed = getRecipientGroup(I).getDecryptionSeed();
                            if ((recipSeed != null ? recipSeed.length : 0) > 0) {
                                Seed = getRecipientGroup(I).getDecryptionSeed();
                                break;
                            }
                            if (I == stop) {
                                break;
                            }
                        }
                    }
                }
            } else {
                Seed = FSeed;
            }

            byte[][] Sref = new byte[1][];
            byte[][] tempRef_S = Sref;
            tempRef_S[0] = FStreamKey;
            // Sizes the key in bytes from the bit length, e.g. 128 >>> 3 = 16, and zero-fills it
            // so any part the digest can't cover stays zero.
            SBUtils.setLength(tempRef_S, FLength >>> 3);
            FStreamKey = tempRef_S[0];
            SBUtils.fillChar(FStreamKey, (FStreamKey != null ? FStreamKey.length : 0), (byte) 0, 0);

            // A 256-bit key uses 28932, the code the signature loader assigns to the SHA-256 OIDs;
            // every other length uses 28929, the code it assigns to the SHA-1 OIDs.
            if (FLength != 256) {
                Hash = new TElHashFunction(28929, null);
            } else {
                Hash = new TElHashFunction(28932, null);
            }
            try {
                // The order seed, blob, trailer is fixed; reading and writing must hash the same
                // bytes in the same order to reach the same key.
                Hash.update(Seed);
                Hash.update(FRecipientBlob);
                // Only the first four bytes of the converted trailer are hashed, so keys for plain
                // and encrypted metadata differ even with the same seed and blob.
                if (!FEncryptMetadata) {
                    Hash.update(SBPDFUtils.uIntToByteArray(streamKeyTrailer, true), 0, 4);
                }
                Digest = Hash.finish();
            } finally {
                // The hash object is freed even when an update throws.
                Object[] tempRef_Hash = new Object[1];
                tempRef_Hash[0] = Hash;
                SBUtils.freeAndNil(tempRef_Hash);
                Hash = (TElHashFunction) tempRef_Hash[0];
            }

            // Copies min(key length, digest length) bytes: a 128-bit key keeps 16 of the 20 SHA-1
            // digest bytes, a 256-bit key all 32 SHA-256 bytes, and a 40-bit key the first 5.
            SBUtils.sbMove(Digest, 0, FStreamKey, 0, (int) SBUtils.min((FStreamKey != null ? FStreamKey.length : 0), (Digest != null ? Digest.length : 0)));
            byte[][] Rref = new byte[1][];
            byte[][] tempRef_R = Rref;
            tempRef_R[0] = Digest;
            SBUtils.releaseArray(tempRef_R);
            Digest = tempRef_R[0];
            // Set only after a full derivation; an exception earlier leaves it false, so the next
            // call tries again.
            FKeyCalculated = true;
        }
    }

    /**
     * Returns the content of the OCTET STRING wrapping a raw PKCS#1 signature in
     * Buffer[StartIndex, StartIndex+Size), or an empty array when the first parsed element is not
     * a primitive tag 4. The range is copied first so the parser sees exactly Size bytes; when the
     * range is the whole buffer, a clone is used instead.
     */
    protected final byte[] extractPKCS1PlainSignature(byte[] Buffer, int StartIndex, int Size) {
        byte[] result = new byte[0];
        byte[] Buf = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1SimpleTag SimpleTag = null;

        {
            byte[][] Rref = new byte[1][];
            byte[][] tempRef_R = Rref;
            tempRef_R[0] = result;
            SBUtils.setLength(tempRef_R, 0);
            result = tempRef_R[0];
        }

        Tag = TElASN1ConstrainedTag.createInstance();
        try {
            // Any offset or shorter size means a sub-range, so the bytes are copied rather than
            // cloned whole.
            if ((StartIndex != 0) || ((Buffer != null ? Buffer.length : 0) != Size)) {
                byte[][] tempRef_Buf = new byte[1][];
                tempRef_Buf[0] = Buf;
                SBUtils.setLength(tempRef_Buf, Size);
                Buf = tempRef_Buf[0];
                SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Size);
            } else {
                Buf = SBUtils.cloneArray(Buffer);
            }

            // A positive return means an element was parsed; its first field must be primitive and
            // carry tag 4, the OCTET STRING that signHashPKCS1 writes.
            if (Tag.loadFromBufferSingle(Buf) > 0) {
                if (Tag.getCount() >= 1) {
                    if (!Tag.getField(0).getIsConstrained() && ((Tag.getField(0).getTagId() & 0xFF) == 4)) {
                        SimpleTag = (TElASN1SimpleTag) Tag.getField(0);

                        {
                            byte[][] Rref = new byte[1][];
                            byte[][] tempRef_R = Rref;
                            tempRef_R[0] = result;
                            byte[] contentTemp = SimpleTag.getContent();
                            SBUtils.setLength(tempRef_R, (contentTemp != null ? contentTemp.length : 0));
                            result = tempRef_R[0];
                        }

                        result = SimpleTag.getContent();
                    }
                }
            } else {
                // When the load reports no size but more than one field was still parsed, the same
                // OCTET STRING rule applies to the first field; otherwise the empty result is
                // returned and the finally block still frees Tag.
                if (Tag.getCount() > 1) {
                    if (Tag.getField(0).getIsConstrained() || ((Tag.getField(0).getTagId() & 0xFF) != 4)) {
                        return result;
                    }

                    SimpleTag = (TElASN1SimpleTag) Tag.getField(0);

                    {
                        byte[][] Rref = new byte[1][];
                        byte[][] tempRef_R = Rref;
                        tempRef_R[0] = result;
                        byte[] contentTemp = SimpleTag.getContent();
                        SBUtils.setLength(tempRef_R, (contentTemp != null ? contentTemp.length : 0));
                        result = tempRef_R[0];
                    }

                    result = SimpleTag.getContent();
                }
            }
        } finally {
            Object[] tempRef_Tag = new Object[1];
            tempRef_Tag[0] = Tag;
            SBUtils.freeAndNil(tempRef_Tag);
            Tag = (TElASN1ConstrainedTag) tempRef_Tag[0];
        }

        return result;
    }

    /**
     * Recovers the hash algorithm of a loaded PKCS#1 signature by RSA-opening it with the public
     * key of FCertificates[0] and reading the algorithm OID from the DigestInfo. Returns 32767
     * when the signature can't be unwrapped, no certificate is loaded, or the bytes don't fit the
     * expected layout; loadCustomSignatureProps and beginHashCalculation call it.
     */
    protected final int extractPKCS1HashAlgorithm() {
        byte[] SigValue = new byte[0];
        byte[] Data = new byte[0];

        int result = 0;

        TElRSAKeyMaterial KeyMaterial = null;
        result = 32767;

        byte[][] Dref = new byte[1][];
        byte[][] tempRef_D = Dref;
        tempRef_D[0] = Data;
        SBUtils.setLength(tempRef_D, 0);
        Data = tempRef_D[0];

        try {
            // Tries the whole Contents first; when that yields nothing, the parse is repeated with
            // the last byte left out.
            SigValue = extractPKCS1PlainSignature(FSignature, 0, (FSignature != null ? FSignature.length : 0));
            if ((SigValue != null ? SigValue.length : 0) == 0) {
                SigValue = extractPKCS1PlainSignature(FSignature, 0, ((FSignature != null ? FSignature.length : 0) - 1));
            }
            if ((SigValue != null ? SigValue.length : 0) != 0) {
                // Without a loaded certificate no public key is available and the result stays
                // 32767 rather than throwing.
                if (FCertificates.getCount() > 0) {
                    KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
                    try {
                        KeyMaterial.assign(FCertificates.getCertificate(0).getKeyMaterial());
                        // Data is the block recovered with the public modulus and exponent,
                        // expected to be a DER DigestInfo.
                        Data = SBRSA.extractSignedData(KeyMaterial.getPublicModulus(), KeyMaterial.getPublicExponent(), SigValue);

                        // DigestInfo: SEQUENCE { SEQUENCE { OID, ... }, OCTET STRING }
                        if (!((Data != null ? Data.length : 0) <= 5)) {
                            // Checks the short-form layout byte by byte: a SHA-256 DigestInfo is
                            // 51 bytes, so Data[1] must be 49, Data[3] must be 13, the 9-byte OID
                            // plus 4 for the OID header and two bytes of NULL parameters, and the
                            // OID sits at offsets 6 to 14. Blocks of 5 bytes or fewer, long-form
                            // lengths or an identifier without those two parameter bytes fail a
                            // test and leave 32767.
                            if ((Data[0] & 0xFF) == 0x30) {
                                if ((Data[1] & 0xFF) == ((Data != null ? Data.length : 0) - 2)) {
                                    if ((Data[2] & 0xFF) == 0x30) {
                                        if ((Data[4] & 0xFF) == 0x06) {
                                            if ((Data[3] & 0xFF) == ((Data[5] & 0xFF) + 4)) {
                                                if ((Data != null ? Data.length : 0) >= (6 + (Data[5] & 0xFF))) {
                                                    result = SBConstants.getHashAlgorithmByOID(SBUtils.cloneArray(Data, 6, (Data[5] & 0xFF)));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        Object[] tempRef_KeyMaterial = new Object[1];
                        tempRef_KeyMaterial[0] = KeyMaterial;
                        SBUtils.freeAndNil(tempRef_KeyMaterial);
                        KeyMaterial = (TElRSAKeyMaterial) tempRef_KeyMaterial[0];
                    }
                }
            }

        } finally {
            // Both buffers are released even when unwrapping throws.
            byte[][] tempRef_SigValue = new byte[1][];
            tempRef_SigValue[0] = SigValue;
            SBUtils.releaseArray(tempRef_SigValue);
            SigValue = tempRef_SigValue[0];
            byte[][] tempRef_Data0 = new byte[1][];
            tempRef_Data0[0] = Data;
            SBUtils.releaseArray(tempRef_Data0);
            Data = tempRef_Data0[0];
        }

        return result;
    }

    /**
     * Verifies a PKCS#1 signature against the already computed hash Hash[StartIndex,
     * StartIndex+Count) with the public key of FCertificates[0]. The signature octets come from
     * extractPKCS1PlainSignature with the same one-byte-shorter retry; if neither attempt yields
     * bytes the result is false without an error. Throws 721202 when no certificate is loaded and
     * 721158 for a hash code outside the seven handled by the switch.
     */
    protected final boolean validateHashPKCS1(byte[] Hash, int StartIndex, int Count) {
        byte[] SigValue = new byte[0];
        boolean result = false;
        TElRSAPublicKeyCrypto Crypto = null;
        TElRSAKeyMaterial KeyMaterial = null;
        int Alg = 0;

        result = false;
        SigValue = extractPKCS1PlainSignature(FSignature, 0, (FSignature != null ? FSignature.length : 0));
        try {
            if ((SigValue != null ? SigValue.length : 0) == 0) {
                SigValue = extractPKCS1PlainSignature(FSignature, 0, ((FSignature != null ? FSignature.length : 0) - 1));
            }
            if ((SigValue != null ? SigValue.length : 0) != 0) {
                if (FCertificates.getCount() <= 0) {
                    throw new EElPDFPublicKeySecurityHandlerError(721202, "Signer certificate not found");
                }

                // A separate key object gets the certificate's key so freeing it afterwards leaves
                // the certificate untouched.
                KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);

                try {

                    KeyMaterial.assign(FCertificates.getCertificate(0).getKeyMaterial());
                    // hash algorithm to RSA signature algorithm
                    switch (FHashAlgorithm) {
                        case 28929:
                            Alg = 3;
                            break;
                        case 28930:
                            Alg = 2;
                            break;
                        case 28931:
                            Alg = 1;
                            break;
                        case 28932:
                            Alg = 8;
                            break;
                        case 28933:
                            Alg = 9;
                            break;
                        case 28934:
                            Alg = 10;
                            break;
                        case 28937:
                            Alg = 13;
                            break;
                        default:
                            throw new EElPDFPublicKeySecurityHandlerError(721158, "Hash algorithm not supported");
                    }

                    // The crypto object takes the RSA algorithm chosen by the switch, and the key
                    // material must be attached before verifying.
                    Crypto = new TElRSAPublicKeyCrypto(Alg, FCryptoProviderManager, null);
                    try {
                        Crypto.setKeyMaterial(KeyMaterial);
                        // Input is flagged as a hash of FHashAlgorithm with the algorithm prefix
                        // enabled, so Hash must hold just the digest bytes; only a verification
                        // status whose ordinal is 0 counts as valid.
                        Crypto.setInputIsHash(true);
                        Crypto.setHashAlgorithm(FHashAlgorithm);
                        Crypto.setUseAlgorithmPrefix(true);
                        if (Crypto.verifyDetached(Hash, StartIndex, Count, SigValue, 0, (SigValue != null ? SigValue.length : 0)).fpcOrdinal() == 0)
                            result = true;
                        else
                            result = false;
                    } finally {
                        Object[] tempRef_Crypto = new Object[1];
                        tempRef_Crypto[0] = Crypto;
                        SBUtils.freeAndNil(tempRef_Crypto);
                        Crypto = (TElRSAPublicKeyCrypto) tempRef_Crypto[0];
                    }
                } finally {
                    Object[] tempRef_KeyMaterial0 = new Object[1];
                    tempRef_KeyMaterial0[0] = KeyMaterial;
                    SBUtils.freeAndNil(tempRef_KeyMaterial0);
                    KeyMaterial = (TElRSAKeyMaterial) tempRef_KeyMaterial0[0];
                }
            }
        } finally {
            byte[][] tempRef_SigValue = new byte[1][];
            tempRef_SigValue[0] = SigValue;
            SBUtils.releaseArray(tempRef_SigValue);
            SigValue = tempRef_SigValue[0];
        }
        return result;
    }

    /**
     * Checks a PKCS#7 signature in FSignature against Hash[StartIndex, StartIndex+Count). Embedded
     * mode (Detached false) requires the signed content itself to equal the hash; detached mode
     * hands the hash to the verifier as the digest and also requires the signed messageDigest
     * attribute to match. Either way it collects timestamps, revocation data and signer IDs
     * through the frame, records the verifier status in FLastValidationResult, and reports a
     * mismatch as false rather than throwing.
     */
    protected final boolean validateHashPKCS7Detached(byte[] Hash, int StartIndex, int Count, boolean Detached) {
        HashValidationFrame frame = new HashValidationFrame();
        frame.hiddenVerifier = null;
        frame.owner = this;

        byte[] Digest = new byte[0];
        byte[] TmpBuf = new byte[0];
        byte[] OrigHash = new byte[0];
        byte[] SigBuffer = new byte[0];
        boolean result = false;
        TElASN1ConstrainedTag Tag = null;
        TElClientTSPInfo Info = null;
        int SigSize = 0;
        int R = 0;
        int I = 0;
        boolean DigestFound = false;
        TSBInteger DataSize = new TSBInteger();

        result = false;
        // Revocation info is cleared first so only data from this signature remains; timestamps,
        // by contrast, are appended and rely on initializeVerifying having cleared them.
        frame.owner.FRevocationInfo.clear();
        frame.owner.FDetached = Detached;
        try {
            Tag = TElASN1ConstrainedTag.createInstance();
            try {
                // The signature is cut to its measured DER length so trailing bytes in Contents
                // don't reach the verifier; -1 means nothing could be parsed and throws 721199.
                SigSize = Tag.loadFromBufferSingle(frame.owner.FSignature);
                if (SigSize == -1)
                    throw new EElPDFPublicKeySecurityHandlerError(721199, "Invalid PKCS#7 data");
                {
                    byte[][] tempRef_SigBuffer = new byte[1][];
                    tempRef_SigBuffer[0] = SigBuffer;
                    SBUtils.setLength(tempRef_SigBuffer, SigSize);
                    SigBuffer = tempRef_SigBuffer[0];
                }
                SBUtils.sbMove(frame.owner.FSignature, 0, SigBuffer, 0, SigSize);
            } finally {
                Object[] tempRef_Tag = new Object[1];
                tempRef_Tag[0] = Tag;
                SBUtils.freeAndNil(tempRef_Tag);
                Tag = (TElASN1ConstrainedTag) tempRef_Tag[0];
            }
            // The verifier lives in the frame so the static helpers called below can read its
            // attributes, timestamps and signer IDs.
            frame.verifier = new TElMessageVerifier(null);

            // Bit 0x20 is added to the existing options rather than replacing them.
            frame.verifier.setVerificationOptions((short) (frame.verifier.getVerificationOptions() | 0x20));
            try {
                frame.verifier.setCryptoProviderManager(frame.owner.FCryptoProviderManager);
                if (!Detached) {
                    frame.verifier.setInputIsDigest(false);
                    // The first verify call with an empty output and DataSize 0 only reports the
                    // content size; after sizing OrigHash, the second call verifies and writes the
                    // content.
                    TSBInteger.assign(0).fpcDeepCopy(DataSize);
                    frame.verifier.verify(SigBuffer, OrigHash, DataSize);
                    {
                        byte[][] tempRef_OrigHash = new byte[1][];
                        tempRef_OrigHash[0] = OrigHash;
                        SBUtils.setLength(tempRef_OrigHash, TSBInteger.assign(DataSize));
                        OrigHash = tempRef_OrigHash[0];
                    }
                    // Only the status of the second call is kept and decides the outcome.
                    R = frame.verifier.verify(SigBuffer, OrigHash, DataSize);
                    frame.owner.FLastValidationResult = R;
                    if (R == 0) {
                        // Valid only when the content length equals Count and every byte matches;
                        // a 32-byte hash against 32 content bytes that differ in one byte gives
                        // false, as does 20 bytes against 32.
                        if ((!TSBInteger.equal(DataSize, Count)) || (!SBUtils.compareMem(Hash, StartIndex, OrigHash, 0, TSBInteger.assign(DataSize))))
                            result = false;
                        else
                            result = true;
                    }
                } else {
                    // In detached mode the verifier receives a copy of exactly Count hash bytes as
                    // the digest.
                    frame.verifier.setInputIsDigest(true);
                    TmpBuf = SBUtils.cloneArray(Hash, StartIndex, Count);
                    R = frame.verifier.verifyDetached(TmpBuf, SigBuffer);
                    frame.owner.FLastValidationResult = R;
                    if (R == 0) {
                        DigestFound = false;
                        {
                            I = 0;
                            // Searches every signed attribute for messageDigest; with no
                            // attributes at all the loop is skipped.
                            int stop = frame.verifier.getAttributes().getCount() - 1;
                            if (I <= stop) {
                                I = I - 1;
                                while (true) {
                                    I = I + 1;
                                    if (SBUtils.compareContent(frame.verifier.getAttributes().getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST))) {
                                        DigestFound = true;
                                        // An attribute with no values yields an empty digest,
                                        // which then fails the length test below.
                                        if (frame.verifier.getAttributes().getValue(I).getCount() <= 0) {
                                            Digest = SBUtils.emptyArray();
                                        } else {
                                            Digest = frame.verifier.getAttributes().getValue(I).getItem(0);
                                        }

                                        // the attribute value is a DER OCTET STRING
                                        if ((Digest != null ? Digest.length : 0) >= 2) {
                                            // Only short-form lengths are recognised: a 32-byte
                                            // digest arrives as 34 bytes, 0x04 then 0x20 then the
                                            // digest, and the two header bytes are stripped before
                                            // comparing. A value whose header doesn't fit is
                                            // skipped and the search continues.
                                            if ((Digest[0] & 0xFF) == 0x04) {
                                                if ((Digest[1] & 0xFF) == ((Digest != null ? Digest.length : 0) - 2)) {
                                                    Digest = SBUtils.cloneArray(Digest, 2, ((Digest != null ? Digest.length : 0) - 2));
                                                    if ((Digest != null ? Digest.length : 0) == Count)
                                                        if (SBUtils.compareMem(Digest, 0, Hash, StartIndex, Count))
                                                            result = true;
                                                        else
                                                            result = false;
                                                    else
                                                        result = false;
                                                    // Stops at the first matching messageDigest value; a
                                                    // mismatching one leaves result false and later
                                                    // attributes are still examined.
                                                    if (result)
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    if (I == stop) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Without any messageDigest attribute the check passes only if no signed
                        // attributes exist at all; a status-0 signature that still fails the
                        // digest check is recorded as 8205.
                        if (!DigestFound)
                            result = frame.verifier.getAttributes().getCount() == 0;
                        if (!result)
                            frame.owner.FLastValidationResult = 8205;
                    }
                }
                {
                    // Runs whatever the verification result, so timestamps are collected even from
                    // a signature that failed.
                    I = 0;
                    int stop = frame.verifier.getTimestampCount() - 1;
                    if (I <= stop) {
                        I = I - 1;
                        while (true) {
                            I = I + 1;
                            Info = new TElClientTSPInfo();
                            // Each timestamp's CMS is parsed into a new info object owned by
                            // FTimestamps and freed later by clearTimestamps.
                            Info.parseCMS(frame.verifier.getTimestamps(I).getCMS());
                            frame.owner.FTimestamps.add(Info);
                            if (I == stop) {
                                break;
                            }
                        }
                    }
                }
                // Both helpers read the verifier through the frame, so they must run before the
                // finally block frees it.
                extractRevocationInfo(frame);
                extractSigningCertsInfo(frame);
            } finally {
                Object[] tempRef_Verifier = new Object[1];
                tempRef_Verifier[0] = frame.verifier;
                SBUtils.freeAndNil(tempRef_Verifier);
                frame.verifier = (TElMessageVerifier) tempRef_Verifier[0];
            }
        } finally {
            byte[][] tempRef_OrigHash0 = new byte[1][];
            tempRef_OrigHash0[0] = OrigHash;
            SBUtils.releaseArray(tempRef_OrigHash0);
            OrigHash = tempRef_OrigHash0[0];
            byte[][] tempRef_SigBuffer0 = new byte[1][];
            tempRef_SigBuffer0[0] = SigBuffer;
            SBUtils.releaseArray(tempRef_SigBuffer0);
            SigBuffer = tempRef_SigBuffer0[0];
            byte[][] tempRef_Digest = new byte[1][];
            tempRef_Digest[0] = Digest;
            SBUtils.releaseArray(tempRef_Digest);
            Digest = tempRef_Digest[0];
            byte[][] tempRef_TmpBuf = new byte[1][];
            tempRef_TmpBuf[0] = TmpBuf;
            SBUtils.releaseArray(tempRef_TmpBuf);
            TmpBuf = tempRef_TmpBuf[0];
        }

        return result;
    }

    /**
     * Decodes the first signed attribute of the revocation-info-archival type that has at least
     * one value, passing its first value to decodeRevocationInfo and returning; later matches are
     * ignored and nothing happens when none exists.
     */
    public final static void extractRevocationInfo(HashValidationFrame frame) {
        byte[] Cnt = new byte[0];

        int I = 0;

        Cnt = SBUtils.emptyArray();
        {
            I = 0;
            int stop = frame.verifier.getAttributes().getCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    if (SBUtils.compareContent(frame.verifier.getAttributes().getAttribute(I), TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL))
                            && (frame.verifier.getAttributes().getValue(I).getCount() > 0)) {
                        Cnt = frame.verifier.getAttributes().getValue(I).getItem(0);
                        frame.owner.decodeRevocationInfo(Cnt);
                        return;
                    }
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces FCertIDs with copies of the verifier's signer IDs, which getSignerCertificate later
     * uses to pick the signer's certificate. A copy whose assign throws is freed and skipped
     * unless the default handler asks for the exception to propagate.
     */
    public final static void extractSigningCertsInfo(HashValidationFrame frame) {
        TElPKCS7Issuer CertID = null;
        int I = 0;

        // Earlier IDs are freed first, so IDs never accumulate across verifications.
        frame.owner.clearCertIDs();
        {
            I = 0;
            int stop = frame.verifier.getCertIDCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    CertID = new TElPKCS7Issuer();
                    try {
                        CertID.assign(frame.verifier.getCertID(I));
                        frame.owner.FCertIDs.add(CertID);
                    } catch (Exception e) {
                        if (SBUtils.defaultExceptionHandler(e)) {
                            throw e;
                        }
                        Object[] tempRef_CertID = new Object[1];
                        tempRef_CertID[0] = CertID;
                        SBUtils.freeAndNil(tempRef_CertID);
                        CertID = (TElPKCS7Issuer) tempRef_CertID[0];
                    }
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Produces a raw PKCS#1 signature over the given hash, DER-wrapped as an OCTET STRING, using
     * the first certificate in FCertStorage that has a private key; throws 721201 if the storage
     * is missing, empty or has no such certificate. In asynchronous mode nothing is signed
     * locally: a PKCS#1 sign request holding a copy of the hash is stored in FAsyncState and a
     * 261-byte placeholder is returned, which completeAsyncSign later replaces with the encoded
     * remote result.
     */
    protected final byte[] signHashPKCS1(byte[] Hash, int StartIndex, int Count, boolean AsyncMode, TElDCParameters DCPars, byte[] DCAdditionalData) {
        TSBString TransactionID = new TSBString();
        byte[] result = new byte[0];
        byte[] SigBuf = new byte[0];
        TElX509Certificate Cert = null;
        TElASN1SimpleTag Tag = null;
        TElRSAPublicKeyCrypto Crypto = null;
        TElRSAKeyMaterial KeyMaterial = null;
        int SigSize = 0;
        int Index = 0;
        int Alg = 0;
        int I1 = 0;

        if (!AsyncMode) {
            if ((FCertStorage == null) || (FCertStorage.getCount() == 0))
                throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");
            Index = -1;
            {
                I1 = 0;
                int stop = FCertStorage.getCount() - 1;
                if (I1 <= stop) {
                    I1 = I1 - 1;
                    while (true) {
                        I1 = I1 + 1;
                        // The first certificate with a private key wins, so its position in the
                        // storage decides which key signs.
                        if (FCertStorage.getCertificate(I1).getPrivateKeyExists()) {
                            Index = I1;
                            break;
                        }
                        if (I1 == stop) {
                            break;
                        }
                    }
                }
            }
            if (Index == -1)
                throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");
            try {

                Cert = FCertStorage.getCertificate(Index);
                KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
                try {

                    // The key is copied into its own key object, which the finally block frees
                    // without touching the certificate.
                    KeyMaterial.assign(Cert.getKeyMaterial());
                    // hash algorithm to RSA signature algorithm
                    switch (FHashAlgorithm) {
                        case 28929:
                            Alg = 3;
                            break;
                        case 28930:
                            Alg = 2;
                            break;
                        case 28931:
                            Alg = 1;
                            break;
                        case 28932:
                            Alg = 8;
                            break;
                        case 28933:
                            Alg = 9;
                            break;
                        case 28934:
                            Alg = 10;
                            break;
                        case 28937:
                            Alg = 13;
                            break;
                        default:
                            throw new EElPDFPublicKeySecurityHandlerError(721158, "Hash algorithm not supported");
                    }

                    Crypto = new TElRSAPublicKeyCrypto(Alg, FCryptoProviderManager, null);
                    try {
                        Crypto.setKeyMaterial(KeyMaterial);
                        Crypto.setInputIsHash(true);
                        Crypto.setHashAlgorithm(FHashAlgorithm);
                        Crypto.setUseAlgorithmPrefix(true);
                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);

                        // Two-pass sizing: the first call with a zero size reports the needed
                        // length, the array is sized, the second call signs, and the array is
                        // trimmed to the size actually written.
                        SigSize = 0;
                        SigSize = Crypto.signDetached(Hash, StartIndex, Count, SigBuf, 0, SigSize);

                        {
                            byte[][] tempRef_SigBuf = new byte[1][];
                            tempRef_SigBuf[0] = SigBuf;
                            SBUtils.setLength(tempRef_SigBuf, SigSize);
                            SigBuf = tempRef_SigBuf[0];
                        }
                        SigSize = Crypto.signDetached(Hash, StartIndex, Count, SigBuf, 0, SigSize);

                        {
                            byte[][] tempRef_SigBuf0 = new byte[1][];
                            tempRef_SigBuf0[0] = SigBuf;
                            SBUtils.setLength(tempRef_SigBuf0, SigSize);
                            SigBuf = tempRef_SigBuf0[0];
                        }
                    } finally {
                        Object[] tempRef_Crypto = new Object[1];
                        tempRef_Crypto[0] = Crypto;
                        SBUtils.freeAndNil(tempRef_Crypto);
                        Crypto = (TElRSAPublicKeyCrypto) tempRef_Crypto[0];
                    }
                } finally {
                    Object[] tempRef_KeyMaterial0 = new Object[1];
                    tempRef_KeyMaterial0[0] = KeyMaterial;
                    SBUtils.freeAndNil(tempRef_KeyMaterial0);
                    KeyMaterial = (TElRSAKeyMaterial) tempRef_KeyMaterial0[0];
                }
                // The signature is wrapped as an OCTET STRING, tag 4, again with a size query
                // followed by a real save; extractPKCS1PlainSignature and validateHashPKCS1 expect
                // exactly this wrapping when loading.
                Tag = TElASN1SimpleTag.createInstance();
                try {
                    Tag.setTagId((byte) 0x04);
                    Tag.setContent(SigBuf);

                    SigSize = 0;
                    {
                        byte[][] tempRef_result = new byte[1][];
                        tempRef_result[0] = result;
                        int[] tempRef_SigSize = new int[1];
                        tempRef_SigSize[0] = SigSize;
                        Tag.saveToBuffer(tempRef_result, tempRef_SigSize);
                        result = tempRef_result[0];
                        SigSize = tempRef_SigSize[0];
                    }

                    {
                        byte[][] tempRef_result0 = new byte[1][];
                        tempRef_result0[0] = result;
                        SBUtils.setLength(tempRef_result0, SigSize);
                        result = tempRef_result0[0];
                    }
                    {
                        byte[][] tempRef_result1 = new byte[1][];
                        tempRef_result1[0] = result;
                        int[] tempRef_SigSize0 = new int[1];
                        tempRef_SigSize0[0] = SigSize;
                        Tag.saveToBuffer(tempRef_result1, tempRef_SigSize0);
                        result = tempRef_result1[0];
                        SigSize = tempRef_SigSize0[0];
                    }

                    {
                        byte[][] tempRef_result2 = new byte[1][];
                        tempRef_result2[0] = result;
                        SBUtils.setLength(tempRef_result2, SigSize);
                        result = tempRef_result2[0];
                    }

                } finally {
                    Object[] tempRef_Tag = new Object[1];
                    tempRef_Tag[0] = Tag;
                    SBUtils.freeAndNil(tempRef_Tag);
                    Tag = (TElASN1SimpleTag) tempRef_Tag[0];
                }
            } finally {
                byte[][] tempRef_SigBuf1 = new byte[1][];
                tempRef_SigBuf1[0] = SigBuf;
                SBUtils.releaseArray(tempRef_SigBuf1);
                SigBuf = tempRef_SigBuf1[0];
            }
        } else {
            // The request carries a copy of the hash range, the hash code, the caller's parameters
            // and additional data; the transaction ID it fills in is not used further.
            FAsyncState = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", SBUtils.cloneArray(Hash, StartIndex, Count), FHashAlgorithm, false, DCAdditionalData, DCPars, TransactionID);

            // placeholder of the expected signature size
            {
                // 261 bytes is what a 257-byte content needs as a DER OCTET STRING, one tag byte
                // plus three length bytes, the same content size getEstimatedSignatureSize assumes
                // in asynchronous mode.
                byte[][] tempRef_result3 = new byte[1][];
                tempRef_result3[0] = result;
                SBUtils.setLength(tempRef_result3, 261);
                result = tempRef_result3[0];
            }
            SBUtils.fillChar(result, 0, (byte) ((result != null ? result.length : 0) & 0xFF), 0);

        }
        return result;
    }

    /**
     * Builds a PKCS#7 signed message with a message signer, over either the raw data collected in
     * FHashInput (FCalcHash false) or the precomputed hash (FCalcHash true). With a hash in
     * embedded mode the hash itself becomes the signed content under a content-type attribute; in
     * detached mode it goes into a messageDigest attribute next to content type. Revocation info
     * is appended as one more signed attribute; synchronous mode needs a private-key certificate,
     * asynchronous mode passes FAsyncState through the signer, and any non-zero status throws with
     * the signer's error text.
     */
    protected final byte[] signHashPKCS7(byte[] Hash, int StartIndex, int Count, boolean AsyncMode, TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters DCPars, byte[] DCAdditionalData) {
        SignHashPKCS7Frame frame = new SignHashPKCS7Frame();
        frame.hiddenSigner = null;
        frame.owner = this;

        TSBObject Ref = new TSBObject();
        TSBInteger OutSize = new TSBInteger();
        byte[] result = new byte[0];
        byte[] HashValue = new byte[0];
        byte[] TmpBuf = new byte[0];
        int Index = 0;
        int I = 0;
        int R = 0;

        Index = -1;
        // The private-key check is only made in synchronous mode; asynchronous signing happens
        // remotely, so a certificate with a local key isn't required here.
        if (!AsyncMode) {
            if ((frame.owner.FCertStorage == null) || (frame.owner.FCertStorage.getCount() == 0))
                throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");
            {
                I = 0;
                int stop = frame.owner.FCertStorage.getCount() - 1;
                if (I <= stop) {
                    I = I - 1;
                    while (true) {
                        I = I + 1;
                        if (frame.owner.FCertStorage.getCertificate(I).getPrivateKeyExists()) {
                            Index = I;
                            break;
                        }
                        if (I == stop) {
                            break;
                        }
                    }
                }
            }

            if (Index == -1)
                throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");
        }
        // The hash code is checked against the same seven codes the PKCS#1 path accepts before any
        // signer is created, so an unsupported code throws 721158 in both modes.
        switch (frame.owner.FHashAlgorithm) {
            case 28929:
            case 28930:
            case 28931:
            case 28932:
            case 28933:
            case 28934:
            case 28937:
                break;
            default:
                throw new EElPDFPublicKeySecurityHandlerError(721158, "Hash algorithm not supported");
        }

        // The signer sits in the frame so addRevocationInfoAttributes can add to its signed
        // attributes.
        frame.signer = new TElMessageSigner(null);
        try {
            frame.signer.setCryptoProviderManager(frame.owner.FCryptoProviderManager);
            // Definite-length encoding and embedded certificates are always used; the signer reads
            // certificates straight from FCertStorage.
            frame.signer.setUseUndefSize(false);
            frame.signer.setCertStorage(frame.owner.FCertStorage);
            frame.signer.setIncludeCertificates(true);
            frame.signer.setHashAlgorithm(frame.owner.FHashAlgorithm);
            frame.signer.setSigningOptions((short) 0);
            // 131072 bytes of extra space are reserved, except in asynchronous mode with a method
            // of ordinal 1, which reserves none.
            if ((!AsyncMode) || (AsyncSignMethod.fpcOrdinal() != 1))
                frame.signer.setExtraSpace(defaultSignerExtraSpace);
            else
                frame.signer.setExtraSpace(0);
            // This replaces the option value set above; the embedded-hash branch below then adds
            // bit 1 to whatever was chosen here.
            if (frame.owner.FIgnoreTimestampFailure)
                frame.signer.setSigningOptions((short) 2);
            frame.signer.setTSPClient(frame.owner.FTSPClient);
            TSBInteger.assign(0).fpcDeepCopy(OutSize);
            // Raw-data path: the bytes collected by hashBlock are signed and the Hash arguments
            // are not used; the synchronous call follows getDetached(), while the asynchronous
            // call always passes true.
            if (!frame.owner.FCalcHash) {
                addRevocationInfoAttributes(frame);
                if (!AsyncMode) {
                    // Each sign or initiateAsyncSign pair follows the size-query pattern: the
                    // first call with an empty buffer fills OutSize, the buffer is sized, and the
                    // second call's status is kept in R.
                    frame.signer.sign(frame.owner.FHashInput, result, OutSize, frame.owner.getDetached());

                    {
                        byte[][] tempRef_result = new byte[1][];
                        tempRef_result[0] = result;
                        SBUtils.setLength(tempRef_result, TSBInteger.assign(OutSize));
                        result = tempRef_result[0];
                    }
                    R = frame.signer.sign(frame.owner.FHashInput, result, OutSize, frame.owner.getDetached());
                } else {
                    // FAsyncState goes in and comes back through Ref on both calls, so the second
                    // call sees the state the first produced.
                    Ref.value = frame.owner.FAsyncState;
                    frame.signer.initiateAsyncSign(frame.owner.FHashInput, 0, (frame.owner.FHashInput != null ? frame.owner.FHashInput.length : 0), result, 0, OutSize, true, DCPars, AsyncSignMethod, DCAdditionalData, Ref);
                    frame.owner.FAsyncState = (TElDCAsyncState) Ref.value;

                    {
                        byte[][] tempRef_result0 = new byte[1][];
                        tempRef_result0[0] = result;
                        SBUtils.setLength(tempRef_result0, TSBInteger.assign(OutSize));
                        result = tempRef_result0[0];
                    }
                    Ref.value = frame.owner.FAsyncState;
                    R = frame.signer.initiateAsyncSign(frame.owner.FHashInput, 0, (frame.owner.FHashInput != null ? frame.owner.FHashInput.length : 0), result, 0, OutSize, true, DCPars, AsyncSignMethod, DCAdditionalData, Ref);
                    frame.owner.FAsyncState = (TElDCAsyncState) Ref.value;
                }
            } else {
                // Embedded hash: only a content-type attribute is added, bit 1 joins the signing
                // options, and the hash bytes become the signed content below.
                if (!frame.owner.getDetached()) {
                    frame.signer.setSigningOptions((short) (frame.signer.getSigningOptions() | 1));
                    frame.signer.getAuthenticatedAttributes().setCount(1);
                    frame.signer.getAuthenticatedAttributes().setAttribute(0, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
                    HashValue = TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA);
                    frame.signer.getAuthenticatedAttributes().getValue(0).add(SBASN1Tree.formatAttributeValue(0x06, HashValue));
                } else {
                    // Detached: attribute 0 is messageDigest holding the Count hash bytes as an
                    // OCTET STRING, attribute 1 is content type; for a 32-byte hash the digest
                    // value is the two header bytes 0x04 0x20 followed by the hash.
                    frame.signer.getAuthenticatedAttributes().setCount(2);
                    frame.signer.getAuthenticatedAttributes().setAttribute(0, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));

                    {
                        byte[][] tempRef_HashValue = new byte[1][];
                        tempRef_HashValue[0] = HashValue;
                        SBUtils.setLength(tempRef_HashValue, Count);
                        HashValue = tempRef_HashValue[0];
                    }
                    SBUtils.sbMove(Hash, StartIndex, HashValue, 0, Count);
                    frame.signer.getAuthenticatedAttributes().getValue(0).add(SBASN1Tree.formatAttributeValue(0x04, HashValue));
                    frame.signer.getAuthenticatedAttributes().setAttribute(1, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
                    HashValue = TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA);
                    frame.signer.getAuthenticatedAttributes().getValue(1).add(SBASN1Tree.formatAttributeValue(0x06, HashValue));
                }
                // Called after the fixed attributes, so the revocation attribute always ends up
                // last.
                addRevocationInfoAttributes(frame);
                if (!AsyncMode) {
                    {
                        byte[][] tempRef_TmpBuf = new byte[1][];
                        tempRef_TmpBuf[0] = TmpBuf;
                        SBUtils.setLength(tempRef_TmpBuf, Count);
                        TmpBuf = tempRef_TmpBuf[0];
                    }
                    // A copy of exactly Count bytes is signed, so bytes outside the range never
                    // enter the message.
                    SBUtils.sbMove(Hash, StartIndex, TmpBuf, 0, Count);
                    frame.signer.sign(TmpBuf, result, OutSize, frame.owner.getDetached());

                    {
                        byte[][] tempRef_result1 = new byte[1][];
                        tempRef_result1[0] = result;
                        SBUtils.setLength(tempRef_result1, TSBInteger.assign(OutSize));
                        result = tempRef_result1[0];
                    }
                    R = frame.signer.sign(TmpBuf, result, OutSize, frame.owner.getDetached());
                } else {
                    Ref.value = frame.owner.FAsyncState;
                    // The asynchronous call takes the hash range directly and honours
                    // getDetached(), unlike the raw-data path above.
                    frame.signer.initiateAsyncSign(Hash, StartIndex, Count, result, 0, OutSize, frame.owner.getDetached(), DCPars, AsyncSignMethod, DCAdditionalData, Ref);
                    frame.owner.FAsyncState = (TElDCAsyncState) Ref.value;

                    {
                        byte[][] tempRef_result3 = new byte[1][];
                        tempRef_result3[0] = result;
                        SBUtils.setLength(tempRef_result3, TSBInteger.assign(OutSize));
                        result = tempRef_result3[0];
                    }
                    Ref.value = frame.owner.FAsyncState;
                    R = frame.signer.initiateAsyncSign(Hash, StartIndex, Count, result, 0, OutSize, frame.owner.getDetached(), DCPars, AsyncSignMethod, DCAdditionalData, Ref);
                    frame.owner.FAsyncState = (TElDCAsyncState) Ref.value;
                }
            }
            // R is only set by the second call of each pair; a failure throws before the result is
            // trimmed to OutSize.
            if (R != 0)
                throw new EElPDFPublicKeySecurityHandlerPKCS7Error("Signing failed (error %d %s)", R, frame.signer.getErrorInfo());

            {
                byte[][] tempRef_result2 = new byte[1][];
                tempRef_result2[0] = result;
                SBUtils.setLength(tempRef_result2, TSBInteger.assign(OutSize));
                result = tempRef_result2[0];
            }

        } finally {
            // The signer and both temporary buffers are released on success and on failure alike.
            Object[] tempRef_Signer = new Object[1];
            tempRef_Signer[0] = frame.signer;
            SBUtils.freeAndNil(tempRef_Signer);
            frame.signer = (TElMessageSigner) tempRef_Signer[0];
            byte[][] tempRef_HashValue0 = new byte[1][];
            tempRef_HashValue0[0] = HashValue;
            SBUtils.releaseArray(tempRef_HashValue0);
            HashValue = tempRef_HashValue0[0];
            byte[][] tempRef_TmpBuf0 = new byte[1][];
            tempRef_TmpBuf0[0] = TmpBuf;
            SBUtils.releaseArray(tempRef_TmpBuf0);
            TmpBuf = tempRef_TmpBuf0[0];
        }
        return result;
    }

    /**
     * Encodes the handler's CRLs, OCSP responses and other entries as SEQUENCE { [0] SEQUENCE of
     * CRLs, [1] SEQUENCE of OCSP responses, [2] SEQUENCE of SEQUENCE { OID, OCTET STRING } } and
     * adds it as one more signed attribute of the revocation-info-archival type. Sections without
     * entries are left out and nothing is added when all three are empty; decodeRevocationInfo
     * reads the same layout back.
     */
    public final static void addRevocationInfoAttributes(SignHashPKCS7Frame frame) {
        byte[] Item = new byte[0];
        TElASN1ConstrainedTag Seq = null;
        TElASN1ConstrainedTag Exp = null;
        TElASN1ConstrainedTag OtherInfo = null;
        TElASN1SimpleTag Cnt = null;
        int ItemSize = 0;
        int K = 0;

        if (((frame.owner.FRevocationInfo.getCRLCount() > 0) || (frame.owner.FRevocationInfo.getOCSPResponseCount() > 0)) || (frame.owner.FRevocationInfo.getOtherInfo().getCount() > 0)) {
            try {
                Seq = TElASN1ConstrainedTag.createInstance();
                try {
                    // The outer SEQUENCE is built in tag order 0xA0, 0xA1, 0xA2; the decoder
                    // matches by tag, so the order only affects the encoded bytes.
                    Seq.setTagId((byte) 0x30);

                    if (frame.owner.FRevocationInfo.getCRLCount() > 0) {
                        Exp = (TElASN1ConstrainedTag) Seq.getField(Seq.addField(true));
                        Exp.setTagId((byte) 0xA0);

                        Exp = (TElASN1ConstrainedTag) Exp.getField(Exp.addField(true));
                        Exp.setTagId((byte) 0x30);
                        {
                            K = 0;
                            int stop = frame.owner.FRevocationInfo.getCRLCount() - 1;
                            if (K <= stop) {
                                K = K - 1;
                                while (true) {
                                    K = K + 1;
                                    ItemSize = 0;

                                    {
                                        int[] tempRef_ItemSize = new int[1];
                                        tempRef_ItemSize[0] = ItemSize;
                                        // The first save with an empty buffer and size 0 only
                                        // reports the encoded length; after sizing, a second save
                                        // returning 0 marks success, and a CRL whose second save
                                        // fails is simply left out.
                                        frame.owner.FRevocationInfo.getCRL(K).saveToBuffer(Item, tempRef_ItemSize);
                                        ItemSize = tempRef_ItemSize[0];
                                    }

                                    {
                                        byte[][] tempRef_Item0 = new byte[1][];
                                        tempRef_Item0[0] = Item;
                                        SBUtils.setLength(tempRef_Item0, ItemSize);
                                        Item = tempRef_Item0[0];
                                    }
                                    {
                                        int[] tempRef_ItemSize0 = new int[1];
                                        tempRef_ItemSize0[0] = ItemSize;
                                        int attempt = frame.owner.FRevocationInfo.getCRL(K).saveToBuffer(Item, tempRef_ItemSize0);
                                        ItemSize = tempRef_ItemSize0[0];
                                        if (attempt == 0) {
                                            {
                                                byte[][] tempRef_Item2 = new byte[1][];
                                                tempRef_Item2[0] = Item;
                                                SBUtils.setLength(tempRef_Item2, ItemSize);
                                                Item = tempRef_Item2[0];
                                            }
                                            Cnt = (TElASN1SimpleTag) Exp.getField(Exp.addField(false));
                                            // Header writing is off, so the already-encoded CRL
                                            // bytes are emitted as they are rather than wrapped a
                                            // second time.
                                            Cnt.setWriteHeader(false);
                                            {
                                                byte[] tempVar = SBUtils.cloneArray(Item);
                                                Cnt.setContent(tempVar);
                                            }
                                        }
                                    }
                                    if (K == stop) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (frame.owner.FRevocationInfo.getOCSPResponseCount() > 0) {
                        Exp = (TElASN1ConstrainedTag) Seq.getField(Seq.addField(true));
                        Exp.setTagId((byte) 0xA1);

                        Exp = (TElASN1ConstrainedTag) Exp.getField(Exp.addField(true));
                        Exp.setTagId((byte) 0x30);

                        {
                            K = 0;
                            int stop = frame.owner.FRevocationInfo.getOCSPResponseCount() - 1;
                            if (K <= stop) {
                                K = K - 1;
                                while (true) {
                                    K = K + 1;
                                    Cnt = (TElASN1SimpleTag) Exp.getField(Exp.addField(false));
                                    // OCSP responses are held in encoded form and are likewise
                                    // emitted as raw content without an added header.
                                    Cnt.setWriteHeader(false);
                                    Cnt.setContent(frame.owner.FRevocationInfo.getOCSPResponse(K));
                                    if (K == stop) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (frame.owner.FRevocationInfo.getOtherInfo().getCount() > 0) {
                        Exp = (TElASN1ConstrainedTag) Seq.getField(Seq.addField(true));
                        Exp.setTagId((byte) 0xA2);

                        Exp = (TElASN1ConstrainedTag) Exp.getField(Exp.addField(true));
                        Exp.setTagId((byte) 0x30);

                        {
                            K = 0;
                            int stop = frame.owner.FRevocationInfo.getOtherInfo().getCount() - 1;
                            if (K <= stop) {
                                K = K - 1;
                                while (true) {
                                    K = K + 1;
                                    // Each other entry becomes its own SEQUENCE of an OID tag and
                                    // an OCTET STRING, the pair shape decodeRevocationInfo
                                    // requires.
                                    OtherInfo = (TElASN1ConstrainedTag) Exp.getField(Exp.addField(true));
                                    OtherInfo.setTagId((byte) 0x30);
                                    Cnt = (TElASN1SimpleTag) OtherInfo.getField(OtherInfo.addField(false));
                                    Cnt.setTagId((byte) 0x06);
                                    Cnt.setContent(frame.owner.FRevocationInfo.getOtherInfo().getOID(K));
                                    Cnt = (TElASN1SimpleTag) OtherInfo.getField(OtherInfo.addField(false));
                                    Cnt.setTagId((byte) 0x04);
                                    Cnt.setContent(frame.owner.FRevocationInfo.getOtherInfo().getValue(K));
                                    if (K == stop) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The whole structure is saved with the same size-query then write pattern,
                    // giving Item the attribute value.
                    ItemSize = 0;

                    {
                        byte[][] tempRef_Item3 = new byte[1][];
                        tempRef_Item3[0] = Item;
                        int[] tempRef_ItemSize1 = new int[1];
                        tempRef_ItemSize1[0] = ItemSize;
                        Seq.saveToBuffer(tempRef_Item3, tempRef_ItemSize1);
                        Item = tempRef_Item3[0];
                        ItemSize = tempRef_ItemSize1[0];
                    }

                    {
                        byte[][] tempRef_Item4 = new byte[1][];
                        tempRef_Item4[0] = Item;
                        SBUtils.setLength(tempRef_Item4, ItemSize);
                        Item = tempRef_Item4[0];
                    }
                    {
                        byte[][] tempRef_Item5 = new byte[1][];
                        tempRef_Item5[0] = Item;
                        int[] tempRef_ItemSize2 = new int[1];
                        tempRef_ItemSize2[0] = ItemSize;
                        Seq.saveToBuffer(tempRef_Item5, tempRef_ItemSize2);
                        Item = tempRef_Item5[0];
                        ItemSize = tempRef_ItemSize2[0];
                    }

                    {
                        byte[][] tempRef_Item6 = new byte[1][];
                        tempRef_Item6[0] = Item;
                        SBUtils.setLength(tempRef_Item6, ItemSize);
                        Item = tempRef_Item6[0];
                    }
                } finally {
                    Object[] tempRef_Seq = new Object[1];
                    tempRef_Seq[0] = Seq;
                    SBUtils.freeAndNil(tempRef_Seq);
                    Seq = (TElASN1ConstrainedTag) tempRef_Seq[0];
                }
                // Grows the signed attribute list by one and fills the new last slot, leaving
                // attributes set earlier by signHashPKCS7 in place.
                frame.signer.getAuthenticatedAttributes().setCount(frame.signer.getAuthenticatedAttributes().getCount() + 1);
                frame.signer.getAuthenticatedAttributes().setAttribute(frame.signer.getAuthenticatedAttributes().getCount() - 1, TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL));
                frame.signer.getAuthenticatedAttributes().getValue(frame.signer.getAuthenticatedAttributes().getCount() - 1).add(Item);
            } finally {
                byte[][] tempRef_Item7 = new byte[1][];
                tempRef_Item7[0] = Item;
                SBUtils.releaseArray(tempRef_Item7);
                Item = tempRef_Item7[0];
            }
        }
    }

    /**
     * Frees each stored signer ID before emptying the list, since the list owns them.
     */
    protected final void clearCertIDs() {
        int I = 0;

        {
            I = 0;
            int stop = FCertIDs.getCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    ((TElPKCS7Issuer) FCertIDs.getItem(I)).Free();
                    FCertIDs.setItem(I, null);
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
        FCertIDs.clear();
    }

    /**
     * Parses a revocation-info-archival value into FRevocationInfo. Within the outer SEQUENCE, [1]
     * holds OCSP responses, [0] CRLs and [2] OID/value pairs, each wrapped in a single inner
     * SEQUENCE; other tags and malformed sections are skipped without error, and entries are added
     * to whatever FRevocationInfo already holds.
     */
    protected final void decodeRevocationInfo(byte[] V) {
        byte[] S = new byte[0];
        TElASN1ConstrainedTag Seq = null;
        TElASN1ConstrainedTag Tag = null;
        TElASN1CustomTag SubTag = null;
        TElASN1ConstrainedTag NameValueTag = null;
        int K = 0;
        int J = 0;
        int Sz = 0;
        int R = 0;
        int Index = 0;

        Seq = TElASN1ConstrainedTag.createInstance();
        try {
            // A value that fails to parse, or whose first element isn't a constructed SEQUENCE,
            // leaves FRevocationInfo unchanged.
            if (Seq.loadFromBuffer(V, 0, (V != null ? V.length : 0))) {
                if (Seq.getField(0).checkType((byte) 0x30, true)) {
                    {
                        K = 0;
                        int stop = ((TElASN1ConstrainedTag) Seq.getField(0)).getCount() - 1;
                        if (K <= stop) {
                            K = K - 1;
                            while (true) {
                                K = K + 1;
                                if (((TElASN1ConstrainedTag) Seq.getField(0)).getField(K).checkType((byte) 0xA1, true)) {
                                    Tag = (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) Seq.getField(0)).getField(K);
                                    // A tagged section must hold exactly one constructed SEQUENCE;
                                    // anything else skips that section.
                                    if (Tag.getCount() == 1) {
                                        if (Tag.getField(0).checkType((byte) 0x30, true)) {
                                            {
                                                J = 0;
                                                int stop0 = ((TElASN1ConstrainedTag) Tag.getField(0)).getCount() - 1;
                                                if (J <= stop0) {
                                                    J = J - 1;
                                                    while (true) {
                                                        J = J + 1;
                                                        SubTag = ((TElASN1ConstrainedTag) Tag.getField(0)).getField(J);
                                                        Sz = 0;

                                                        {
                                                            // Each child is re-encoded with the size-query then
                                                            // write pattern, so its complete DER bytes, header
                                                            // included, are stored as one OCSP response.
                                                            byte[][] tempRef_S = new byte[1][];
                                                            tempRef_S[0] = S;
                                                            int[] tempRef_Sz = new int[1];
                                                            tempRef_Sz[0] = Sz;
                                                            SubTag.saveToBuffer(tempRef_S, tempRef_Sz);
                                                            S = tempRef_S[0];
                                                            Sz = tempRef_Sz[0];
                                                        }

                                                        {
                                                            byte[][] tempRef_S0 = new byte[1][];
                                                            tempRef_S0[0] = S;
                                                            SBUtils.setLength(tempRef_S0, Sz);
                                                            S = tempRef_S0[0];
                                                        }
                                                        {
                                                            byte[][] tempRef_S1 = new byte[1][];
                                                            tempRef_S1[0] = S;
                                                            int[] tempRef_Sz0 = new int[1];
                                                            tempRef_Sz0[0] = Sz;
                                                            SubTag.saveToBuffer(tempRef_S1, tempRef_Sz0);
                                                            S = tempRef_S1[0];
                                                            Sz = tempRef_Sz0[0];
                                                        }

                                                        {
                                                            byte[][] tempRef_S2 = new byte[1][];
                                                            tempRef_S2[0] = S;
                                                            SBUtils.setLength(tempRef_S2, Sz);
                                                            S = tempRef_S2[0];
                                                        }
                                                        // OCSP entries are stored without further parsing,
                                                        // so any well-formed child is accepted.
                                                        Index = FRevocationInfo.addOCSPResponse();
                                                        FRevocationInfo.setOCSPResponse(Index, S);
                                                        if (J == stop0) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (((TElASN1ConstrainedTag) Seq.getField(0)).getField(K).checkType((byte) 0xA0, true)) {
                                    Tag = (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) Seq.getField(0)).getField(K);
                                    if (Tag.getCount() == 1) {
                                        if (Tag.getField(0).checkType((byte) 0x30, true)) {
                                            {
                                                J = 0;
                                                int stop0 = ((TElASN1ConstrainedTag) Tag.getField(0)).getCount() - 1;
                                                if (J <= stop0) {
                                                    J = J - 1;
                                                    while (true) {
                                                        J = J + 1;
                                                        SubTag = ((TElASN1ConstrainedTag) Tag.getField(0)).getField(J);
                                                        Sz = 0;

                                                        {
                                                            byte[][] tempRef_S3 = new byte[1][];
                                                            tempRef_S3[0] = S;
                                                            int[] tempRef_Sz1 = new int[1];
                                                            tempRef_Sz1[0] = Sz;
                                                            SubTag.saveToBuffer(tempRef_S3, tempRef_Sz1);
                                                            S = tempRef_S3[0];
                                                            Sz = tempRef_Sz1[0];
                                                        }

                                                        {
                                                            byte[][] tempRef_S4 = new byte[1][];
                                                            tempRef_S4[0] = S;
                                                            SBUtils.setLength(tempRef_S4, Sz);
                                                            S = tempRef_S4[0];
                                                        }
                                                        {
                                                            byte[][] tempRef_S5 = new byte[1][];
                                                            tempRef_S5[0] = S;
                                                            int[] tempRef_Sz2 = new int[1];
                                                            tempRef_Sz2[0] = Sz;
                                                            SubTag.saveToBuffer(tempRef_S5, tempRef_Sz2);
                                                            S = tempRef_S5[0];
                                                            Sz = tempRef_Sz2[0];
                                                        }

                                                        {
                                                            byte[][] tempRef_S6 = new byte[1][];
                                                            tempRef_S6[0] = S;
                                                            SBUtils.setLength(tempRef_S6, Sz);
                                                            S = tempRef_S6[0];
                                                        }
                                                        // A CRL slot is added before parsing and removed
                                                        // again when loading returns non-zero or throws; R
                                                        // starts at -1 so a swallowed exception also leads
                                                        // to removal, leaving only parseable CRLs.
                                                        Index = FRevocationInfo.addCRL();
                                                        R = -1;
                                                        try {
                                                            R = FRevocationInfo.getCRL(Index).loadFromBuffer(S, 0, (S != null ? S.length : 0));
                                                        } catch (Exception e) {
                                                            if (SBUtils.defaultExceptionHandler(e)) {
                                                                throw e;
                                                            }
                                                        }
                                                        if (R != 0) {
                                                            FRevocationInfo.removeCRL(Index);
                                                        }
                                                        if (J == stop0) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (((TElASN1ConstrainedTag) Seq.getField(0)).getField(K).checkType((byte) 0xA2, true)) {
                                    Tag = (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) Seq.getField(0)).getField(K);
                                    if (Tag.getCount() == 1) {
                                        if (Tag.getField(0).checkType((byte) 0x30, true)) {
                                            {
                                                J = 0;
                                                int stop0 = ((TElASN1ConstrainedTag) Tag.getField(0)).getCount() - 1;
                                                if (J <= stop0) {
                                                    J = J - 1;
                                                    while (true) {
                                                        J = J + 1;
                                                        SubTag = ((TElASN1ConstrainedTag) Tag.getField(0)).getField(J);
                                                        // Children that aren't constructed SEQUENCEs are
                                                        // ignored.
                                                        if (SubTag.checkType((byte) 0x30, true)) {
                                                            NameValueTag = (TElASN1ConstrainedTag) SubTag;
                                                            // Only two-field entries of an OID followed by an
                                                            // OCTET STRING are kept, in document order.
                                                            if ((NameValueTag.getCount() == 2) && (NameValueTag.getField(0).checkType((byte) 0x06, false)) && (NameValueTag.getField(1).checkType((byte) 0x04, false)))
                                                                FRevocationInfo.getOtherInfo().add(((TElASN1SimpleTag) NameValueTag.getField(0)).getContent(), ((TElASN1SimpleTag) NameValueTag.getField(1)).getContent(), (byte) 0);
                                                        }
                                                        if (J == stop0) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (K == stop) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            Object[] tempRef_Seq0 = new Object[1];
            tempRef_Seq0[0] = Seq;
            SBUtils.freeAndNil(tempRef_Seq0);
            Seq = (TElASN1ConstrainedTag) tempRef_Seq0[0];
            byte[][] tempRef_S7 = new byte[1][];
            tempRef_S7[0] = S;
            SBUtils.releaseArray(tempRef_S7);
            S = tempRef_S7[0];
        }
    }

    /**
     * Frees each owned timestamp info before emptying the list.
     */
    protected final void clearTimestamps() {
        int I = 0;

        {
            I = 0;
            int stop = FTimestamps.getCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    ((TElClientTSPInfo) FTimestamps.getItem(I)).Free();
                    FTimestamps.setItem(I, null);
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
        FTimestamps.clear();
    }

    /**
     * Reads the encryption dictionary: SubFilter must be one of the s3, s4 or s5 names, else
     * 721197; V goes to FAlgorithm and Length defaults to 40. For s3 and s4 the Recipients array
     * is read here; for s5 only the CF dictionary is looked up, and the recipients come later from
     * loadCustomCipherInfo. Any exception the default handler doesn't rethrow becomes the generic
     * 721187.
     */
    @Override
    protected void loadCustomEncryptionProps(TElPDFDictionary Dict) {
        TElPDFObject Recipients = null;

        try {
            FSubfilter = SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false);
            FAlgorithm = SBPDFCore.getIntObjectFromDictionary(Dict, "V", 0, false);
            FLength = SBPDFCore.getIntObjectFromDictionary(Dict, "Length", 40, false);
            // Exact string comparison, so the names must match in full.
            if (system.fpc_unicodestr_compare_equal(FSubfilter, "adbe.pkcs7.s3") == 0) {
                FSubfilterInt = 3;
            } else if (system.fpc_unicodestr_compare_equal(FSubfilter, "adbe.pkcs7.s4") == 0) {
                FSubfilterInt = 4;
            } else if (system.fpc_unicodestr_compare_equal(FSubfilter, "adbe.pkcs7.s5") == 0) {
                FSubfilterInt = 5;
            } else {
                throw new EElPDFPublicKeySecurityHandlerError(721197, "Unsupported security handler subfilter (%s)", FSubfilter);
            }

            if (FSubfilterInt >= 5) {
                // The dictionary returned here is not kept.
                SBPDFCore.getDictionaryObjectFromDictionary(Dict, "CF", true);

            } else {

                Recipients = Dict.getItemByName("Recipients");
                // A missing or non-array Recipients entry is an error for s3 and s4.
                if (Recipients instanceof TElPDFArray) {
                    extractRecipients((TElPDFArray) Recipients);
                } else {
                    throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
                }
            }
        } catch (Exception e) {
            if (SBUtils.defaultExceptionHandler(e)) {
                throw e;
            } else {
                throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
            }
        }
    }

    /**
     * Loads a signature dictionary: Contents becomes FSignature, SubFilter becomes FSubfilter, and
     * Cert, either one string or an array whose non-string items are skipped, fills FCertificates
     * after it is cleared. For the two PKCS#7 subfilters the message is parsed, its certificates
     * added and FHashAlgorithm set from the first signer's digest OID; for the x509 subfilter the
     * hash comes from the PKCS#1 signature, which needs the certificates loaded first. Other
     * subfilters leave signature type and hash code unchanged.
     */
    @Override
    protected void loadCustomSignatureProps(TElPDFDictionary Dict, short SignatureType) {
        SignatureLoadFrame frame = new SignatureLoadFrame();
        frame.owner = this;

        TElPDFObject Certs = null;
        TElPDFObject CertObj = null;
        TElPKCS7Message Msg = null;
        TElASN1ConstrainedTag Tag = null;
        int SigSize = 0;
        int R = 0;
        int I = 0;

        try {

            frame.owner.FSignature = SBPDFCore.getStringObjectFromDictionary(Dict, "Contents", true);
            frame.owner.FSubfilter = SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false);
            Certs = Dict.getItemByName("Cert");
            // Certificates from an earlier load are dropped, so the storage only reflects this
            // dictionary.
            frame.owner.FCertificates.clear();
            if (Certs != null) {

                if (Certs instanceof TElPDFString) {
                    loadSingleCertificate(frame, (TElPDFString) Certs);

                } else if (Certs instanceof TElPDFArray) {
                    {
                        I = 0;
                        int stop = (int) (((TElPDFArray) Certs).getCount() - 1);
                        if (I <= stop) {
                            I = I - 1;
                            while (true) {
                                I = I + 1;
                                CertObj = ((TElPDFArray) Certs).getItems(I);
                                if (CertObj instanceof TElPDFString) {
                                    loadSingleCertificate(frame, (TElPDFString) CertObj);
                                }
                                if (I == stop) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if ((SBUtils.compareStr(frame.owner.FSubfilter, "adbe.pkcs7.detached") == 0) || (SBUtils.compareStr(frame.owner.FSubfilter, "adbe.pkcs7.sha1") == 0)) {
                frame.owner.FSignatureType = TSBPDFPublicKeySignatureType.pstPKCS7SHA1;
                // Only the detached subfilter sets FDetached; the sha1 subfilter means the hash is
                // embedded in the message as its content.
                frame.owner.FDetached = (SBUtils.compareStr(frame.owner.FSubfilter, "adbe.pkcs7.detached") != 0) ? false : true;
                Tag = TElASN1ConstrainedTag.createInstance();
                try {
                    // The measured DER length limits what the message parser sees; -1 throws
                    // 721199.
                    SigSize = Tag.loadFromBufferSingle(frame.owner.FSignature);
                    if (SigSize == -1) {
                        throw new EElPDFPublicKeySecurityHandlerError(721199, "Invalid PKCS#7 data");
                    }

                } finally {
                    Object[] tempRef_Tag = new Object[1];
                    tempRef_Tag[0] = Tag;
                    SBUtils.freeAndNil(tempRef_Tag);
                    Tag = (TElASN1ConstrainedTag) tempRef_Tag[0];
                }
                Msg = new TElPKCS7Message();
                try {
                    R = Msg.loadFromBuffer(SBUtils.cloneArray(frame.owner.FSignature, 0, SigSize));
                    // Loading must succeed and the content type must have ordinal 1; 721199 then
                    // carries the loader's code.
                    if ((R != 0) || (Msg.getContentType().fpcOrdinal() != 1)) {
                        throw new EElPDFPublicKeySecurityHandlerError(721199, R, "Invalid PKCS#7 data (error %d)", R);
                    }

                    {
                        I = 0;
                        int stop = Msg.getSignedData().getCertificates().getCount() - 1;
                        if (I <= stop) {
                            I = I - 1;
                            while (true) {
                                I = I + 1;
                                // Embedded certificates join any already read from the Cert entry,
                                // so FCertificates can hold both.
                                frame.owner.FCertificates.add(Msg.getSignedData().getCertificates().getCertificate(I), true);
                                if (I == stop) {
                                    break;
                                }
                            }
                        }
                    }
                    // digest algorithm OID of the first signer to hash algorithm
                    if (Msg.getSignedData().getSignerCount() <= 0) {
                        // No signers, or an OID not listed below, falls back to 28929, the code
                        // used for the SHA-1 OIDs; both the plain digest OIDs and the RSA-combined
                        // ones map to the same code.
                        frame.owner.FHashAlgorithm = 28929;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA1)) || SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA1_RSAENCRYPTION)) || SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA1_RSAENCRYPTION2))) {
                        frame.owner.FHashAlgorithm = 28929;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA256)) || SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA256_RSAENCRYPTION))) {
                        frame.owner.FHashAlgorithm = 28932;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA384)) || SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA384_RSAENCRYPTION))) {
                        frame.owner.FHashAlgorithm = 28933;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA512)) || SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_SHA512_RSAENCRYPTION))) {
                        frame.owner.FHashAlgorithm = 28934;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_MD5))) {
                        frame.owner.FHashAlgorithm = 28930;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_MD2))) {
                        frame.owner.FHashAlgorithm = 28931;
                    } else if (SBUtils.compareContent(Msg.getSignedData().getSigner(0).getDigestAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_RIPEMD160))) {
                        frame.owner.FHashAlgorithm = 28937;
                    } else {
                        frame.owner.FHashAlgorithm = 28929;
                    }
                } finally {
                    Object[] tempRef_Msg = new Object[1];
                    tempRef_Msg[0] = Msg;
                    SBUtils.freeAndNil(tempRef_Msg);
                    Msg = (TElPKCS7Message) tempRef_Msg[0];
                }
            } else if (SBUtils.compareStr(frame.owner.FSubfilter, "adbe.x509.rsa_sha1") == 0) {
                frame.owner.FSignatureType = TSBPDFPublicKeySignatureType.pstX509RSASHA1;
                // Must follow the certificate loading above, because extraction uses
                // FCertificates[0]; it may return 32767, which beginHashCalculation later
                // replaces.
                frame.owner.FHashAlgorithm = frame.owner.extractPKCS1HashAlgorithm();
            }
        } catch (Exception e) {
            // The handler decides which exceptions pass unchanged; all others are reported as
            // invalid handler information.
            if (SBUtils.defaultExceptionHandler(e)) {
                throw e;
            } else {
                throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
            }
        }
    }

    /**
     * Parses a DER certificate from a PDF string's bytes and adds it to the handler's
     * FCertificates; the local certificate object is freed in the finally block either way, and a
     * parse error propagates to the caller's catch.
     */
    public final static void loadSingleCertificate(SignatureLoadFrame frame, TElPDFString CertStr) {
        byte[] TmpBuf = new byte[0];
        TElX509Certificate Cert = null;

        Cert = new TElX509Certificate(null);
        try {
            {
                byte[] tempVar = SBUtils.bytesOfString(CertStr.getStr());
                TmpBuf = tempVar;
            }
            try {
                Cert.loadFromBuffer(TmpBuf);
            } finally {
                byte[][] tempRef_TmpBuf = new byte[1][];
                tempRef_TmpBuf[0] = TmpBuf;
                SBUtils.releaseArray(tempRef_TmpBuf);
                TmpBuf = tempRef_TmpBuf[0];
            }
            frame.owner.FCertificates.add(Cert, true);
        } finally {
            Object[] tempRef_Cert = new Object[1];
            tempRef_Cert[0] = Cert;
            SBUtils.freeAndNil(tempRef_Cert);
            Cert = (TElX509Certificate) tempRef_Cert[0];
        }
    }

    /**
     * Reads recipients and key length from the crypt filter shared by streams and strings;
     * differing stream and string filters throw 721203. CFM AESV2 and V2 set 128 bits, AESV3 sets
     * 256, and any other value keeps the Length read earlier. EncryptMetadata, defaulting to true,
     * is read only when V was 4 or 5.
     */
    @Override
    protected void loadCustomCipherInfo(TElPDFDictionary Dict, String StreamEncHandlerName, String StringEncHandlerName) {
        String CFM = "";
        TElPDFDictionary EncProps = null;
        TElPDFObject Recipients = null;

        if (SBUtils.compareStr(StreamEncHandlerName, StringEncHandlerName) == 0) {
            try {
                EncProps = SBPDFCore.getDictionaryObjectFromDictionary(Dict, StreamEncHandlerName, true);

                // Missing or non-array Recipients is an error; extractRecipients also rebuilds
                // FRecipientBlob.
                Recipients = EncProps.getItemByName("Recipients");
                if (Recipients instanceof TElPDFArray) {
                    extractRecipients((TElPDFArray) Recipients);
                } else {
                    throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
                }
                CFM = SBPDFCore.getNameObjectFromDictionary(EncProps, "CFM", "None", false);
                if (SBUtils.compareStr(CFM, "AESV2") == 0) {
                    FLength = 128;
                } else if (SBUtils.compareStr(CFM, "AESV3") == 0) {
                    FLength = 256;
                } else if (SBUtils.compareStr(CFM, "V2") == 0) {
                    FLength = 128;
                }
                {
                    String[] tempRef_CFM0 = new String[1];
                    tempRef_CFM0[0] = CFM;
                    SBUtils.releaseString(tempRef_CFM0);
                    CFM = tempRef_CFM0[0];
                }
                if ((FAlgorithm == 4) || (FAlgorithm == 5)) {
                    FEncryptMetadata = SBPDFCore.getBooleanObjectFromDictionary(EncProps, "EncryptMetadata", true, false);
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
                }
            }
        } else {
            throw new EElPDFPublicKeySecurityHandlerError(721203, "Unsupported feature");
        }
    }

    @Override
    protected void loadCustomDocumentInfo(TElPDFFile F) {
        FPDFFile = F;
    }

    @Override
    protected void saveCustomEncryptionProps(TElPDFDictionary Dict) {
        String SF = "";
        TElPDFArray Recipients = null;
        TElPDFString Recipient = null;
        int V = 0;
        int I = 0;

        // Writes SubFilter, V, Length and Filter. Subfilter 4 writes V 2 and the top-level
        // Recipients array; subfilter 5 writes V 4, or 5 when the stream algorithm is 28679,
        // leaving recipients to saveCustomCipherInfo. Any other value, including 3 read from a
        // file, throws an internal error, so saving needs 4 or 5 as set by initializeEncryption or
        // by loading an s4/s5 dictionary.
        switch (FSubfilterInt) {
            case 4:
                SF = "adbe.pkcs7.s4";
                V = 2;
                break;
            case 5:
                SF = "adbe.pkcs7.s5";
                if (FStreamEncryptionAlgorithm != 28679) {
                    V = 4;
                } else {
                    V = 5;
                }
                break;
            default:
                throw new EElPDFPublicKeySecurityHandlerError(720897, "Internal error %s", "ElPDFPublicKeySecurityHandler.SaveCustomEncryptionProps.1");
        }

        try {
            SBPDFCore.addNameObjectToDictionary(Dict, "SubFilter", SF);
        } finally {
            String[] tempRef_SF0 = new String[1];
            tempRef_SF0[0] = SF;
            SBUtils.releaseString(tempRef_SF0);
            SF = tempRef_SF0[0];
        }
        SBPDFCore.addIntObjectToDictionary(Dict, "V", V);
        SBPDFCore.addIntObjectToDictionary(Dict, "Length", FLength);
        // A non-empty custom name takes precedence over the fixed handler name.
        if (this.getCustomName() != null && this.getCustomName().length() != 0) {
            SBPDFCore.addNameObjectToDictionary(Dict, "Filter", this.getCustomName());
        } else {
            SBPDFCore.addNameObjectToDictionary(Dict, "Filter", this.getName());
        }

        if (FSubfilterInt == 4) {
            Recipients = new TElPDFArray(FPDFFile);
            Recipients.setRender(true);
            {
                I = 0;
                int stop = getRecipientGroupCount() - 1;
                if (I <= stop) {
                    I = I - 1;
                    while (true) {
                        I = I + 1;
                        Recipient = new TElPDFString(FPDFFile);
                        {
                            // Each group's blob is written as one binary string, in group order,
                            // the same order extractRecipients concatenates on load.
                            String tempVar = SBUtils.stringOfBytes(getRecipientGroup(I).FRecipientBlob);
                            Recipient.setStr(tempVar);
                        }
                        Recipients.add(Recipient);
                        if (I == stop) {
                            break;
                        }
                    }
                }
            }
            Dict.add(SBUtils.bytesOfString("Recipients"), Recipients);
        }
    }

    @Override
    protected void saveCustomCipherInfo(TElPDFDictionary Dict, TSBPDFEncryptionSubject Subject, String[] FilterName) {
        TElPDFArray Recipients = null;
        TElPDFString Recipient = null;
        TElPDFBoolean EncMDObj = null;
        int I = 0;

        // The filter name is returned through the one-element array for the caller to reference.
        FilterName[0] = "DefaultCryptFilter";

        Recipients = new TElPDFArray(FPDFFile);
        Recipients.setRender(true);
        {
            I = 0;
            int stop = getRecipientGroupCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    Recipient = new TElPDFString(FPDFFile);
                    {
                        String tempVar = SBUtils.stringOfBytes(getRecipientGroup(I).FRecipientBlob);
                        Recipient.setStr(tempVar);
                    }
                    Recipients.add(Recipient);
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
        // Recipients are always written here, also for subfilter 5 where the encryption dictionary
        // carries none.
        Dict.add(SBUtils.bytesOfString("Recipients"), Recipients);

        EncMDObj = new TElPDFBoolean(FPDFFile);
        EncMDObj.setBool(FEncryptMetadata);
        Dict.add(SBUtils.bytesOfString("EncryptMetadata"), EncMDObj);
        // Length is omitted when it is 128 and written otherwise, e.g. 256 for the 28679 stream
        // algorithm.
        if (FLength != 128) {
            SBPDFCore.addIntObjectToDictionary(Dict, "Length", FLength, true);
        }
    }

    @Override
    protected void saveCustomSignatureProps(TElPDFDictionary Dict) {
        String SubFilter = "";
        byte[] Cert = new byte[0];
        ArrayList ProcessedCerts = null;
        TElX509Certificate CurrCert = null;
        TElPDFArray CertArr = null;
        int Sz = 0;
        int I1 = 0;
        int CertIndex = 0;

        // Writes SubFilter from the signature type and detached flag, or an empty name for any
        // other type. Only the x509 PKCS#1 type writes Cert, since PKCS#7 messages embed their
        // certificates: one stored certificate is written as a single string, otherwise the chain
        // from the first private-key certificate up through its issuers is written as an array,
        // and nothing when no certificate has a private key.
        switch (FSignatureType) {
            case pstX509RSASHA1:
                SubFilter = "adbe.x509.rsa_sha1";
                break;
            case pstPKCS7SHA1:
                if (!this.getDetached()) {
                    SubFilter = "adbe.pkcs7.sha1";
                } else {
                    SubFilter = "adbe.pkcs7.detached";
                }
                break;
            default:
                SubFilter = "";
        }

        try {
            SBPDFCore.addNameObjectToDictionary(Dict, "SubFilter", SubFilter);
        } finally {
            String[] tempRef_SuffBlock = new String[1];
            tempRef_SuffBlock[0] = SubFilter;
            SBUtils.releaseString(tempRef_SuffBlock);
            SubFilter = tempRef_SuffBlock[0];
        }

        if (FSignatureType != TSBPDFPublicKeySignatureType.pstX509RSASHA1) {
            return;
        }

        // A PKCS#1 signature needs a certificate to publish; missing or empty storage throws
        // 721201.
        if ((FCertStorage == null) || (FCertStorage.getCount() == 0)) {
            throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");
        }

        if (FCertStorage.getCount() == 1) {
            try {
                Sz = 0;

                {
                    // Two-pass save: size query with 0, sizing, real save, then trimming to the
                    // written size.
                    byte[][] tempRef_Cert = new byte[1][];
                    tempRef_Cert[0] = Cert;
                    int[] tempRef_Sz = new int[1];
                    tempRef_Sz[0] = Sz;
                    FCertStorage.getCertificate(0).saveToBuffer(tempRef_Cert, tempRef_Sz);
                    Cert = tempRef_Cert[0];
                    Sz = tempRef_Sz[0];
                }

                {
                    byte[][] tempRef_Cert0 = new byte[1][];
                    tempRef_Cert0[0] = Cert;
                    SBUtils.setLength(tempRef_Cert0, Sz);
                    Cert = tempRef_Cert0[0];
                }
                {
                    byte[][] tempRef_Cert1 = new byte[1][];
                    tempRef_Cert1[0] = Cert;
                    int[] tempRef_Sz0 = new int[1];
                    tempRef_Sz0[0] = Sz;
                    FCertStorage.getCertificate(0).saveToBuffer(tempRef_Cert1, tempRef_Sz0);
                    Cert = tempRef_Cert1[0];
                    Sz = tempRef_Sz0[0];
                }

                {
                    byte[][] tempRef_Cert2 = new byte[1][];
                    tempRef_Cert2[0] = Cert;
                    SBUtils.setLength(tempRef_Cert2, Sz);
                    Cert = tempRef_Cert2[0];
                }
                SBPDFCore.addStringObjectToDictionary(Dict, "Cert", Cert, TPDFStringEncoding.seBinary);
            } finally {
                byte[][] tempRef_Cert3 = new byte[1][];
                tempRef_Cert3[0] = Cert;
                SBUtils.releaseArray(tempRef_Cert3);
                Cert = tempRef_Cert3[0];
            }
            return;
        }

        // With several certificates the chain starts at the first one holding a private key, the
        // same one signHashPKCS1 signs with.
        CertIndex = -1;
        {
            I1 = 0;
            int stop = FCertStorage.getCount() - 1;
            if (I1 <= stop) {
                I1 = I1 - 1;
                while (true) {
                    I1 = I1 + 1;
                    if (FCertStorage.getCertificate(I1).getPrivateKeyExists()) {
                        CertIndex = I1;
                        break;
                    }
                    if (I1 == stop) {
                        break;
                    }
                }
            }
        }
        if (CertIndex < 0) {
            return;
        }

        // signing certificate followed by its issuers
        CertArr = new TElPDFArray(FPDFFile);
        ProcessedCerts = new ArrayList();
        try {
            while (CertIndex >= 0) {
                CurrCert = FCertStorage.getCertificate(CertIndex);

                // A certificate seen twice means the issuer links form a cycle; that throws 721198
                // rather than looping forever.
                if (ProcessedCerts.indexOf(CurrCert) >= 0)
                    throw new EElPDFPublicKeySecurityHandlerError(721198, "Invalid signing certificate chain");
                ProcessedCerts.add(CurrCert);

                Sz = 0;
                {
                    byte[][] tempRef_Cert4 = new byte[1][];
                    tempRef_Cert4[0] = Cert;
                    int[] tempRef_Sz1 = new int[1];
                    tempRef_Sz1[0] = Sz;
                    CurrCert.saveToBuffer(tempRef_Cert4, tempRef_Sz1);
                    Cert = tempRef_Cert4[0];
                    Sz = tempRef_Sz1[0];
                }

                {
                    byte[][] tempRef_Cert5 = new byte[1][];
                    tempRef_Cert5[0] = Cert;
                    SBUtils.setLength(tempRef_Cert5, Sz);
                    Cert = tempRef_Cert5[0];
                }
                {
                    byte[][] tempRef_Cert6 = new byte[1][];
                    tempRef_Cert6[0] = Cert;
                    int[] tempRef_Sz2 = new int[1];
                    tempRef_Sz2[0] = Sz;
                    CurrCert.saveToBuffer(tempRef_Cert6, tempRef_Sz2);
                    Cert = tempRef_Cert6[0];
                    Sz = tempRef_Sz2[0];
                }

                {
                    byte[][] tempRef_Cert7 = new byte[1][];
                    tempRef_Cert7[0] = Cert;
                    SBUtils.setLength(tempRef_Cert7, Sz);
                    Cert = tempRef_Cert7[0];
                }
                SBPDFCore.addStringObjectToArray(CertArr, Cert, TPDFStringEncoding.seBinary);
                // Continues with the issuer's index in the same storage; a negative index ends the
                // walk, so the chain stops at the first issuer not present there.
                CertIndex = FCertStorage.getIssuerCertificate(CurrCert);
            }
        } finally {
            Object[] tempRef_ProcessedCerts = new Object[1];
            tempRef_ProcessedCerts[0] = ProcessedCerts;
            SBUtils.freeAndNil(tempRef_ProcessedCerts);
            ProcessedCerts = (ArrayList) tempRef_ProcessedCerts[0];
            byte[][] tempRef_Cert8 = new byte[1][];
            tempRef_Cert8[0] = Cert;
            SBUtils.releaseArray(tempRef_Cert8);
            Cert = tempRef_Cert8[0];
        }
        // The array is only attached after the whole chain was written without error.
        CertArr.setRender(true);
        Dict.add(SBUtils.bytesOfString("Cert"), CertArr);
    }

    /**
     * Returns a new array holding a copy of FStreamKey, deriving the key first if needed; 721209
     * is thrown if the flag is still unset after derivation.
     */
    @Override
    protected byte[] generateEncryptionKey() {
        byte[] result = new byte[0];

        if (!FKeyCalculated) {
            produceStreamKey();
        }
        if (!FKeyCalculated)
            throw new EElPDFPublicKeySecurityHandlerError(721209, "Failed to generate encryption key");

        {
            byte[][] tempRef_result = new byte[1][];
            tempRef_result[0] = result;
            SBUtils.setLength(tempRef_result, (FStreamKey != null ? FStreamKey.length : 0));
            result = tempRef_result[0];
        }
        SBUtils.sbMove(FStreamKey, 0, result, 0, (result != null ? result.length : 0));
        return result;
    }

    @Override
    protected void beginEncryption(TElPDFObject Obj) {
    }

    /**
     * Reports false without touching the output buffers.
     */
    @Override
    protected boolean encryptBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount) {
        boolean result = false;
        result = false;
        return result;
    }

    @Override
    protected boolean endEncryption(byte[][] OutBuffer, int OutStartIndex, int[] OutCount) {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Only ensures a recipient seed is decrypted; when none can be, decryptSessionKey throws
     * before any block is handled.
     */
    @Override
    protected void beginDecryption(TElPDFObject Obj) {
        if (!FKeyDecrypted) {
            decryptSessionKey();
        }
    }

    @Override
    protected boolean decryptBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount) {
        boolean result = false;
        result = false;
        return result;
    }

    @Override
    protected boolean endDecryption(byte[][] OutBuffer, int OutStartIndex, int[] OutCount) {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Prepares a new pass over the signed byte ranges. Without FCalcHash the raw-data buffer
     * FHashInput is emptied; with it, any previous hash object is freed and a new one created.
     */
    @Override
    protected void beginHashCalculation() {
        if (!FCalcHash) {
            byte[][] Rref = new byte[1][];
            Rref[0] = FHashInput;
            SBUtils.setLength(Rref, 0);
            FHashInput = Rref[0];
        } else {
            Object[] tempRef_FHashFunction = new Object[1];
            tempRef_FHashFunction[0] = FHashFunction;
            SBUtils.freeAndNil(tempRef_FHashFunction);
            FHashFunction = (TElHashFunction) tempRef_FHashFunction[0];

            // For a loaded PKCS#1 signature whose hash code is still 32767, the code is read from
            // the signature, falling back to 28929 when that fails as well.
            if (((FSignature != null ? FSignature.length : 0) > 0) && (FHashAlgorithm == 32767) && (getSignatureType() == TSBPDFPublicKeySignatureType.pstX509RSASHA1)) {
                FHashAlgorithm = extractPKCS1HashAlgorithm();
                if (FHashAlgorithm == 32767)
                    FHashAlgorithm = 28929;
            }

            // An embedded PKCS#7 signature always hashes with 28929, the SHA-1 code, whatever
            // FHashAlgorithm says; PKCS#1 and detached PKCS#7 use FHashAlgorithm.
            if ((getSignatureType() != TSBPDFPublicKeySignatureType.pstPKCS7SHA1) || getDetached())
                FHashFunction = new TElHashFunction(FHashAlgorithm, null, FCryptoProviderManager, null);
            else
                FHashFunction = new TElHashFunction(28929, null, FCryptoProviderManager, null);
        }
    }

    /**
     * Appends InCount bytes to FHashInput, e.g. 100 bytes already collected plus 50 gives 150 with
     * the new bytes at offsets 100 to 149, or feeds them to the hash object; the result is true in
     * both cases.
     */
    @Override
    protected boolean hashBlock(byte[] InBuffer, int InStartIndex, int InCount) {
        boolean result = false;
        int OldLen = 0;

        if (!FCalcHash) {
            OldLen = (FHashInput != null ? FHashInput.length : 0);
            {
                byte[][] tempRef_FHashInput = new byte[1][];
                tempRef_FHashInput[0] = FHashInput;
                SBUtils.setLength(tempRef_FHashInput, OldLen + InCount);
                FHashInput = tempRef_FHashInput[0];
            }
            SBUtils.sbMove(InBuffer, InStartIndex, FHashInput, OldLen, InCount);
        } else {
            FHashFunction.update(InBuffer, InStartIndex, InCount);
        }
        return true;
    }

    /**
     * Returns the digest and frees the hash object, so hashing again needs another
     * beginHashCalculation; in raw mode it returns an empty array and the data stays in FHashInput
     * for signHashPKCS7.
     */
    @Override
    protected byte[] endHashCalculation() {
        byte[] result = new byte[0];

        if (!FCalcHash) {
            result = SBUtils.emptyArray();
        } else {
            result = FHashFunction.finish();
            Object[] tempRef_FHashFunction = new Object[1];
            tempRef_FHashFunction[0] = FHashFunction;
            SBUtils.freeAndNil(tempRef_FHashFunction);
            FHashFunction = (TElHashFunction) tempRef_FHashFunction[0];
        }
        return result;
    }

    @Override
    protected byte[] signHash(byte[] Hash, int StartIndex, int Count) {
        byte[] result = new byte[0];

        // License checks run before any signing work; a missing package throws the license error.
        SBUtils.checkLicenseKey(32);

        if (!SBUtils.swSPackageIncluded(5))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        // Synchronous signing chosen by FSignatureType; the asynchronous method argument has no
        // effect here because the extra-space test short-circuits when AsyncMode is false.
        switch (FSignatureType) {
            case pstX509RSASHA1:
                result = signHashPKCS1(Hash, StartIndex, Count, false, null, SBUtils.emptyArray());
                break;
            case pstPKCS7SHA1:
                result = signHashPKCS7(Hash, StartIndex, Count, false, TSBDCAsyncSignMethod.asmPKCS1, null, SBUtils.emptyArray());
                break;
            default:
                throw new EElPDFSecurityHandlerError(721204, "Unsupported signature type");
        }
        return result;
    }

    @Override
    protected boolean validateHash(byte[] Hash, int StartIndex, int Count) {

        boolean result = false;

        SBUtils.checkLicenseKey(32);

        if (!SBUtils.swSPackageIncluded(5)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }

        result = false;
        // Dispatches on the SubFilter string loaded from the file rather than on FSignatureType;
        // an unrecognised subfilter returns false without error, and the sha1 subfilter passes
        // Detached false.
        if (SBUtils.compareContent(FSubfilter, "adbe.x509.rsa_sha1"))
            result = validateHashPKCS1(Hash, StartIndex, Count);
        else if (SBUtils.compareContent(FSubfilter, "adbe.pkcs7.detached"))
            result = validateHashPKCS7Detached(Hash, StartIndex, Count, true);
        else if (SBUtils.compareContent(FSubfilter, "adbe.pkcs7.sha1"))
            result = validateHashPKCS7Detached(Hash, StartIndex, Count, false);
        return result;
    }

    @Override
    protected byte[] initiateAsyncSign(byte[] Hash, int StartIndex, int Count, TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters DCPars, byte[] AdditionalData, TElDCAsyncState[] State) {
        byte[] result = new byte[0];

        // Starts a remote signing operation for either type and returns the prepared data;
        // FAsyncState goes back through State[0] and must later be passed to completeAsyncSign.
        switch (FSignatureType) {
            case pstX509RSASHA1:
                result = signHashPKCS1(Hash, StartIndex, Count, true, DCPars, AdditionalData);
                break;
            case pstPKCS7SHA1:
                result = signHashPKCS7(Hash, StartIndex, Count, true, AsyncSignMethod, DCPars, AdditionalData);
                break;
            default:
                throw new EElPDFSecurityHandlerError(721204, "Unsupported signature type");
        }
        State[0] = FAsyncState;
        return result;
    }

    @Override
    protected byte[] completeAsyncSign(byte[] PreSig, TElDCAsyncState State) {
        TSBInteger Ref = new TSBInteger();
        byte[] result = new byte[0];
        byte[] SigBuf = new byte[0];
        TElASN1SimpleTag Tag = null;
        TElDCBaseMessage Msg = null;
        TElMessageSigner Signer = null;
        int SigSize = 0;
        int R = 0;

        SigSize = 0;
        // For PKCS#1 the remote result is taken from the first operation-response message in State
        // and wrapped as an OCTET STRING, throwing 721211 when none exists; PreSig is not used in
        // that case. For PKCS#7 a new signer with the handler's TSP client completes the
        // pre-signature with the two-pass sizing and throws on a non-zero status.
        switch (FSignatureType) {
            case pstX509RSASHA1:
                Msg = State.findMessageByType(TElDCOperationResponseMessage.class);
                if (Msg == null)
                    throw new EElPDFPublicKeySecurityHandlerError(721211, "Bad asynchronous operation state");
                SigBuf = ((TElDCOperationResponseMessage) Msg).getOperationResult();

                Tag = TElASN1SimpleTag.createInstance();
                try {
                    Tag.setTagId((byte) 0x04);
                    // Same OCTET STRING wrapping as the synchronous path, so loaded results look
                    // identical whichever way they were made.
                    Tag.setContent(SigBuf);

                    SigSize = 0;
                    {
                        byte[][] tempRef_result = new byte[1][];
                        tempRef_result[0] = result;
                        int[] tempRef_SigSize = new int[1];
                        tempRef_SigSize[0] = SigSize;
                        Tag.saveToBuffer(tempRef_result, tempRef_SigSize);
                        result = tempRef_result[0];
                        SigSize = tempRef_SigSize[0];
                    }

                    {
                        byte[][] tempRef_result0 = new byte[1][];
                        tempRef_result0[0] = result;
                        SBUtils.setLength(tempRef_result0, SigSize);
                        result = tempRef_result0[0];
                    }
                    {
                        byte[][] tempRef_result1 = new byte[1][];
                        tempRef_result1[0] = result;
                        int[] tempRef_SigSize0 = new int[1];
                        tempRef_SigSize0[0] = SigSize;
                        Tag.saveToBuffer(tempRef_result1, tempRef_SigSize0);
                        result = tempRef_result1[0];
                        SigSize = tempRef_SigSize0[0];
                    }

                    {
                        byte[][] tempRef_result2 = new byte[1][];
                        tempRef_result2[0] = result;
                        SBUtils.setLength(tempRef_result2, SigSize);
                        result = tempRef_result2[0];
                    }
                } finally {
                    Object[] tempRef_Tag = new Object[1];
                    tempRef_Tag[0] = Tag;
                    SBUtils.freeAndNil(tempRef_Tag);
                    Tag = (TElASN1SimpleTag) tempRef_Tag[0];

                    byte[][] tempRef_SigBuf = new byte[1][];
                    tempRef_SigBuf[0] = SigBuf;
                    SBUtils.releaseArray(tempRef_SigBuf);
                    SigBuf = tempRef_SigBuf[0];
                }
                break;
            case pstPKCS7SHA1:
                Signer = new TElMessageSigner(null);
                try {

                    Signer.setTSPClient(getTSPClient());

                    // Ref starts at 0 so the first completion call only reports the required size.
                    TSBInteger.assign(SigSize).fpcDeepCopy(Ref);
                    Signer.completeAsyncSign(PreSig, 0, (PreSig != null ? PreSig.length : 0), result, 0, Ref, State);
                    SigSize = TSBInteger.assign(Ref);

                    {
                        byte[][] tempRef_result3 = new byte[1][];
                        tempRef_result3[0] = result;
                        SBUtils.setLength(tempRef_result3, SigSize);
                        result = tempRef_result3[0];
                    }
                    R = Signer.completeAsyncSign(PreSig, 0, (PreSig != null ? PreSig.length : 0), result, 0, Ref, State);
                    SigSize = TSBInteger.assign(Ref);
                    if (R != 0)
                        throw new EElPDFPublicKeySecurityHandlerPKCS7Error("Signing failed (error %d %s)", R, Signer.getErrorInfo());

                    {
                        byte[][] tempRef_result4 = new byte[1][];
                        tempRef_result4[0] = result;
                        SBUtils.setLength(tempRef_result4, SigSize);
                        result = tempRef_result4[0];
                    }
                } finally {
                    Object[] tempRef_Signer = new Object[1];
                    tempRef_Signer[0] = Signer;
                    SBUtils.freeAndNil(tempRef_Signer);
                    Signer = (TElMessageSigner) tempRef_Signer[0];
                }
                break;
            default:
                throw new EElPDFSecurityHandlerError(721204, "Unsupported signature type");
        }
        return result;
    }

    @Override
    protected byte[] extractAsyncData(TElDCAsyncState State) {
        byte[] result = new byte[0];
        // Delegates to the signer's static helper to read back the additional data stored in the
        // asynchronous state.
        result = TElMessageSigner.extractAdditionalDataFromAsyncState(TElMessageSigner.class, State);
        return result;
    }

    @Override
    protected int getEstimatedSignatureSize(boolean AsyncMode) {
        EstimateFrame frame = new EstimateFrame();
        frame.owner = this;

        TSBObject DummyState = new TSBObject();
        TSBInteger OutSize = new TSBInteger();
        byte[] Cnt = new byte[0];
        byte[] HashValue = new byte[0];
        int result = 0;
        TElASN1SimpleTag Tag = null;
        TElMessageSigner Signer = null;
        int I1 = 0;
        int Index = 0;
        int RevLen = 0;

        // Estimates how many bytes the signature value needs so space can be reserved before
        // signing. PKCS#1 gives the encoded length of an OCTET STRING holding key size/8 + 1
        // bytes, or 257 bytes in asynchronous mode where no local certificate is examined; e.g. a
        // key size of 2048 gives 257 content bytes and 261 encoded. PKCS#7 runs a trial sign of
        // empty data and adds 256 bytes plus the measured revocation info; other types give 0.
        if ((!AsyncMode) && ((frame.owner.FCertStorage == null) || (frame.owner.FCertStorage.getCount() == 0)))
            throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");

        // DummyState starts out null, so the asynchronous trial sign does not touch the handler's
        // real FAsyncState.
        TSBObject.assign(null).fpcDeepCopy(DummyState);
        Index = -1;
        // The private-key certificate is only needed in synchronous mode, where its key size feeds
        // the PKCS#1 estimate.
        if (!AsyncMode) {
            {
                I1 = 0;
                int stop = frame.owner.FCertStorage.getCount() - 1;
                if (I1 <= stop) {
                    I1 = I1 - 1;
                    while (true) {
                        I1 = I1 + 1;
                        if (frame.owner.FCertStorage.getCertificate(I1).getPrivateKeyExists()) {
                            Index = I1;
                            break;
                        }
                        if (I1 == stop) {
                            break;
                        }
                    }
                }
            }

            if (Index == -1)
                throw new EElPDFPublicKeySecurityHandlerError(721201, "No signing certificate found");
        }

        try {
            switch (frame.owner.getSignatureType()) {
                case pstX509RSASHA1:
                    if (!AsyncMode) {
                        {
                            byte[][] tempRef_Cnt = new byte[1][];
                            tempRef_Cnt[0] = Cnt;
                            SBUtils.setLength(tempRef_Cnt, (frame.owner.FCertStorage.getCertificate(Index).getPublicKeySize() >>> 3) + 1);
                            Cnt = tempRef_Cnt[0];
                        }

                    } else {
                        {
                            byte[][] tempRef_Cnt0 = new byte[1][];
                            tempRef_Cnt0[0] = Cnt;
                            SBUtils.setLength(tempRef_Cnt0, 257);
                            Cnt = tempRef_Cnt0[0];
                        }
                    }

                    Tag = TElASN1SimpleTag.createInstance();
                    try {
                        // Only the content length matters here: the save with size 0 just reports
                        // the encoded length into result.
                        Tag.setContent(Cnt);
                        result = 0;

                        {
                            byte[][] tempRef_Cnt1 = new byte[1][];
                            tempRef_Cnt1[0] = Cnt;
                            int[] tempRef_result = new int[1];
                            tempRef_result[0] = result;
                            Tag.saveToBuffer(tempRef_Cnt1, tempRef_result);
                            Cnt = tempRef_Cnt1[0];
                            result = tempRef_result[0];
                        }
                    } finally {
                        Object[] tempRef_Tag = new Object[1];
                        tempRef_Tag[0] = Tag;
                        SBUtils.freeAndNil(tempRef_Tag);
                        Tag = (TElASN1SimpleTag) tempRef_Tag[0];
                    }
                    break;
                case pstPKCS7SHA1:
                    Signer = new TElMessageSigner(null);
                    try {

                        Signer.setCryptoProviderManager(frame.owner.FCryptoProviderManager);

                        Signer.setCertStorage(frame.owner.FCertStorage);
                        Signer.setIncludeCertificates(true);
                        Signer.setHashAlgorithm(frame.owner.FHashAlgorithm);
                        Signer.setTSPClient(frame.owner.FTSPClient);
                        // A single messageDigest attribute sized for 64 bytes stands in for the
                        // real attributes, so the trial output is at least as large as a real
                        // detached digest attribute of up to 64 bytes.
                        Signer.getAuthenticatedAttributes().setCount(1);
                        Signer.getAuthenticatedAttributes().setAttribute(0, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));

                        // room for the largest supported digest
                        {
                            byte[][] tempRef_HashValue = new byte[1][];
                            tempRef_HashValue[0] = HashValue;
                            SBUtils.setLength(tempRef_HashValue, 64);
                            HashValue = tempRef_HashValue[0];
                        }
                        Signer.getAuthenticatedAttributes().getValue(0).add(SBASN1Tree.formatAttributeValue(0x04, HashValue));

                        TSBInteger.assign(0).fpcDeepCopy(OutSize);
                        // Trial sign of empty input with empty output: only the size reported in
                        // OutSize is used.
                        if (!AsyncMode)
                            Signer.sign(new byte[0], new byte[0], OutSize, frame.owner.getDetached());
                        else
                            Signer.initiateAsyncSign(new byte[0], 0, 0, new byte[0], 0, OutSize, frame.owner.getDetached(), DummyState);
                        // 256 bytes of slack are added on top of the trial size.
                        result = TSBInteger.assign(TSBInteger.plus(OutSize, 256));

                        RevLen = 0;
                        {
                            int[] tempRef_RevLen = new int[1];
                            tempRef_RevLen[0] = RevLen;
                            measureRevocationInfo(frame, tempRef_RevLen);
                            RevLen = tempRef_RevLen[0];
                        }
                        // Revocation data is sized separately because the trial signer carries
                        // none of it.
                        result = result + RevLen;
                    } finally {
                        Object[] tempRef_Signer = new Object[1];
                        tempRef_Signer[0] = Signer;
                        SBUtils.freeAndNil(tempRef_Signer);
                        Signer = (TElMessageSigner) tempRef_Signer[0];
                    }
                    break;
                default:
                    result = 0;
                    break;
            }
        } finally {
            byte[][] tempRef_Cnt2 = new byte[1][];
            tempRef_Cnt2[0] = Cnt;
            SBUtils.releaseArray(tempRef_Cnt2);
            Cnt = tempRef_Cnt2[0];
            byte[][] tempRef_HashValue0 = new byte[1][];
            tempRef_HashValue0[0] = HashValue;
            SBUtils.releaseArray(tempRef_HashValue0);
            HashValue = tempRef_HashValue0[0];
        }
        return result;
    }

    /**
     * Estimates the size of the revocation attribute: each CRL's encoded size, each OCSP response
     * length and each other entry's value plus OID length, each plus 8 bytes, and 32 more for the
     * outer structure; zero when all three lists are empty. E.g. one 1000-byte CRL and one
     * 1500-byte OCSP response give 1008 + 1508 + 32 = 2548.
     */
    public final static void measureRevocationInfo(EstimateFrame frame, int[] RevocationLen) {
        byte[] JunkBuf = new byte[0];

        int RevInfoSize = 0;
        int ItemSize = 0;
        int K = 0;

        RevInfoSize = 0;
        if (((frame.owner.FRevocationInfo.getCRLCount() > 0) || (frame.owner.FRevocationInfo.getOCSPResponseCount() > 0)) || (frame.owner.FRevocationInfo.getOtherInfo().getCount() > 0)) {
            {
                K = 0;
                int stop = frame.owner.FRevocationInfo.getCRLCount() - 1;
                if (K <= stop) {
                    K = K - 1;
                    while (true) {
                        K = K + 1;
                        ItemSize = 0;

                        {
                            int[] tempRef_ItemSize = new int[1];
                            tempRef_ItemSize[0] = ItemSize;
                            // Called with an empty buffer and size 0 only to obtain the encoded
                            // size.
                            frame.owner.FRevocationInfo.getCRL(K).saveToBuffer(JunkBuf, tempRef_ItemSize);
                            ItemSize = tempRef_ItemSize[0];
                        }
                        RevInfoSize = RevInfoSize + ItemSize + 4 + 4;
                        if (K == stop) {
                            break;
                        }
                    }
                }
            }
            {
                K = 0;
                int stop = frame.owner.FRevocationInfo.getOCSPResponseCount() - 1;
                if (K <= stop) {
                    K = K - 1;
                    while (true) {
                        K = K + 1;
                        RevInfoSize = RevInfoSize + (frame.owner.FRevocationInfo.getOCSPResponse(K) != null ? frame.owner.FRevocationInfo.getOCSPResponse(K).length : 0) + 4 + 4;
                        if (K == stop) {
                            break;
                        }
                    }
                }
            }
            {
                K = 0;
                int stop = frame.owner.FRevocationInfo.getOtherInfo().getCount() - 1;
                if (K <= stop) {
                    K = K - 1;
                    while (true) {
                        K = K + 1;
                        RevInfoSize = RevInfoSize + (frame.owner.FRevocationInfo.getOtherInfo().getValue(K) != null ? frame.owner.FRevocationInfo.getOtherInfo().getValue(K).length : 0) + (frame.owner.FRevocationInfo.getOtherInfo().getOID(K) != null ? frame.owner.FRevocationInfo.getOtherInfo().getOID(K).length : 0) + 4 + 4;
                        if (K == stop) {
                            break;
                        }
                    }
                }
            }
            RevInfoSize = RevInfoSize + 32;
        }
        RevocationLen[0] = RevInfoSize;
    }

    /**
     * Adds a timestamp to the existing PKCS#7 signature in FSignature and returns the new
     * encoding; it needs a TSP client (721205) and a parseable signature (721199). The signature
     * is cut to its DER length first, and timestamping follows the two-pass sizing, throwing on a
     * non-zero status.
     */
    @Override
    protected byte[] addSignatureTimestamp() {
        TSBInteger Sz = new TSBInteger();
        byte[] result = new byte[0];
        byte[] SigBuffer = new byte[0];
        byte[] TimestampedSigBuffer = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElMessageSigner Signer = null;
        int SigSize = 0;
        int R = 0;

        if (FTSPClient == null)
            throw new EElPDFPublicKeySecurityHandlerError(721205, "TSP client component not found");

        R = 0;
        try {

            Tag = TElASN1ConstrainedTag.createInstance();
            try {
                SigSize = Tag.loadFromBufferSingle(FSignature);
                if (SigSize == -1)
                    throw new EElPDFPublicKeySecurityHandlerError(721199, "Invalid PKCS#7 data");
                {
                    byte[][] tempRef_SigBuffer = new byte[1][];
                    tempRef_SigBuffer[0] = SigBuffer;
                    SBUtils.setLength(tempRef_SigBuffer, SigSize);
                    SigBuffer = tempRef_SigBuffer[0];
                }
                SBUtils.sbMove(FSignature, 0, SigBuffer, 0, SigSize);
            } finally {
                Object[] tempRef_Tag = new Object[1];
                tempRef_Tag[0] = Tag;
                SBUtils.freeAndNil(tempRef_Tag);
                Tag = (TElASN1ConstrainedTag) tempRef_Tag[0];
            }

            Signer = new TElMessageSigner(null);
            try {
                Signer.setTSPClient(FTSPClient);
                TSBInteger.assign(0).fpcDeepCopy(Sz);
                // The first call with Sz 0 only reports the size of the timestamped message; the
                // second writes it.
                Signer.timestamp(SigBuffer, 0, (SigBuffer != null ? SigBuffer.length : 0), TimestampedSigBuffer, 0, Sz);

                {
                    byte[][] tempRef_TimestampedSigBuffer = new byte[1][];
                    tempRef_TimestampedSigBuffer[0] = TimestampedSigBuffer;
                    SBUtils.setLength(tempRef_TimestampedSigBuffer, TSBInteger.assign(Sz));
                    TimestampedSigBuffer = tempRef_TimestampedSigBuffer[0];
                }
                R = Signer.timestamp(SigBuffer, 0, (SigBuffer != null ? SigBuffer.length : 0), TimestampedSigBuffer, 0, Sz);
                if (R != 0)
                    throw new EElPDFPublicKeySecurityHandlerPKCS7Error("Signing failed (error %d %s)", R, Signer.getErrorInfo());

                {
                    byte[][] tempRef_TimestampedSigBuffer0 = new byte[1][];
                    tempRef_TimestampedSigBuffer0[0] = TimestampedSigBuffer;
                    SBUtils.setLength(tempRef_TimestampedSigBuffer0, TSBInteger.assign(Sz));
                    TimestampedSigBuffer = tempRef_TimestampedSigBuffer0[0];
                }
            } finally {
                Object[] tempRef_Signer = new Object[1];
                tempRef_Signer[0] = Signer;
                SBUtils.freeAndNil(tempRef_Signer);
                Signer = (TElMessageSigner) tempRef_Signer[0];
            }

            result = TimestampedSigBuffer;
        } finally {
            byte[][] tempRef_SigBuffer0 = new byte[1][];
            tempRef_SigBuffer0[0] = SigBuffer;
            SBUtils.releaseArray(tempRef_SigBuffer0);
            SigBuffer = tempRef_SigBuffer0[0];
            byte[][] tempRef_TimestampedSigBuffer1 = new byte[1][];
            tempRef_TimestampedSigBuffer1[0] = TimestampedSigBuffer;
            SBUtils.releaseArray(tempRef_TimestampedSigBuffer1);
            TimestampedSigBuffer = tempRef_TimestampedSigBuffer1[0];
        }
        return result;
    }

    /**
     * Fills display strings for the signer certificate, chosen as the first private-key
     * certificate in FCertStorage, else its first certificate. Header takes the common name, else
     * organization, else e-mail, and stays unchanged when all three are empty; SignerInfo lists
     * CN, C, O and E lines joined by CR LF, then other subject RDN entries until four lines exist.
     * Without any certificate fixed unknown-signer strings are used, and the result is true in
     * every case.
     */
    @Override
    protected boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo) {
        String WS = "";
        boolean result = false;
        TElX509Certificate Cert = null;
        int I = 0;
        int Count = 0;

        Cert = null;

        if (FCertStorage != null) {
            {
                I = 0;
                int stop = FCertStorage.getCount() - 1;
                if (I <= stop) {
                    I = I - 1;
                    while (true) {
                        I = I + 1;
                        if (FCertStorage.getCertificate(I).getPrivateKeyExists()) {
                            Cert = FCertStorage.getCertificate(I);
                            break;
                        }
                        if (I == stop) {
                            break;
                        }
                    }
                }
            }
        }

        // Falls back to the first certificate when none has a private key, e.g. for display before
        // signing.
        if ((Cert == null) && (FCertStorage != null)) {
            if (FCertStorage.getCount() > 0) {
                Cert = FCertStorage.getCertificate(0);
            }
        }
        if (Cert != null) {
            if ((Cert.getSubjectName().CommonName == null ? 0 : Cert.getSubjectName().CommonName.length()) <= 0) {
                if ((Cert.getSubjectName().Organization == null ? 0 : Cert.getSubjectName().Organization.length()) <= 0) {
                    if ((Cert.getSubjectName().EMailAddress == null ? 0 : Cert.getSubjectName().EMailAddress.length()) > 0) {
                        Header[0] = Cert.getSubjectName().EMailAddress;
                    }
                } else {
                    Header[0] = Cert.getSubjectName().Organization;
                }
            } else {
                Header[0] = Cert.getSubjectName().CommonName;
            }
            SignerInfo[0] = "";
            Count = 0;

            if ((Cert.getSubjectName().CommonName == null ? 0 : Cert.getSubjectName().CommonName.length()) > 0) {
                SignerInfo[0] = SignerInfo[0] + "CN=" + Cert.getSubjectName().CommonName;
                Count = Count + 1;
            }
            if ((Cert.getSubjectName().Country == null ? 0 : Cert.getSubjectName().Country.length()) > 0) {
                if (SignerInfo[0].length() > 0) {
                    SignerInfo[0] = SignerInfo[0] + "\r\n";
                }
                SignerInfo[0] = SignerInfo[0] + "C=" + Cert.getSubjectName().Country;
                Count = Count + 1;
            }
            if ((Cert.getSubjectName().Organization == null ? 0 : Cert.getSubjectName().Organization.length()) > 0) {
                if (SignerInfo[0].length() > 0) {
                    SignerInfo[0] = SignerInfo[0] + "\r\n";
                }
                SignerInfo[0] = SignerInfo[0] + "O=" + Cert.getSubjectName().Organization;
                Count = Count + 1;
            }
            if ((Cert.getSubjectName().EMailAddress == null ? 0 : Cert.getSubjectName().EMailAddress.length()) > 0) {
                if (SignerInfo[0].length() > 0) {
                    SignerInfo[0] = SignerInfo[0] + "\r\n";
                }
                SignerInfo[0] = SignerInfo[0] + "E=" + Cert.getSubjectName().EMailAddress;
                Count = Count + 1;
            }
            // up to four subject components in total
            {
                I = 0;
                int stop = Cert.getSubjectRDN().getCount() - 1;
                if (I <= stop) {
                    I = I - 1;
                    while (true) {
                        I = I + 1;
                        // Counted before each extra entry, so a subject with CN and O already
                        // present gets at most two more lines.
                        if (Count >= 4) {
                            break;
                        }
                        // Entries of the four types printed above are skipped to avoid listing
                        // them twice.
                        if ((!SBUtils.compareContent(Cert.getSubjectRDN().getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME))) && (!SBUtils.compareContent(Cert.getSubjectRDN().getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_COUNTRY))) && (!SBUtils.compareContent(Cert.getSubjectRDN().getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION))) && (!SBUtils.compareContent(Cert.getSubjectRDN().getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL)))) {
                            if (SignerInfo[0].length() > 0) {
                                SignerInfo[0] = SignerInfo[0] + "\r\n";
                            }
                            SignerInfo[0] = SignerInfo[0] + SBStrUtils.oidToStr(Cert.getSubjectRDN().getOID(I)) + "=";
                            WS = SBRDN.getRDNStringValue(Cert.getSubjectRDN(), I);
                            SignerInfo[0] = SignerInfo[0] + (WS != null ? WS : "");
                            Count = Count + 1;
                        }
                        if (I == stop) {
                            break;
                        }
                    }
                }
            }
            // Reports the key size from getPublicKeySize with a fixed RSA label, e.g. RSA/2048
            // bits.
            AlgoInfo[0] = "RSA/" + SBStrUtils.intToStr(Cert.getPublicKeySize()) + " bits";
            result = true;
        } else {
            Header[0] = "Unknown Signer";
            SignerInfo[0] = "Unknown Signer";
            AlgoInfo[0] = "Unknown Algorithm";
            result = true;
        }
        return result;
    }

    @Override
    protected byte[] updateSignature(TSBBoolean SignatureValueChanged, TSBBoolean DocumentChanged) {
        byte[] result = new byte[0];

        // Updating an existing signature is not offered by this handler; every call throws 721203.
        throw new EElPDFPublicKeySecurityHandlerError(721203, "Unsupported feature");
    }

    @Override
    protected boolean isEncryptionFormatSupported(String Format) {
        boolean result = false;
        // Accepts exactly the three encryption subfilters loadCustomEncryptionProps parses.
        if (((system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.s3") == 0) || (system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.s4") == 0)) || (system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.s5") == 0)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected boolean isSignatureFormatSupported(String Format) {
        boolean result = false;
        // Accepts exactly the three signature subfilters validateHash dispatches on.
        if ((system.fpc_unicodestr_compare_equal(Format, "adbe.x509.rsa_sha1") == 0) || (system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.detached") == 0) || (system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.sha1") == 0)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void initialize() {
        // Calls the base class first, then creates the owned lists, certificate storage and
        // revocation info that finalizeHandler frees. Defaults are the PKCS#1 type, hash 28929,
        // detached true, no cert storage or TSP client, and all key state cleared.
        super.initialize();
        FRecipientGroups = new ArrayList();
        FCertificates = new TElMemoryCertStorage(null);
        FKeyDecrypted = false;
        FKeyCalculated = false;

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FRecipientBlob;
            SBUtils.setLength(Rref, 0);
            FRecipientBlob = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FStreamKey;
            SBUtils.setLength(Rref, 0);
            FStreamKey = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FSeed;
            SBUtils.setLength(Rref, 0);
            FSeed = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FSignature;
            SBUtils.setLength(Rref, 0);
            FSignature = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FHashInput;
            SBUtils.setLength(Rref, 0);
            FHashInput = Rref[0];
        }

        FSignatureType = TSBPDFPublicKeySignatureType.pstX509RSASHA1;
        FGenerating = false;
        FHashAlgorithm = 28929;
        setTSPClient(null);
        FTimestamps = new ArrayList();
        FIgnoreTimestampFailure = false;
        FDetached = true;
        FRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FCertIDs = new ArrayList();
        FLastValidationResult = 0;
        FAsyncState = null;
        FCertStorage = null;
        FHashFunction = null;
        FPDFFile = null;
        FSubfilter = SBStrUtils.EmptyString;
        FAlgorithm = 0;
        FLength = 0;
        FSubfilterInt = 0;
        FCalcHash = false;
    }

    @Override
    protected void finalizeHandler() {
        // Frees list contents before the lists themselves, then releases the byte arrays and drops
        // the external references; the base class is finalized last.
        clearTimestamps();
        clearRecipientGroups();
        clearCertIDs();
        Object[] tempRef_FRecipientGroups = new Object[1];
        tempRef_FRecipientGroups[0] = FRecipientGroups;
        SBUtils.freeAndNil(tempRef_FRecipientGroups);
        FRecipientGroups = (ArrayList) tempRef_FRecipientGroups[0];
        Object[] tempRef_FCertificates = new Object[1];
        tempRef_FCertificates[0] = FCertificates;
        SBUtils.freeAndNil(tempRef_FCertificates);
        FCertificates = (TElMemoryCertStorage) tempRef_FCertificates[0];
        Object[] tempRef_FCertIDs = new Object[1];
        tempRef_FCertIDs[0] = FCertIDs;
        SBUtils.freeAndNil(tempRef_FCertIDs);
        FCertIDs = (ArrayList) tempRef_FCertIDs[0];
        Object[] tempRef_FTimestamps = new Object[1];
        tempRef_FTimestamps[0] = FTimestamps;
        SBUtils.freeAndNil(tempRef_FTimestamps);
        FTimestamps = (ArrayList) tempRef_FTimestamps[0];
        Object[] tempRef_FRevocationInfo = new Object[1];
        tempRef_FRevocationInfo[0] = FRevocationInfo;
        SBUtils.freeAndNil(tempRef_FRevocationInfo);
        FRevocationInfo = (TElPDFPublicKeyRevocationInfo) tempRef_FRevocationInfo[0];
        Object[] tempRef_FHashFunction = new Object[1];
        tempRef_FHashFunction[0] = FHashFunction;
        SBUtils.freeAndNil(tempRef_FHashFunction);
        FHashFunction = (TElHashFunction) tempRef_FHashFunction[0];

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FRecipientBlob;
            SBUtils.releaseArray(Rref);
            FRecipientBlob = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FStreamKey;
            SBUtils.releaseArray(Rref);
            FStreamKey = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FSeed;
            SBUtils.releaseArray(Rref);
            FSeed = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FSignature;
            SBUtils.releaseArray(Rref);
            FSignature = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FHashInput;
            SBUtils.releaseArray(Rref);
            FHashInput = Rref[0];
        }

        {
            String[] Rref = new String[1];
            Rref[0] = FSubfilter;
            SBUtils.releaseString(Rref);
            FSubfilter = Rref[0];
        }

        FPDFFile = null;
        FAsyncState = null;
        setTSPClient(null);
        super.finalizeHandler();
    }

    /**
     * Prepares a new encryption: picks the subfilter, creates a 20-byte random seed and, per
     * recipient group, envelopes seed plus that group's permissions for the group's recipients.
     * Each envelope is stored in its group and appended to FRecipientBlob, which together with
     * FSeed determines the key produceStreamKey derives. Requires at least one recipient,
     * supported key encryption algorithms, and equal string and stream algorithms among the three
     * accepted codes.
     */
    @Override
    protected void initializeEncryption(TElPDFFile F) {
        TSBInteger OutSize = new TSBInteger();
        byte[] Seed = new byte[0];
        byte[] TmpBuf = new byte[0];
        TElMessageEncryptor Enc = null;
        TElMemoryCertStorage Store = null;
        int Perms = 0;
        int OldSize = 0;
        int CertCount = 0;
        int I = 0;
        int K = 0;
        int R = 0;

        super.initializeEncryption(F);
        FPDFFile = F;
        // From here produceStreamKey uses FSeed instead of decrypting a recipient seed.
        FGenerating = true;
        // Subfilter 4 is used only for stream algorithm 28673 when metadata is encrypted or
        // absent; every other case uses 5.
        if (getStreamEncryptionAlgorithm() == 28673) {
            if (FEncryptMetadata || (FMetadata == null)) {
                FSubfilterInt = 4;
            } else {
                FSubfilterInt = 5;
            }
        } else {
            FSubfilterInt = 5;
        }

        {
            byte[][] tempRef_Seed = new byte[1][];
            tempRef_Seed[0] = FSeed;
            SBUtils.setLength(tempRef_Seed, 20);
            FSeed = tempRef_Seed[0];
        }
        // The seed is filled with fresh random bytes on every call, so each initialization yields
        // a new key.
        SBRandom.sbRndGenerate(FSeed, 0, (FSeed != null ? FSeed.length : 0));

        // Stops as soon as any group has a recipient; only the existence of one matters, and
        // 721206 is thrown when none exists.
        CertCount = 0;
        {
            I = 0;
            int stop = getRecipientGroupCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    CertCount = CertCount + getRecipientGroup(I).getRecipientCount();
                    if (CertCount > 0) {
                        break;
                    }
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
        if (CertCount == 0)
            throw new EElPDFPublicKeySecurityHandlerError(721206, "No proper certificate for encryption found");

        try {

            {
                byte[][] tempRef_FRecipientBlob = new byte[1][];
                tempRef_FRecipientBlob[0] = FRecipientBlob;
                // The blob is rebuilt from scratch so envelopes from an earlier initialization
                // don't remain in the key input.
                SBUtils.setLength(tempRef_FRecipientBlob, 0);
                FRecipientBlob = tempRef_FRecipientBlob[0];
            }
            Enc = new TElMessageEncryptor(null);
            Store = new TElMemoryCertStorage(null);
            try {
                Enc.setCryptoProviderManager(FCryptoProviderManager);
                {
                    I = 0;
                    int stop0 = getRecipientGroupCount() - 1;
                    if (I <= stop0) {
                        I = I - 1;
                        while (true) {
                            I = I + 1;
                            // The store is reused per group, so each envelope is encrypted only
                            // for that group's own recipients.
                            Store.clear();
                            {
                                K = 0;
                                int stop1 = getRecipientGroup(I).getRecipientCount() - 1;
                                if (K <= stop1) {
                                    K = K - 1;
                                    while (true) {
                                        K = K + 1;
                                        Store.add(getRecipientGroup(I).getRecipient(K), true);
                                        if (K == stop1) {
                                            break;
                                        }
                                    }
                                }
                            }
                            Enc.setCertStorage(Store);
                            Enc.setAlgorithm(getRecipientGroup(I).getKeyEncryptionAlgorithm());
                            // Only algorithm codes 28673 through 28679 are accepted; any other
                            // throws 721207.
                            switch (Enc.getAlgorithm()) {
                                case 28673:
                                case 28674:
                                case 28675:
                                case 28676:
                                case 28677:
                                case 28678:
                                case 28679:
                                    break;
                                default:
                                    throw new EElPDFPublicKeySecurityHandlerError(721207, "Unsupported key encryption algorithm: %d", Enc.getAlgorithm());
                            }
                            Enc.setUseUndefSize(false);

                            // seed followed by the group's permission flags
                            Seed = FSeed;
                            {
                                // Seed is resized through its own reference, so the FSeed field
                                // keeps its 20 bytes while the enveloped plaintext becomes 24,
                                // with the four permission bytes at offsets 20 to 23.
                                byte[][] Aref = new byte[1][];
                                Aref[0] = Seed;
                                SBUtils.setLength(Aref, (Seed != null ? Seed.length : 0) + 4);
                                Seed = Aref[0];
                            }
                            // Permissions are saved per group, so groups with different rights get
                            // different envelopes while sharing one seed.
                            Perms = getRecipientGroup(I).getPermissions().save(3, true);
                            SBUtils.sbMove(SBPDFUtils.intToByteArray(Perms, true), 0, Seed, (Seed != null ? Seed.length : 0) - 4, 4);
                            // Implicit content encoding is enabled only for subfilter 5.
                            if (FSubfilterInt != 5) {
                                Enc.setUseImplicitContentEncoding(false);
                            } else {
                                Enc.setUseImplicitContentEncoding(true);
                            }
                            TSBInteger.assign(0).fpcDeepCopy(OutSize);
                            // The first encrypt call with OutSize 0 only reports the envelope
                            // size; the second writes it and its status decides success.
                            Enc.encrypt(Seed, TmpBuf, OutSize);

                            {
                                byte[][] tempRef_TmpBuf = new byte[1][];
                                tempRef_TmpBuf[0] = TmpBuf;
                                SBUtils.setLength(tempRef_TmpBuf, TSBInteger.assign(OutSize));
                                TmpBuf = tempRef_TmpBuf[0];
                            }
                            R = Enc.encrypt(Seed, TmpBuf, OutSize);
                            if (R != 0)
                                throw new EElPDFPublicKeySecurityHandlerError(721208, R, "Encryption failed (error %d)", R);

                            {
                                byte[][] tempRef_TmpBuf0 = new byte[1][];
                                tempRef_TmpBuf0[0] = TmpBuf;
                                SBUtils.setLength(tempRef_TmpBuf0, TSBInteger.assign(OutSize));
                                TmpBuf = tempRef_TmpBuf0[0];
                            }
                            ((TElPDFPublicKeyRecipientGroup) FRecipientGroups.getItem(I)).setRecipientBlob(TmpBuf);
                            // Each envelope is also appended in group order to FRecipientBlob, the
                            // bytes produceStreamKey hashes; e.g. envelopes of 300 and 420 bytes
                            // give a 720-byte blob with the second starting at offset 300.
                            OldSize = (FRecipientBlob != null ? FRecipientBlob.length : 0);

                            {
                                byte[][] tempRef_FRecipientBlob0 = new byte[1][];
                                tempRef_FRecipientBlob0[0] = FRecipientBlob;
                                SBUtils.setLength(tempRef_FRecipientBlob0, OldSize + TSBInteger.assign(OutSize));
                                FRecipientBlob = tempRef_FRecipientBlob0[0];
                            }
                            SBUtils.sbMove(TmpBuf, 0, FRecipientBlob, OldSize, TSBInteger.assign(OutSize));
                            if (I == stop0) {
                                break;
                            }
                        }
                    }
                }
            } finally {
                Object[] tempRef_Enc = new Object[1];
                tempRef_Enc[0] = Enc;
                SBUtils.freeAndNil(tempRef_Enc);
                Enc = (TElMessageEncryptor) tempRef_Enc[0];
                Object[] tempRef_Store = new Object[1];
                tempRef_Store[0] = Store;
                SBUtils.freeAndNil(tempRef_Store);
                Store = (TElMemoryCertStorage) tempRef_Store[0];
            }
        } finally {
            byte[][] tempRef_TmpBuf1 = new byte[1][];
            tempRef_TmpBuf1[0] = TmpBuf;
            SBUtils.releaseArray(tempRef_TmpBuf1);
            TmpBuf = tempRef_TmpBuf1[0];
        }

        // String and stream algorithms must be equal and one of 28673, 28677 or 28679; 28679
        // yields 256-bit keys, the other two 128.
        if (getStringEncryptionAlgorithm() == getStreamEncryptionAlgorithm()) {
            switch (getStreamEncryptionAlgorithm()) {
                case 28673:
                case 28677:
                case 28679:
                    break;
                default:
                    throw new EElPDFPublicKeySecurityHandlerError(721159, "Unsupported algorithm: %d", getStreamEncryptionAlgorithm());
            }
            if (getStreamEncryptionAlgorithm() != 28679) {
                FLength = 128;
            } else {
                FLength = 256;
            }
        } else {
            throw new EElPDFPublicKeySecurityHandlerError(721203, "Unsupported feature");
        }
    }

    /**
     * Rebuilds the recipient groups from a Recipients array: every item must be a PDF string that
     * parses as a PKCS#7 message, else 721187. Every string's bytes are appended to FRecipientBlob
     * in order, but only enveloped messages with content type ordinal 2 create a group; such a
     * message is passed to the new group and not freed here, while other messages are freed.
     */
    protected final void extractRecipients(TElPDFArray Recipients) {
        byte[] Str = new byte[0];
        TElPKCS7Message Msg = null;
        TElPDFPublicKeyRecipientGroup Group = null;
        int I = 0;
        int OldLen = 0;

        // Existing groups and the old blob are discarded first, so loading never mixes recipients
        // from two sources.
        clearRecipientGroups();
        {
            byte[][] tempRef_FRecipientBlob = new byte[1][];
            tempRef_FRecipientBlob[0] = FRecipientBlob;
            SBUtils.setLength(tempRef_FRecipientBlob, 0);
            FRecipientBlob = tempRef_FRecipientBlob[0];
        }

        try {
            {
                I = 0;
                int stop = (int) (Recipients.getCount() - 1);
                if (I <= stop) {
                    I = I - 1;
                    while (true) {
                        I = I + 1;
                        if (Recipients.getItems(I) instanceof TElPDFString) {
                            {
                                byte[] tempVar1 = SBUtils.bytesOfString(((TElPDFString) Recipients.getItems(I)).getStr());
                                Str = tempVar1;
                            }

                            // Appended before parsing, so strings that turn out not to be
                            // enveloped data still count toward the key digest.
                            OldLen = (FRecipientBlob != null ? FRecipientBlob.length : 0);
                            {
                                byte[][] tempRef_FRecipientBlob0 = new byte[1][];
                                tempRef_FRecipientBlob0[0] = FRecipientBlob;
                                SBUtils.setLength(tempRef_FRecipientBlob0, OldLen + (Str != null ? Str.length : 0));
                                FRecipientBlob = tempRef_FRecipientBlob0[0];
                            }
                            SBUtils.sbMove(Str, 0, FRecipientBlob, OldLen, Str != null ? Str.length : 0);
                            Msg = new TElPKCS7Message();
                            // A string that fails to parse aborts the whole extraction with
                            // 721187; groups added so far stay in the list.
                            if (Msg.loadFromBuffer(Str) == 0) {
                                // only enveloped data describes a recipient group
                                if (Msg.getContentType().fpcOrdinal() == 2) {
                                    Group = new TElPDFPublicKeyRecipientGroup(Msg, this);
                                    FRecipientGroups.add(Group);
                                } else {
                                    Object[] tempRef_Msg = new Object[1];
                                    tempRef_Msg[0] = Msg;
                                    SBUtils.freeAndNil(tempRef_Msg);
                                    Msg = (TElPKCS7Message) tempRef_Msg[0];
                                }
                            } else {
                                throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
                            }
                        } else {
                            throw new EElPDFPublicKeySecurityHandlerError(721187, "Invalid security handler information");
                        }
                        if (I == stop) {
                            break;
                        }
                    }
                }
            }
        } finally {
            byte[][] tempRef_Str = new byte[1][];
            tempRef_Str[0] = Str;
            SBUtils.releaseArray(tempRef_Str);
            Str = tempRef_Str[0];
        }
    }

    @Override
    protected boolean isSignatureHandler() {
        boolean result = false;
        // The handler can sign and verify as well as encrypt.
        result = true;
        return result;
    }

    @Override
    protected boolean isEncryptionHandler() {
        boolean result = false;
        result = true;
        return result;
    }

    @Override
    protected void preInitializeSigning(TElPDFFile F) {
        // Only records the file that signing objects are created in.
        FPDFFile = F;
    }

    @Override
    protected void initializeSigning(TElPDFFile F) {
        // Signing hashes the data instead of collecting it raw.
        FCalcHash = true;
    }

    @Override
    protected void initializeVerifying(TElPDFFile F) {
        // Timestamps are cleared here because validateHashPKCS7Detached only appends to them.
        FCalcHash = true;
        clearTimestamps();
    }

    @Override
    public void reset() {
        // Returns key, signature and recipient data to their post-initialize values, freeing owned
        // groups, IDs, timestamps and the hash object. FDetached, FCalcHash, FCertStorage,
        // FCertificates, the TSP client, revocation info and the subfilter and length fields are
        // left as they are.
        super.reset();
        clearTimestamps();
        clearRecipientGroups();
        clearCertIDs();
        FKeyDecrypted = false;
        FKeyCalculated = false;

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FRecipientBlob;
            SBUtils.setLength(Rref, 0);
            FRecipientBlob = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FStreamKey;
            SBUtils.setLength(Rref, 0);
            FStreamKey = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FSeed;
            SBUtils.setLength(Rref, 0);
            FSeed = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FSignature;
            SBUtils.setLength(Rref, 0);
            FSignature = Rref[0];
        }

        {
            byte[][] Rref = new byte[1][];
            Rref[0] = FHashInput;
            SBUtils.setLength(Rref, 0);
            FHashInput = Rref[0];
        }

        FSignatureType = TSBPDFPublicKeySignatureType.pstX509RSASHA1;
        FGenerating = false;
        FHashAlgorithm = 28929;
        {
            Object[] tempRef_FHashFunction = new Object[1];
            tempRef_FHashFunction[0] = FHashFunction;
            SBUtils.freeAndNil(tempRef_FHashFunction);
            FHashFunction = (TElHashFunction) tempRef_FHashFunction[0];
        }
        FLastValidationResult = 0;
    }

    public final int addRecipientGroup() {
        int result = 0;
        TElPDFPublicKeyRecipientGroup Group = null;

        // Adds an empty group and returns the index reported by the list's add.
        Group = new TElPDFPublicKeyRecipientGroup();
        result = FRecipientGroups.add(Group);
        return result;
    }

    public final void removeRecipientGroup(int Index) {
        // Throws 720899 for an index outside 0 to count-1; otherwise frees the group before
        // removing it from the list.
        if ((Index < 0) || (FRecipientGroups.getCount() <= Index))
            throw new EElPDFPublicKeySecurityHandlerError(720899, "Index out of bounds (%d)", Index);
        ((TElPDFPublicKeyRecipientGroup) FRecipientGroups.getItem(Index)).Free();
        FRecipientGroups.removeAt(Index);
    }

    /**
     * Frees every group, nulls its slot and then empties the list; called before recipients are
     * reloaded and on finalization.
     */
    public final void clearRecipientGroups() {
        int I = 0;

        {
            I = 0;
            int stop = FRecipientGroups.getCount() - 1;
            if (I <= stop) {
                I = I - 1;
                while (true) {
                    I = I + 1;
                    ((TElPDFPublicKeyRecipientGroup) FRecipientGroups.getItem(I)).Free();
                    FRecipientGroups.setItem(I, null);
                    if (I == stop) {
                        break;
                    }
                }
            }
        }
        FRecipientGroups.clear();
    }

    @Override
    public String getName() {
        // Fixed handler name, written as Filter when no custom name is set.
        String result = "";
        result = "EldoS.ObnoRix";
        return result;
    }

    @Override
    public String getDescription() {
        String result = "";
        result = "Adobe PKCS#7 encryption";
        return result;
    }

    /**
     * Finds the signer's certificate in FCertificates. For PKCS#1 it is simply the first
     * certificate; for PKCS#7 each signer ID collected during verification is looked up in turn
     * and the first hit is returned. Returns null when nothing matches, including before any
     * PKCS#7 verification has filled FCertIDs.
     */
    public TElX509Certificate getSignerCertificate() {
        TElX509Certificate result = null;
        TElPKCS7Issuer CertID = null;
        TElCertificateLookup Lookup = null;
        int i = 0;
        int Idx = 0;

        result = null;
        if (getSignatureType() == TSBPDFPublicKeySignatureType.pstX509RSASHA1) {
            if (FCertificates.getCount() > 0) {
                result = FCertificates.getCertificate(0);
            }
        } else {
            Lookup = new TElCertificateLookup(null);
            try {
                {
                    i = 0;
                    int stop = FCertIDs.getCount() - 1;
                    if (i <= stop) {
                        i = i - 1;
                        while (true) {
                            i = i + 1;
                            CertID = (TElPKCS7Issuer) FCertIDs.getItem(i);
                            // Options and criteria are set for each ID; issuer type ordinal 1
                            // selects subject key identifier matching, any other type matches
                            // issuer name plus serial number.
                            Lookup.setOptions((short) 3);
                            if (CertID.getIssuerType().fpcOrdinal() != 1) {
                                Lookup.getIssuerRDN().assign(CertID.getIssuer());
                                Lookup.setSerialNumber(CertID.getSerialNumber());
                                Lookup.setCriteria(1025);
                            } else {
                                Lookup.setSubjectKeyIdentifier(CertID.getSubjectKeyIdentifier());
                                Lookup.setCriteria(128);
                            }
                            Idx = FCertificates.findFirst(Lookup);
                            if (Idx >= 0) {
                                result = FCertificates.getCertificate(Idx);
                                break;
                            }
                            if (i == stop) {
                                break;
                            }
                        }
                    }
                }
            } finally {
                Object[] tempRef_Lookup = new Object[1];
                tempRef_Lookup[0] = Lookup;
                SBUtils.freeAndNil(tempRef_Lookup);
                Lookup = (TElCertificateLookup) tempRef_Lookup[0];
            }
        }
        return result;
    }

    public TElCustomCertStorage getCertStorage() {
        TElCustomCertStorage result = null;
        // The caller's storage, which this handler never frees.
        result = FCertStorage;
        return result;
    }

    public void setCertStorage(TElCustomCertStorage value) {
        FCertStorage = value;
    }

    public TElMemoryCertStorage getCertificates() {
        TElMemoryCertStorage result = null;
        result = FCertificates;
        return result;
    }

    public TSBPDFPublicKeySignatureType getSignatureType() {
        TSBPDFPublicKeySignatureType result;
        result = TSBPDFPublicKeySignatureType.pstX509RSASHA1;
        result = FSignatureType;
        return result;
    }

    public void setSignatureType(TSBPDFPublicKeySignatureType value) {
        FSignatureType = value;
    }

    public int getHashAlgorithm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public void setHashAlgorithm(int value) {
        FHashAlgorithm = value;
    }

    public boolean getDetached() {
        boolean result = false;
        result = FDetached;
        return result;
    }

    public void setDetached(boolean value) {
        FDetached = value;
    }

    public TElPDFPublicKeyRevocationInfo getRevocationInfo() {
        TElPDFPublicKeyRevocationInfo result = null;
        result = FRevocationInfo;
        return result;
    }

    public int getLastValidationResult() {
        int result = 0;
        result = FLastValidationResult;
        return result;
    }

    public byte[] getSignatureContents() {
        byte[] result = new byte[0];
        // Returns the FSignature array itself, so changes made by the caller show up in the
        // handler's signature bytes.
        result = FSignature;
        return result;
    }

    public TElCustomTSPClient getTSPClient() {
        TElCustomTSPClient result = null;
        result = FTSPClient;
        return result;
    }

    /**
     * Stores the reference only; finalizeHandler just drops it again.
     */
    public final void setTSPClient(TElCustomTSPClient value) {
        FTSPClient = value;
    }

    public final int getTimestampCount() {
        int result = 0;
        result = FTimestamps.getCount();
        return result;
    }

    public final int getCertIDCount() {
        int result = 0;
        result = FCertIDs.getCount();
        return result;
    }

    public boolean getIgnoreTimestampFailure() {
        boolean result = false;
        result = FIgnoreTimestampFailure;
        return result;
    }

    public void setIgnoreTimestampFailure(boolean value) {
        FIgnoreTimestampFailure = value;
    }

    public final int getRecipientGroupCount() {
        int result = 0;
        result = FRecipientGroups.getCount();
        return result;
    }

    public final TElPKCS7Issuer getCertIDs(int Index) {
        TElPKCS7Issuer result = null;
        // Signer IDs come from the last PKCS#7 verification and stay owned by the handler.
        result = (TElPKCS7Issuer) FCertIDs.getItem(Index);
        return result;
    }

    public final TElClientTSPInfo getTimestamp(int Index) {
        TElClientTSPInfo result = null;
        result = (TElClientTSPInfo) FTimestamps.getItem(Index);
        return result;
    }

    public final TElPDFPublicKeyRecipientGroup getRecipientGroup(int Index) {
        TElPDFPublicKeyRecipientGroup result = null;
        result = (TElPDFPublicKeyRecipientGroup) FRecipientGroups.getItem(Index);
        return result;
    }

    public TElPDFPublicKeySecurityHandler() {
    }

    // appended to the key digest when metadata is left unencrypted
    static int streamKeyTrailer;
    /**
     * 128 × 1024 = 131072 bytes of extra space handed to the PKCS#7 signer in signHashPKCS7.
     */
    static int defaultSignerExtraSpace;

    /**
     * Wraps a reflective method reference so create can call the factory through it and cast the
     * result to this handler type.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProcVar() {
        }

        public final TElPDFPublicKeySecurityHandler invoke() {
            TElPDFPublicKeySecurityHandler result = null;
            result = (TElPDFPublicKeySecurityHandler) invokeObjectFunc(new Object[0]);
            return result;
        }
    }

    /**
     * Ignores the class argument and always builds a plain handler of this type.
     */
    public static TElPDFPublicKeySecurityHandler create__fpcvirtualclassmethod__(Class<? extends TElPDFSecurityHandler> c) {
        TElPDFPublicKeySecurityHandler result = null;
        result = new TElPDFPublicKeySecurityHandler();
        return result;
    }

    public static TElPDFPublicKeySecurityHandler create(Class<? extends TElPDFSecurityHandler> c) {
        VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
        TElPDFPublicKeySecurityHandler result = null;
        // Binds the factory above by name with one Class parameter, then invokes it to obtain a
        // new handler.
        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }


    /**
     * Sets both static values; the static initializer below calls it when the class loads, so they
     * are ready before any instance uses them.
     */
    public static void fpc_init_typed_consts_helper() {
        streamKeyTrailer = -1;
        defaultSignerExtraSpace = 128 * 1024;
    }

    static {
        fpc_init_typed_consts_helper();
    }
}
