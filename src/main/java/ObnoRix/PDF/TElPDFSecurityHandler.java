package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBMD;
import ObnoRix.Base.SBRC4;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TMessageDigest128;
import ObnoRix.Base.TRC4Context;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.TObject;

/**
 * Base security handler that derives per-object keys and runs RC4 or AES-CBC over the strings and
 * streams of a PDF document. One object is processed at a time, because the cipher state is kept
 * in fields.
 */
public class TElPDFSecurityHandler extends TSBBaseObject
{
	/// <summary>
	/// Reference to the associated document.
	/// </summary>
	protected TElPDFDocument FDocument;
	
	/// <summary>
	/// The Metadata stream of the document.
	/// </summary>
	protected TElPDFStream FMetadata;
	ArrayList FIgnoredObjects;
	
	protected ArrayList FSigContents;
	
	/// <summary>
	/// Specifies the filter length in bits.
	/// </summary>
	protected int FFilterLength = 128;
	
	/// <summary>
	/// The encryption filter version.
	/// </summary>
	protected int FFilterV = 2;
	protected boolean FEncryptMetadata;
	/// <summary>
	/// Specifies the encryption algorithm for streams.
	/// </summary>
	protected int FStreamEncryptionAlgorithm;
	/// <summary>
	/// Specifies the encryption algorithm for strings.
	/// </summary>
	protected int FStringEncryptionAlgorithm;
	/// <summary>
	/// Specifies the key size for streams, in bits.
	/// </summary>
	protected int FStreamEncryptionKeyBits;
	/// <summary>
	/// Specifies the key size for strings, in bits.
	/// </summary>
	protected int FStringEncryptionKeyBits;
	/**
	 * Running RC4 keystream for the current object. Blocks must be passed in order because each
	 * call continues from the previous position.
	 */
	TRC4Context FRC4Context = new TRC4Context();
	TElSymmetricCrypto FCrypto;
	TElSymmetricKeyMaterial FKeyMaterial;
	/**
	 * Ciphertext received by decryptBlockAES but not yet decrypted. It is carried between calls
	 * and emptied by beginDecryptionAES.
	 */
	byte[] FSpool;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	boolean FHashAnnots;
	
	/// <summary>
	/// Helper field to store any custom information, associated with the security handler.
	/// </summary>
	protected TObject FTag;
	ArrayList FHashedObjects;
	TSBPDFSecurityHandlerEncryptionMethod FStringEncryptionMethod;
	TSBPDFSecurityHandlerEncryptionMethod FStreamEncryptionMethod ;
	String FCustomName;
	
	/**
	 * Only streams and strings carry their own key. Any other object type is rejected.
	 */
	final void beginDecryptionRC4(TElPDFObject obj)
	{
		byte[] key;
		int alg;
		
		key = new byte[0];
		alg = 0;
		if (!(obj instanceof TElPDFStream)) {
			if (!(obj instanceof TElPDFString))
				throw new EElPDFSecurityHandlerError(721193, "Object is not encrypted");
			else
				alg = FStringEncryptionAlgorithm;
		}
		else alg = FStreamEncryptionAlgorithm;
		key = generateStreamEncryptionKey(obj, alg);
		try {
			SBRC4.initialize(FRC4Context, key);
		} finally {
			byte[][] keyHolder = new byte[][] {key};
			SBUtils.releaseArray(keyHolder, true);
			key = keyHolder[0];
		}
	}
	
	final boolean decryptBlockRC4(byte[] inBuffer, int inStartIndex, int inCount, byte[][] outBuffer, int outStartIndex, int[] outCount)
	{
		byte[] inBuf;
		byte[] outBuf;
		boolean result;
		
		inBuf = new byte[0];
		outBuf = new byte[0];
		// RC4 output is exactly as long as its input, so the caller's buffer must hold inCount
		// bytes.
		if (outCount[0] < inCount)
			result = false;
		else {
			byte[][] inBufHolder = new byte[][] {inBuf};
			SBUtils.setLength(inBufHolder, inCount);
			inBuf = inBufHolder[0];
			byte[][] outBufHolder = new byte[][] {outBuf};
			SBUtils.setLength(outBufHolder, inCount);
			outBuf = outBufHolder[0];
			try {
				SBUtils.sbMove(inBuffer, inStartIndex, inBuf, 0, inCount);
				outBufHolder[0] = outBuf;
				result = SBRC4.decrypt(FRC4Context, inBuf, outBufHolder, inCount);
				outBuf = outBufHolder[0];
				SBUtils.sbMove(outBuf, 0, outBuffer[0], outStartIndex, inCount);
			} finally {
				inBufHolder[0] = inBuf;
				SBUtils.releaseArray(inBufHolder);
				inBuf = inBufHolder[0];
				outBufHolder[0] = outBuf;
				SBUtils.releaseArray(outBufHolder);
				outBuf = outBufHolder[0];
			}
		}
		// Set in both branches, so on a false return the caller learns the size it needs.
		outCount[0] = inCount;
		return result;
	}
	
	final void beginEncryptionRC4(TElPDFObject obj)
	{
		byte[] key;
		int alg;
		
		key = new byte[0];
		alg = 0;
		if (!(obj instanceof TElPDFStream)) {
			if (!(obj instanceof TElPDFString))
				throw new EElPDFSecurityHandlerError(721193, "Object is not encrypted");
			else
				alg = FStringEncryptionAlgorithm;
		}
		else alg = FStreamEncryptionAlgorithm;
		key = generateStreamEncryptionKey(obj, alg);
		try {
			SBRC4.initialize(FRC4Context, key);
		} finally {
			byte[][] keyHolder = new byte[][] {key};
			SBUtils.releaseArray(keyHolder, true);
			key = keyHolder[0];
		}
	}
	
	final boolean encryptBlockRC4(byte[] inBuffer, int inStartIndex, int inCount, byte[][] outBuffer, int outStartIndex, int[] outCount)
	{
		byte[] inBuf;
		byte[] outBuf;
		boolean result;
		
		inBuf = new byte[0];
		outBuf = new byte[0];
		if (outCount[0] < inCount)
			result = false;
		else {
			byte[][] inBufHolder = new byte[][] {inBuf};
			SBUtils.setLength(inBufHolder, inCount);
			inBuf = inBufHolder[0];
			byte[][] outBufHolder = new byte[][] {outBuf};
			SBUtils.setLength(outBufHolder, inCount);
			outBuf = outBufHolder[0];
			try {
				SBUtils.sbMove(inBuffer, inStartIndex, inBuf, 0, inCount);
				outBufHolder[0] = outBuf;
				result = SBRC4.encrypt(FRC4Context, inBuf, outBufHolder, inCount);
				outBuf = outBufHolder[0];
				SBUtils.sbMove(outBuf, 0, outBuffer[0], outStartIndex, inCount);
			} finally {
				inBufHolder[0] = inBuf;
				SBUtils.releaseArray(inBufHolder);
				inBuf = inBufHolder[0];
				outBufHolder[0] = outBuf;
				SBUtils.releaseArray(outBufHolder);
				outBuf = outBufHolder[0];
			}
		}
		outCount[0] = inCount;
		return result;
	}
	
	/**
	 * The key comes from MD5 over the document key, the low three bytes of the object number and
	 * the low two bytes of the generation number, all little-endian. For example, object 10
	 * generation 0 appends 0A 00 00 00 00.
	 */
	final byte[] generateStreamEncryptionKey(TElPDFObject obj, int alg)
	{
		$SBPDF$$_fpc_nestedvars$1002 nestedVars = new $SBPDF$$_fpc_nestedvars$1002();
		byte[] result;
		TMessageDigest128 md5Digest = new TMessageDigest128();
		byte[] key;
		TElPDFStream stream;
		TElPDFString str;
		int objNum;
		int genNum;
		int keyLen;
		
		result = new byte[0];
		key = new byte[0];
		stream = null;
		str = null;
		objNum = 0;
		genNum = 0;
		int[] objNumHolder = new int[1];
		objNumHolder[0] = objNum;
		int[] genNumHolder = new int[1];
		genNumHolder[0] = genNum;
		genNum = 0;
		// Filter version 5 uses the document key directly, with no per-object hashing.
		if (FFilterV != 5) {
			if (!(obj instanceof TElPDFStream)) {
				if (!(obj instanceof TElPDFString))
					throw new EElPDFSecurityHandlerError(721193, "Object is not encrypted");
				else {
					str = (TElPDFString)obj;
					$generateStreamEncryptionKey$2638$resolveNumbers(nestedVars, str, objNumHolder, genNumHolder);objNum = objNumHolder[0];
					genNum = genNumHolder[0];
				}
			}
			else {
				stream = (TElPDFStream)obj;
				$generateStreamEncryptionKey$2638$resolveNumbers(nestedVars, stream, objNumHolder, genNumHolder);objNum = objNumHolder[0];
				genNum = genNumHolder[0];
			}
			key = generateEncryptionKey();
			try {
				keyLen = (key != null ? key.length : 0);
				byte[][] keyHolder = new byte[][] {key};
				SBUtils.setLength(keyHolder, keyLen + 5);
				key = keyHolder[0];
				key[keyLen] = (byte)(0xFF & objNum & 0xFF);
				key[keyLen + 1] = (byte)(0xFF & (objNum >>> 8) & 0xFF);
				key[keyLen + 2] = (byte)(0xFF & (objNum >>> 16) & 0xFF);
				key[keyLen + 3] = (byte)(0xFF & genNum & 0xFF);
				key[keyLen + 4] = (byte)(0xFF & (genNum >>> 8) & 0xFF);
				// AES keys get the "sAlT" suffix before hashing
				if (alg == 28677) {
					keyHolder[0] = key;
					SBUtils.setLength(keyHolder, keyLen + 9);
					key = keyHolder[0];
					key[keyLen + 5] = (byte)(0xFF & 's');
					key[keyLen + 6] = (byte)(0xFF & 'A');
					key[keyLen + 7] = (byte)(0xFF & 'l');
					key[keyLen + 8] = (byte)(0xFF & 'T');
				}
				SBMD.hashMD5(key).fpcDeepCopy(md5Digest);
			} finally {
				byte[][] keyHolder = new byte[][] {key};
				SBUtils.releaseArray(keyHolder, true);
				key = keyHolder[0];
			}
			byte[][] resultHolder = new byte[][] {result};
			// The result is cut to document key length plus 5, capped at 16. A 5-byte key gives 10
			// bytes, and a 16-byte key gives 16.
			SBUtils.setLength(resultHolder, (int)SBUtils.min(16L, keyLen + 5));
			result = resultHolder[0];
			SBUtils.sbMove(SBUtils.digestToByteArray128(md5Digest), 0, result, 0, (result != null ? result.length : 0));
		}
		else {
			if ((obj instanceof TElPDFStream) || (obj instanceof TElPDFString)) {
				result = generateEncryptionKey();
			} else {
				throw new EElPDFSecurityHandlerError(721193, "Object is not encrypted");
			}
		}
		return result;
	}
	
	/**
	 * Direct objects take the numbers of their nearest indirect ancestor. With none found, both
	 * stay 0.
	 */
	public static final void $generateStreamEncryptionKey$2638$resolveNumbers($SBPDF$$_fpc_nestedvars$1002 parentFrame, TElPDFObject obj, int[] o, int[] g)
	{
		o[0] = 0;
		g[0] = 0;
		// walk up to the enclosing indirect object
		while (obj != null)
		{
			if (obj instanceof TElPDFIndirect)
			{
				o[0] = ((TElPDFIndirect)obj).getObjNumber();
				g[0] = ((TElPDFIndirect)obj).getGenNumber();
				break;
			}
			obj = obj.getParent();
		}
	}
	
	final void beginDecryptionAES(TElPDFObject obj, byte[] ivBuffer, int startIndex, int count)
	{
		byte[] iv;
		int alg;
		
		iv = new byte[0];
		alg = 0;
		// The IV is always exactly one 16-byte AES block.
		if (count != 16)
			throw new EElPDFSecurityHandlerError(720897, "Internal error %s", "ElPDFSecurityHandler.BeginDecryptionAES.1");
		if (!(obj instanceof TElPDFStream)) {
			if (!(obj instanceof TElPDFString))
				throw new EElPDFSecurityHandlerError(721193, "Object is not encrypted");
			else
				alg = FStringEncryptionAlgorithm;
		}
		else alg = FStreamEncryptionAlgorithm;
		// Any cipher left from an earlier object is dropped before a new one is built.
		Object[] keyMaterialHolder = new Object[] {FKeyMaterial};
		SBUtils.freeAndNil(keyMaterialHolder);
		FKeyMaterial = (TElSymmetricKeyMaterial)keyMaterialHolder[0];
		Object[] cryptoHolder = new Object[] {FCrypto};
		SBUtils.freeAndNil(cryptoHolder);
		FCrypto = (TElSymmetricCrypto)cryptoHolder[0];
		FKeyMaterial = new TElSymmetricKeyMaterial(null);
		FCrypto = new TElAESSymmetricCrypto(alg, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
		FCrypto.setKeyMaterial(FKeyMaterial);
		// Padding is checked and stripped in finalizeDecryptionAES. The last block is never
		// decrypted before that call.
		FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		FKeyMaterial.setKey(generateStreamEncryptionKey(obj, alg));
		byte[][] ivHolder = new byte[][] {iv};
		SBUtils.setLength(ivHolder, 16);
		iv = ivHolder[0];
		try {
			SBUtils.sbMove(ivBuffer, startIndex, iv, 0, count);
			FKeyMaterial.setIV(iv);
		} finally {
			ivHolder[0] = iv;
			SBUtils.releaseArray(ivHolder);
			iv = ivHolder[0];
		}
		FCrypto.initializeDecryption();
		byte[][] spoolHolder = new byte[][] {FSpool};
		SBUtils.setLength(spoolHolder, 0);
		FSpool = spoolHolder[0];
	}
	
	/**
	 * Returns false and sets outCount to the minimum space needed when the buffer is too small. In
	 * that case nothing is consumed.
	 */
	final boolean decryptBlockAES(byte[] inBuffer, int inStartIndex, int inCount, byte[][] outBuffer, int outStartIndex, int[] outCount)
	{
		boolean result;
		int needed;
		int oldLen;
		int outSize;
		
		result = false;
		needed = 0;
		oldLen = 0;
		outSize = 0;
		oldLen = (FSpool != null ? FSpool.length : 0);
		// This is the space check, before rounding down to whole blocks.
		needed = (int)SBUtils.max(oldLen + inCount - 16, 0L);
		if (outCount[0] >= needed) {
			byte[][] spoolHolder = new byte[][] {FSpool};
			SBUtils.setLength(spoolHolder, oldLen + inCount);
			FSpool = spoolHolder[0];
			SBUtils.sbMove(inBuffer, inStartIndex, FSpool, oldLen, inCount);
			// keep the last block back, it may carry the padding
			needed = (int)SBUtils.max(oldLen + inCount - 16 >> 4 << 4, 0L);
			outSize = needed;
			outSize = FCrypto.decryptUpdate(FSpool, 0, needed, outBuffer, outStartIndex, outSize);
			outCount[0] = outSize;
			// Example: with an empty spool and 40 input bytes, (40 - 16) rounded down to a
			// multiple of 16 is 16. So 16 bytes are decrypted and 24 stay in the spool.
			SBUtils.sbMove(FSpool, outSize, FSpool, 0, (FSpool != null ? FSpool.length : 0) - outSize);
			spoolHolder[0] = FSpool;
			SBUtils.setLength(spoolHolder, (FSpool != null ? FSpool.length : 0) - outCount[0]);
			FSpool = spoolHolder[0];
			result = true;
		}
		else {
			outCount[0] = needed;
			result = false;
		}
		return result;
	}
	
	/**
	 * Decrypts what is left in the spool and strips PKCS#7-style padding by hand. The cipher
	 * itself runs without padding.
	 */
	final boolean finalizeDecryptionAES(byte[][] outBuffer, int outStartIndex, int[] outCount)
	{
		boolean result;
		int spoolLen;
		int outSize;
		int padLen;
		int lastIndex;
		int j;
		
		result = false;
		spoolLen = 0;
		outSize = 0;
		padLen = 0;
		lastIndex = 0;
		j = 0;
		spoolLen = (FSpool != null ? FSpool.length : 0);
		if (outCount[0] >= spoolLen) {
			// Everything held back must be whole blocks. A partial block means truncated or
			// corrupt input.
			if (spoolLen % 16 != 0)
				throw new EElPDFSecurityHandlerError(721189, "Invalid block cipher padding");
			outSize = spoolLen;
			outSize = FCrypto.decryptUpdate(FSpool, 0, spoolLen, outBuffer, outStartIndex, outSize);
			lastIndex = outStartIndex + outSize - 1;
			// The last plaintext byte gives the pad length. Each of the padLen - 1 bytes before it
			// must hold that same value.
			padLen = (0xFF & outBuffer[0][lastIndex]) & 0xFF;
			if (padLen > 16)
				throw new EElPDFSecurityHandlerError(721189, "Invalid block cipher padding");
			for (j = 1; j <= padLen - 1; j++)
			{
				if (((0xFF & outBuffer[0][lastIndex - j]) & 0xFF) != padLen)
					throw new EElPDFSecurityHandlerError(721189, "Invalid block cipher padding");
			}
			// Example: 16 spooled bytes ending in 04 04 04 04 yield 12 bytes.
			outCount[0] = outSize - padLen;
			// Cipher objects are freed only after a successful finish. A too-small buffer leaves
			// them in place for a retry.
			Object[] keyMaterialHolder = new Object[] {FKeyMaterial};
			SBUtils.freeAndNil(keyMaterialHolder);
			FKeyMaterial = (TElSymmetricKeyMaterial)keyMaterialHolder[0];
			Object[] cryptoHolder = new Object[] {FCrypto};
			SBUtils.freeAndNil(cryptoHolder);
			FCrypto = (TElSymmetricCrypto)cryptoHolder[0];
			result = true;
		}
		else {
			// Asks for room for the whole spool before any padding is removed.
			outCount[0] = spoolLen;
			result = false;
		}
		return result;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
	
}
