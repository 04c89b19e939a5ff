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
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.SBStrUtils;
import java.util.Collections;
import org.freepascal.rtl.system;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.TByteArrayConst;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;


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
		GenerateStreamEncryptionKeyVars nestedVars = new GenerateStreamEncryptionKeyVars();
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
					resolveNumbers(nestedVars, str, objNumHolder, genNumHolder);objNum = objNumHolder[0];
					genNum = genNumHolder[0];
				}
			}
			else {
				stream = (TElPDFStream)obj;
				resolveNumbers(nestedVars, stream, objNumHolder, genNumHolder);objNum = objNumHolder[0];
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
	public static final void resolveNumbers(GenerateStreamEncryptionKeyVars parentFrame, TElPDFObject obj, int[] o, int[] g)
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
			if (padLen < 1 || padLen > 16)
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
	

	
	final void beginEncryptionAES(TElPDFObject Obj, byte[] IVBuffer, int StartIndex, int Count)
	{
		byte[] IV = new byte[0];
		int Alg = 0;
		// The IV must be exactly one 16-byte AES block; any other count is rejected.
		if (Count == 16)
		{
			if (Obj instanceof TElPDFStream)
			{
				Alg = FStreamEncryptionAlgorithm;
			}
			else
			{
				if (Obj instanceof TElPDFString)
				{
					Alg = FStringEncryptionAlgorithm;
				}
				else
				{
					throw new EElPDFSecurityHandlerError(720897, "Internal error %s", "ElPDFSecurityHandler.BeginEncryptionAES.2");
				}
			}
			// Each object gets a fresh cipher with its own key and IV, so state from the previous
			// object is discarded first.
			SBUtils.freeAndNil(new Object[]{FKeyMaterial});
			SBUtils.freeAndNil(new Object[]{FCrypto});
			FKeyMaterial = new TElSymmetricKeyMaterial(null);
			FCrypto = new TElAESSymmetricCrypto(Alg, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
			FCrypto.setKeyMaterial(FKeyMaterial);
			// Padding is off here because finalizeEncryptionAES pads the last block itself.
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
			
			FKeyMaterial.setKey(generateStreamEncryptionKey(Obj, Alg));
			IV = new byte[16];
			try
			{
				SBUtils.sbMove(IVBuffer, StartIndex, IV, 0, Count);
				FKeyMaterial.setIV(IV);
			}
			finally
			{
				byte[][] ivRef = new byte[][]{IV};
				SBUtils.releaseArray(ivRef);
				IV = ivRef[0];
			}
			FCrypto.initializeEncryption();
			FSpool = new byte[0];
		}
		else
		{
			throw new EElPDFSecurityHandlerError(720897, "Internal error %s", "ElPDFSecurityHandler.BeginEncryptionAES.1");
		}
	}
	
	final boolean encryptBlockAES(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
	{
		boolean result = false;
		int OldLen = 0;
		int Needed = 0;
		int OutSize = 0;
		OldLen = (FSpool != null) ? FSpool.length : 0;
		
		// only whole 16-byte blocks are encrypted; the remainder stays in the spool
		Needed = ((OldLen + InCount) >>> 4) << 4;
		// If OutCount is too small, nothing is consumed, and OutCount returns the size required so
		// the caller can retry with a larger buffer.
		if (OutCount[0] >= Needed)
		{
			byte[][] spoolRef = new byte[][]{FSpool};
			SBUtils.setLength(spoolRef, OldLen + InCount);
			FSpool = spoolRef[0];
			SBUtils.sbMove(InBuffer, InStartIndex, FSpool, OldLen, InCount);
			OutSize = Needed;
			
			OutSize = FCrypto.encryptUpdate(FSpool, 0, Needed, OutBuffer, OutStartIndex, OutSize);
			
			OutCount[0] = OutSize;
			// Shift the unencrypted tail to the front so the spool stays shorter than 16 bytes.
			SBUtils.sbMove(FSpool, OutSize, FSpool, 0, ((FSpool != null) ? FSpool.length : 0) - OutSize);
			byte[][] shrinkRef = new byte[][]{FSpool};
			SBUtils.setLength(shrinkRef, ((FSpool != null) ? FSpool.length : 0) - OutCount[0]);
			FSpool = shrinkRef[0];
			result = true;
		}
		else
		{
			OutCount[0] = Needed;
			result = false;
		}
		return result;
	}
	
	final boolean finalizeEncryptionAES(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
	{
		
		byte[] Buf = new byte[0];
		boolean result = false;
		int SpoolLen = 0;
		int PadLen = 0;
		int OutSize = 0;
		// The caller must supply room for one block; otherwise OutCount is set to 16 and false is
		// returned.
		if (OutCount[0] >= 16)
		{
			Buf = new byte[16];
			try
			{
				SpoolLen = (FSpool != null) ? FSpool.length : 0;
				// The spool is always under 16 bytes here, so it fits in Buf.
				SBUtils.sbMove(FSpool, 0, Buf, 0, SpoolLen);
				// pad the last block with the pad length in every padding byte
				PadLen = 16 - SpoolLen;
				while (SpoolLen < 16)
				{
					Buf[SpoolLen] = (byte)(PadLen & 255);
					SpoolLen++;
				}
				
				OutSize = 16;
				
				OutSize = FCrypto.encryptUpdate(Buf, 0, 16, OutBuffer, OutStartIndex, OutSize);
				
				OutCount[0] = OutSize;
				// The cipher is freed, so the next object must call beginEncryptionAES again.
				FSpool = new byte[0];
				Object[] keyRef = new Object[]{FKeyMaterial};
				SBUtils.freeAndNil(keyRef);
				FKeyMaterial = (TElSymmetricKeyMaterial)keyRef[0];
				Object[] cryptoRef = new Object[]{FCrypto};
				SBUtils.freeAndNil(cryptoRef);
				FCrypto = (TElSymmetricCrypto)cryptoRef[0];
				result = true;
			}
			finally
			{
				byte[][] bufRef = new byte[][]{Buf};
				SBUtils.releaseArray(bufRef);
				Buf = bufRef[0];
			}
		}
		else
		{
			OutCount[0] = 16;
			result = false;
		}
		return result;
	}
	
	final byte[] calculateObjectHash(TElPDFSignature Signature, TElPDFSigRefEntry Entry)
	{
		byte[] result = new byte[0];
		ArrayList List = null;
		int Alg = 0;
		int I = 0;
		// map the reference's digest method to a hash algorithm id
		if (Entry.FDigestMethod == 1)
		{
			Alg = 28930;
		}
		else
		{
			if (Entry.FDigestMethod == 2)
			{
				Alg = 28929;
			}
			else
			{
				throw new EElPDFSecurityHandlerError(721158, "Unsupported digest algorithm");
			}
		}
		
		List = new ArrayList();
		try
		{
			// Transform methods other than 1 and 3 leave the result empty.
			if (Entry.FTransformMethod == 1)
			{
				if (Entry.FP == 3)
				{
					FHashAnnots = false;
				}
				else
				{
					FHashAnnots = true;
				}
				result = hashDocument(Alg, List);
			}
			else
			{
				if (Entry.FTransformMethod == 3)
				{
                    result = hashSignatureFields(Alg, Signature, Entry, List);
				}
			}
			
			
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{List});
			// Per-object hash tags are freed and cleared even if hashing throws.
			for (I = 0; I < FHashedObjects.getCount(); I++)
			{
				if (((TElPDFObject)FHashedObjects.getItem(I)).getTag() != null)
				{
					((TElPDFObjectHash)((TElPDFObject)FHashedObjects.getItem(I)).getTag()).Free();
					((TElPDFObject)FHashedObjects.getItem(I)).setTag(null);
				}
			}
		}
		return result;
	}



    /**
     * Every dictionary that hashObject gives a cached hash tag is added here.
     */
    
    /**
     * Feeds Obj into Context as a type-tagged encoding. Each value starts with a one-byte type id,
     * and lengths and counts are written as the 4 bytes from intToByteArray. Dictionaries, arrays
     * and streams are hashed in a context of their own, and only that digest reaches Context.
     * Stack holds the containers on the current descent path. Obj must not be null. TrimStrings
     * only affects a top-level string, since every recursive call passes false.
     */
    final void hashObject(TElHashFunction Context, TElPDFObject Obj, ArrayList Stack, boolean TrimStrings)
    {
        byte[] Buf = new byte[0];
        byte[] Data = new byte[0];
        byte[] TrimmedS = new byte[0];
        byte[] ID_NULL = new byte[0];
        byte[] ID_INTEGER = new byte[0];
        byte[] ID_REAL = new byte[0];
        byte[] ID_BOOLEAN = new byte[0];
        byte[] ID_NAME = new byte[0];
        byte[] ID_STRING = new byte[0];
        byte[] ID_DICTIONARY = new byte[0];
        byte[] ID_ARRAY = new byte[0];
        byte[] ID_STREAM = new byte[0];
        byte[] ID_TRUE = new byte[0];
        byte[] ID_FALSE = new byte[0];
        byte[] ID_VISITED = new byte[0];
        TElHashFunction InnerCtx = null;
        TElHashFunction MoreInnerCtx = null;
        TElStringList StrList = null;
        TElPDFObjectHash ObjHash = null;
        TBinaryStrCompare BinaryStrCompare = null;
        // holders for the by-reference array and object helpers of SBUtils
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        int Count = 0;
        int i = 0;
        int k = 0;
        ID_NULL = SBUtils.getByteArrayFromByte((byte) 0);
        ID_INTEGER = SBUtils.getByteArrayFromByte((byte) 1);
        ID_REAL = SBUtils.getByteArrayFromByte((byte) 2);
        ID_BOOLEAN = SBUtils.getByteArrayFromByte((byte) 3);
        ID_NAME = SBUtils.getByteArrayFromByte((byte) 4);
        ID_STRING = SBUtils.getByteArrayFromByte((byte) 5);
        ID_DICTIONARY = SBUtils.getByteArrayFromByte((byte) 6);
        ID_ARRAY = SBUtils.getByteArrayFromByte((byte) 7);
        ID_STREAM = SBUtils.getByteArrayFromByte((byte) 8);
        // True and false reuse the byte values of ID_INTEGER and ID_NULL. This stays unambiguous
        // because they always follow ID_BOOLEAN.
        ID_TRUE = SBUtils.getByteArrayFromByte((byte) 1);
        ID_FALSE = SBUtils.getByteArrayFromByte((byte) 0);
        // Four 0xFF bytes are written in place of a container's contents when it is already being
        // hashed further up. This stops endless recursion on cyclic references.
        ID_VISITED = new byte[4];
        ID_VISITED[0] = -1;
        ID_VISITED[1] = -1;
        ID_VISITED[2] = -1;
        ID_VISITED[3] = -1;
        Buf = SBUtils.emptyArray();
        try
        {
            // A reference is replaced by the object it points to, so a reference and its target
            // hash the same. An unresolved reference is left as is.
            if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                Obj = ((TElPDFRef)Obj).getObj().getObj();
            // A non-null tag is taken as a stored hash and replayed instead of walking the object
            // again. Only dictionaries get a tag in this method, so arrays and streams are
            // rehashed each time they are reached.
            if (Obj.getTag() != null)
            {
                byte[] CachedHash = ((TElPDFObjectHash)Obj.getTag()).FHash;
                Context.update(CachedHash, 0, CachedHash != null ? CachedHash.length : 0);
            }
            else     
                if (Obj instanceof TElPDFDictionary && SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary)Obj), "Type", "", false),
                        "Page") == 0)
                {
                // Page dictionaries are handed to hashPage and get no cached tag here.
                hashPage(Context, ((TElPDFDictionary)Obj), Stack);
            }
            else     
                if (Obj instanceof TElPDFNull)
                    Context.update(ID_NULL, 0, 1);
                else if (Obj instanceof TElPDFReal)
            {
                if (!((TElPDFReal)Obj).getIsInt())
                    Context.update(ID_REAL, 0, 1);
                else
                    Context.update(ID_INTEGER, 0, 1);
                // Only the integer value is hashed, as 4 bytes. The preceding type id is what
                // tells integers from reals.
                Buf = SBPDFUtils.intToByteArray((int)((TElPDFReal)Obj).getIntValue(), false);
                Context.update(Buf, 0, 4);
                Holder[0] = Buf;
                SBUtils.releaseArray(Holder);
                Buf = Holder[0];
            }
            else     
                if (Obj instanceof TElPDFBoolean)
                {
                Context.update(ID_BOOLEAN, 0, 1);
                if (!((TElPDFBoolean)Obj).getBool())
                    Context.update(ID_FALSE, 0, 1);
                else
                    Context.update(ID_TRUE, 0, 1);
            }
            else     
                if (Obj instanceof TElPDFName)
                {
                // For example, the name Type is written as id 4, then the 4 bytes for length 4,
                // then its 4 characters, 9 bytes in total.
                Context.update(ID_NAME, 0, 1);
                Data = SBUtils.bytesOfString(((TElPDFName)Obj).getName());
                Buf = SBPDFUtils.intToByteArray(Data != null ? Data.length : 0, false);
                Context.update(Buf, 0, 4);
                Context.update(Data, 0, Data != null ? Data.length : 0);
                Holder[0] = Buf;
                SBUtils.releaseArray(Holder);
                Buf = Holder[0];
                Holder[0] = Data;
                SBUtils.releaseArray(Holder);
                Data = Holder[0];
            }
            else     
                if (Obj instanceof TElPDFString)
                {
                // The original bytes are preferred, and the decoded value is used only when they
                // are empty.
                Data = SBUtils.bytesOfString(((TElPDFString)Obj).getOrigStr());
                if ((Data != null ? Data.length : 0) == 0)
                    Data = SBUtils.bytesOfString(((TElPDFString)Obj).getStr());
                if (!TrimStrings)
                    TrimmedS = Data;
                else    
                {
                    TrimmedS = SBUtils.emptyArray();
                    Holder[0] = TrimmedS;
                    SBUtils.setLength(Holder, Data != null ? Data.length : 0);
                    TrimmedS = Holder[0];
                    k = 0;
                    // Whitespace is removed everywhere, not just at the ends. For example, "a
                    // b\r\n" becomes "ab", which is hashed with length 2.
                    for (i = 0; i <= (Data != null ? Data.length : 0) - 1; i++)
                    {
                        switch (Data[i] & 255 & 0xFF)
                        {
                        case 9:
                        case 32:
                        case 13:
                        case 10:
                            break;
                        default:
                            TrimmedS[k] = (byte)((Data[i] & 255) & 0xFF);
                            ++k;
                            break;
                        }
                    }
                    Holder[0] = TrimmedS;
                    SBUtils.setLength(Holder, k);
                    TrimmedS = Holder[0];
                    Holder[0] = Data;
                    SBUtils.releaseArray(Holder);
                    Data = Holder[0];
                }
                Buf = SBPDFUtils.intToByteArray(TrimmedS != null ? TrimmedS.length : 0, false);
                // An empty string adds nothing at all, not even its type id. When trimming, the
                // same holds for a string made only of tabs, spaces, CR and LF.
                if ((TrimmedS != null ? TrimmedS.length : 0) > 0)
                {
                    Context.update(ID_STRING, 0, 1);
                    Context.update(Buf, 0, 4);
                    Context.update(TrimmedS, 0, TrimmedS != null ? TrimmedS.length : 0);
                    Holder[0] = TrimmedS;
                    SBUtils.releaseArray(Holder);
                    TrimmedS = Holder[0];
                }
                Holder[0] = Buf;
                SBUtils.releaseArray(Holder);
                Buf = Holder[0];
            }
            else     
                if (Obj instanceof TElPDFDictionary)
                {
                // A separate context lets the dictionary's digest be cached in its tag and then
                // passed up as a single value.
                InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                try
                {
                    InnerCtx.update(ID_DICTIONARY, 0, 1);
                    // Only containers on the current path are in Stack, and each is removed once
                    // its contents are hashed. An object shared by siblings is therefore hashed in
                    // full each time, and only a true cycle yields ID_VISITED.
                    if (((java.util.ArrayList) Stack).indexOf(Obj) < 0)
                    {
                        Stack.add(Obj);
                        MoreInnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            StrList = new TElStringList();
                            try
                            {
                                for (k = 0; k <= (int)(((TElPDFDictionary)Obj).getCount() - 1); k++)
                                    StrList.addObject(((TElPDFDictionary)Obj).getNames(k), ((TElPDFDictionary)Obj).getItems(k));
                                if (StrList.getCount() > 0)
                                {
                                    BinaryStrCompare =  new TBinaryStrCompare();
                                    // Entries are hashed in sorted name order, so two dictionaries
                                    // holding the same entries in a different order give the same
                                    // digest.
                                    StrList.sort(BinaryStrCompare);
                                }

                                // remove duplicate items from the dictionary
                                for (int i0 = 1; i0 <= StrList.getCount() - 1; i0++)
                                {
                                    if (SBUtils.compareStr(StrList.getString(i0), StrList.getString(i0 - 1)) == 0)
                                    {
                                        StrList.removeAt(i0);
                                        i0--;
                                    }
							
                                }
                                Buf = SBPDFUtils.intToByteArray(StrList.getCount(), false);
                                InnerCtx.update(Buf, 0, 4);
                                Holder[0] = Buf;
                                SBUtils.releaseArray(Holder);
                                Buf = Holder[0];
                                for (i = 0; i <= StrList.getCount() - 1; i++)
                                {
                                    MoreInnerCtx.update(ID_NAME, 0, 1);
                                    Data = SBUtils.bytesOfString(StrList.getString(i));
                                    Buf = SBPDFUtils.intToByteArray(Data != null ? Data.length : 0, false);
                                    MoreInnerCtx.update(Buf, 0, 4);
                                    MoreInnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                                    Holder[0] = Buf;
                                    SBUtils.releaseArray(Holder);
                                    Buf = Holder[0];
                                    Holder[0] = Data;
                                    SBUtils.releaseArray(Holder);
                                    Data = Holder[0];
                                    hashObject(MoreInnerCtx, ((TElPDFObject)StrList.getObject(i)), Stack, false);
                                }
                            }
                            finally
                            {
                                ObjHolder[0] = StrList;
                                SBUtils.freeAndNil(ObjHolder);
                                StrList = (TElStringList) ObjHolder[0];
                            }
                            Data = MoreInnerCtx.finish();
                        }
                        finally
                        {
                            ObjHolder[0] = MoreInnerCtx;
                            SBUtils.freeAndNil(ObjHolder);
                            MoreInnerCtx = (TElHashFunction) ObjHolder[0];
                        }
                        InnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        ((java.util.ArrayList) Stack).remove(Obj);
                    }
                    else     
                        InnerCtx.update(ID_VISITED, 0, 4);
                    // This also runs on the visited branch. While an ancestor dictionary is still
                    // being hashed, its tag holds the visited-marker digest, and later references
                    // to it in the same subtree replay that. The full digest overwrites the tag
                    // when the ancestor finishes.
                    Data = InnerCtx.finish();
                    Context.update(Data, 0, Data != null ? Data.length : 0);
                    ObjHash = new TElPDFObjectHash();
                    ObjHash.setHash(Data);
                    Obj.setTag(ObjHash);
                    Holder[0] = Data;
                    SBUtils.releaseArray(Holder);
                    Data = Holder[0];
                    FHashedObjects.add(Obj);
                }
                finally
                {
                    ObjHolder[0] = InnerCtx;
                    SBUtils.freeAndNil(ObjHolder);
                    InnerCtx = (TElHashFunction) ObjHolder[0];
                }
            }
            else     
                if (Obj instanceof TElPDFArray)
                {
                InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                try
                {
                    InnerCtx.update(ID_ARRAY, 0, 1);
                    if (((java.util.ArrayList) Stack).indexOf(Obj) < 0)
                    {
                        Buf = SBPDFUtils.intToByteArray((int)((TElPDFArray)Obj).getCount(), false);
                        InnerCtx.update(Buf, 0, 4);
                        Holder[0] = Buf;
                        SBUtils.releaseArray(Holder);
                        Buf = Holder[0];
                        Stack.add(Obj);
                        MoreInnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            // Items are hashed in their stored order, so unlike dictionary
                            // entries, reordering an array changes its digest.
                            for (k = 0; k <= (int)(((TElPDFArray)Obj).getCount() - 1); k++)
                                hashObject(MoreInnerCtx, ((TElPDFArray)Obj).getItems(k), Stack, false);
                            Data = MoreInnerCtx.finish();
                        }
                        finally
                        {
                            ObjHolder[0] = MoreInnerCtx;
                            SBUtils.freeAndNil(ObjHolder);
                            MoreInnerCtx = (TElHashFunction) ObjHolder[0];
                        }
                        InnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        ((java.util.ArrayList) Stack).remove(Obj);
                    }
                    else     
                        InnerCtx.update(ID_VISITED, 0, 4);
                    Data = InnerCtx.finish();
                    Context.update(Data, 0, Data != null ? Data.length : 0);
                    Holder[0] = Data;
                    SBUtils.releaseArray(Holder);
                    Data = Holder[0];
                }
                finally
                {
                    ObjHolder[0] = InnerCtx;
                    SBUtils.freeAndNil(ObjHolder);
                    InnerCtx = (TElHashFunction) ObjHolder[0];
                }
            }
            else     
                if (Obj instanceof TElPDFStream)
                {
                InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                try
                {
                    InnerCtx.update(ID_STREAM, 0, 1);
                    if (((java.util.ArrayList) Stack).indexOf(Obj) < 0)
                    {
                        Stack.add(Obj);
                        MoreInnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            // Count holds how many of the four keys hashDictionaryElement
                            // reported. It goes into the stream's context ahead of the digest of
                            // those elements.
                            Count = 0;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "F", Stack))
                                ++Count;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "FFilter", Stack))
                                ++Count;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "Filter", Stack))
                                ++Count;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "Length", Stack))
                                ++Count;
                            Buf = SBPDFUtils.intToByteArray(Count, false);
                            InnerCtx.update(Buf, 0, 4);
                            Holder[0] = Buf;
                            SBUtils.releaseArray(Holder);
                            Buf = Holder[0];
                            Data = MoreInnerCtx.finish();
                        }
                        finally
                        {
                            ObjHolder[0] = MoreInnerCtx;
                            SBUtils.freeAndNil(ObjHolder);
                            MoreInnerCtx = (TElHashFunction) ObjHolder[0];
                        }
                        InnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        Buf = ((TElPDFStream)Obj).getStream();
                        // The length written here is that of getStream, while the bytes hashed
                        // next may come from getOrigStream.
                        Buf = SBPDFUtils.intToByteArray(Buf != null ? Buf.length : 0, false);
                        InnerCtx.update(Buf, 0, Buf != null ? Buf.length : 0);
                        Holder[0] = Buf;
                        SBUtils.releaseArray(Holder);
                        Buf = Holder[0];
                        Buf = ((TElPDFStream)Obj).getOrigStream();
                        if ((Buf != null ? Buf.length : 0) == 0)
                            Buf = ((TElPDFStream)Obj).getStream();
                        InnerCtx.update(Buf, 0, Buf != null ? Buf.length : 0);
                        ((java.util.ArrayList) Stack).remove(Obj);
                        Holder[0] = Buf;
                        SBUtils.releaseArray(Holder);
                        Buf = Holder[0];
                        Data = InnerCtx.finish();
                        Context.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        // Resources goes straight into Context, after the stream's own digest and
                        // after the stream has left Stack.
                        hashDictionaryEntry(Context, ((TElPDFStream)Obj).getDict(), "Resources", false, Stack, false, false);
                    }
                    else     
                        InnerCtx.update(ID_VISITED, 0, 4);
                }
                finally
                {
                    ObjHolder[0] = InnerCtx;
                    SBUtils.freeAndNil(ObjHolder);
                    InnerCtx = (TElHashFunction) ObjHolder[0];
                }
            }

        }
        finally
        {
            // Releases every buffer, the type ids included, whether or not hashing threw.
            Holder[0] = Buf;
            SBUtils.releaseArray(Holder);
            Buf = Holder[0];
            Holder[0] = ID_NULL;
            SBUtils.releaseArray(Holder);
            ID_NULL = Holder[0];
            Holder[0] = ID_INTEGER;
            SBUtils.releaseArray(Holder);
            ID_INTEGER = Holder[0];
            Holder[0] = ID_REAL;
            SBUtils.releaseArray(Holder);
            ID_REAL = Holder[0];
            Holder[0] = ID_BOOLEAN;
            SBUtils.releaseArray(Holder);
            ID_BOOLEAN = Holder[0];
            Holder[0] = ID_NAME;
            SBUtils.releaseArray(Holder);
            ID_NAME = Holder[0];
            Holder[0] = ID_STRING;
            SBUtils.releaseArray(Holder);
            ID_STRING = Holder[0];
            Holder[0] = ID_DICTIONARY;
            SBUtils.releaseArray(Holder);
            ID_DICTIONARY = Holder[0];
            Holder[0] = ID_ARRAY;
            SBUtils.releaseArray(Holder);
            ID_ARRAY = Holder[0];
            Holder[0] = ID_STREAM;
            SBUtils.releaseArray(Holder);
            ID_STREAM = Holder[0];
            Holder[0] = ID_TRUE;
            SBUtils.releaseArray(Holder);
            ID_TRUE = Holder[0];
            Holder[0] = ID_FALSE;
            SBUtils.releaseArray(Holder);
            ID_FALSE = Holder[0];
            Holder[0] = ID_VISITED;
            SBUtils.releaseArray(Holder);
            ID_VISITED = Holder[0];
        }
    }



    final boolean hashDictionaryElement(TElHashFunction Ctx, TElPDFDictionary Dict, 
            String Key, ArrayList Stack)
    {
        byte[] Buf = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] idName = new byte[0];

        boolean result = false;
        TElPDFObject Elem = null;

        idName = SBUtils.getByteArrayFromByte((byte)4);
        Buf = SBUtils.emptyArray();
        try
        {
            Elem = Dict.getItemByName(Key);
            if (Elem == null)
                result = false;
            else
            {
                Ctx.update(idName, 0, 1);

                int KeyLen = Key == null ? 0 : Key.length();
                Buf = SBPDFUtils.intToByteArray(KeyLen, false);
                Ctx.update(Buf, 0, 4);

                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.releaseArray(bufRef);
                Buf = bufRef[0];

                Tmp = SBUtils.bytesOfString(Key);
                Ctx.update(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
                byte[][] tmpRef = new byte[][] { Tmp };
                SBUtils.releaseArray(tmpRef);
                Tmp = tmpRef[0];

                if (Elem instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Elem)).getObj() != null)
                        Elem = ((TElPDFRef)(Elem)).getObj().getObj();

                }

                hashObject(Ctx, Elem, Stack, false);

                return true;
            }
        }
        finally
        {
            byte[][] idNameRef = new byte[][] { idName };
            SBUtils.releaseArray(idNameRef);
            idName = idNameRef[0];
        }

        return result;
    }

    final boolean hashDictionaryEntry(TElHashFunction Ctx, TElPDFDictionary Dict, 
            String Key, boolean Inheritable, ArrayList Stack, boolean HashNullIfNotFound, 
            boolean TrimStrings)
    {
        byte[] idNull = new byte[0];
        boolean result = false;
        TElPDFObject Obj = null;
        idNull = SBUtils.getByteArrayFromByte((byte)0);

        try
        {
            result = false;
            while (Dict != null)
            {
                Obj = Dict.getItemByName(Key);
                if (Obj != null)
                {
                    if (Obj instanceof TElPDFRef)
                    {
                        if (((TElPDFRef)(Obj)).getObj() != null)
                            Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                    }

                    result = true;
                    hashObject(Ctx, Obj, Stack, TrimStrings);                    
                    break;
                }
                else if (!Inheritable)
                    break;

                Obj = Dict.getItemByName("Parent");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() != null)
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (!(Obj instanceof TElPDFDictionary))
                    Dict = null;
                else
                    Dict = (TElPDFDictionary)Obj;
            } 
            if (!result && HashNullIfNotFound)
                Ctx.update(idNull, 0, 1);

        }
        finally
        {
            byte[][] idNullRef = new byte[][] { idNull };
            SBUtils.releaseArray(idNullRef);
            idNull = idNullRef[0];
        }

        return result;
    }

    final void hashFormField(TElHashFunction Context, TElPDFDictionary Field, 
            ArrayList Stack)
    {
        HashFormFieldVars NestedVars = new HashFormFieldVars();
        byte[] S = new byte[0];
        TElPDFObject Obj = null;
        TElHashFunction InnerCtx = null;
        TElPDFDictionary SigDict = null;
        int P = 0;
        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, 
            FCryptoProviderManager, null);
        try
        {
            Obj = getInheritableProp(
                NestedVars, Field, "T");
            if (Obj instanceof TElPDFString)
                hashObject(InnerCtx, Obj, Stack, false);

            Obj = getInheritableProp(
                NestedVars, Field, "FT");
            if (Obj instanceof TElPDFName)
                hashObject(InnerCtx, Obj, Stack, false);

            Obj = getInheritableProp(
                NestedVars, Field, "DV");
            if (Obj == null)
                Obj = new TElPDFNull(FDocument.FPDFFile);

            hashObject(InnerCtx, Obj, Stack, false);
            Obj = Field.getItemByName("Lock");
            if (Obj == null)
            {
                Obj = getInheritableProp(
                    NestedVars, Field, "V");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() == null)
                        Obj = null;
                    else
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (Obj == null)
                {
                    Obj = getInheritableProp(
                        NestedVars, Field, "AS");
                    if (Obj instanceof TElPDFRef)
                    {
                        if (((TElPDFRef)(Obj)).getObj() == null)
                            Obj = null;
                        else
                            Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                    }

                }

                if (Obj == null)
                    Obj = new TElPDFNull(FDocument.FPDFFile);

                SigDict = SBPDFCore.getDictionaryObjectFromDictionary(Field, "V", false);
                if (SigDict != null)
                {
                    P = SBPDFCore.getIntObjectFromDictionary(
                        SigDict, "P", 2, false);
                    if (P == 1)
                        hashObject(InnerCtx, Obj, Stack, false);

                }

            }

            Obj = getInheritableProp(
                NestedVars, Field, "A");
            if (Obj instanceof TElPDFRef)
            {
                if (((TElPDFRef)(Obj)).getObj() != null)
                    Obj = ((TElPDFRef)(Obj)).getObj().getObj();

            }

            if (Obj instanceof TElPDFDictionary)
                hashAction(InnerCtx, (TElPDFDictionary)Obj, Stack);

            Obj = getInheritableProp(
                NestedVars, Field, "Ff");
            if (!(Obj instanceof TElPDFReal))
            {
                Obj = new TElPDFReal(FDocument.FPDFFile);
                ((TElPDFReal)Obj).setIntValue(0L);
            }
            else
            {
                long FfValue = ((TElPDFReal)(Obj)).getIntValue() & 0xfffffffeL;
                Obj = new TElPDFReal(FDocument.FPDFFile);
                ((TElPDFReal)Obj).setIntValue(FfValue);
            }

            hashObject(InnerCtx, Obj, Stack, false);
            Obj = Field.getItemByName("F");
            if (!(Obj instanceof TElPDFReal))
            {
                Obj = new TElPDFReal(FDocument.FPDFFile);
                ((TElPDFReal)Obj).setIntValue(0L);
            }
            else
            {
                long FValue = ((TElPDFReal)(Obj)).getIntValue() & 0x7fL;
                Obj = new TElPDFReal(FDocument.FPDFFile);
                ((TElPDFReal)Obj).setIntValue(FValue);
            }

            hashObject(InnerCtx, Obj, Stack, false);
            Obj = Field.getItemByName("Lock");
            if (Obj instanceof TElPDFRef)
            {
                if (((TElPDFRef)(Obj)).getObj() != null)
                    Obj = ((TElPDFRef)(Obj)).getObj().getObj();

            }

            if (Obj instanceof TElPDFDictionary)
                hashObject(InnerCtx, Obj, Stack, false);

            S = InnerCtx.finish();
        }
        finally
        {
            Object[] ctxRef = new Object[] { InnerCtx };
            SBUtils.freeAndNil(ctxRef);
            InnerCtx = (TElHashFunction)ctxRef[0];
        }

        Context.update(S);
        byte[][] sRef = new byte[][] { S };
        SBUtils.releaseArray(sRef);
        S = sRef[0];
    }
    public static final TElPDFObject getInheritableProp(HashFormFieldVars NestedVars, 
            TElPDFDictionary F, String PropName)
    {
        TElPDFObject result = null;
        TElPDFObject Tmp = null;
        TElPDFDictionary Curr = null;
        result = null;
        Curr = F;
        while (Curr != null)
        {
            result = Curr.getItemByName(PropName);
            if (result != null)
                break;

            Tmp = Curr.getItemByName("Parent");
            if (Tmp instanceof TElPDFRef)
            {
                if (((TElPDFRef)(Tmp)).getObj() != null)
                    Tmp = ((TElPDFRef)(Tmp)).getObj().getObj();

            }

            if (!(Tmp instanceof TElPDFDictionary))
                break;

            Curr = (TElPDFDictionary)Tmp;
        }
        return result;
    }

    final void hashAnnotation(TElHashFunction Context, TElPDFDictionary Annot, 
            ArrayList Stack)
    {
        byte[] Buf = new byte[0];
        byte[] PREFIX = new byte[0];
        TElHashFunction InnerCtx = null;
        TElPDFObject Obj = null;
        PREFIX = SBUtils.bytesOfString("\u0001\u0000\u0000\u0000\u0000");
        try
        {
            Stack.add(Annot);
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, 
                FCryptoProviderManager, null);
            try
            {
                hashDictionaryEntry(InnerCtx, Annot, "T", false, Stack, false, 
                    false);
                if (!hashDictionaryEntry(InnerCtx, Annot, "F", false, Stack, 
                    false, false))
                    InnerCtx.update(PREFIX);

                Obj = Annot.getItemByName("A");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() != null)
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (Obj instanceof TElPDFDictionary)
                    hashAction(InnerCtx, (TElPDFDictionary)Obj, Stack);

                Obj = Annot.getItemByName("AA");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() != null)
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (Obj instanceof TElPDFDictionary)
                    hashAction(InnerCtx, (TElPDFDictionary)Obj, Stack);

                hashDictionaryEntry(InnerCtx, Annot, "Dest", false, Stack, 
                    false, false);
                hashDictionaryEntry(InnerCtx, Annot, "QuadPoints", false, Stack, false, 
                    false);
                hashDictionaryEntry(InnerCtx, Annot, "Inklist", false, Stack, false, 
                    false);
                hashDictionaryEntry(InnerCtx, Annot, "Name", false, Stack, false, 
                    false);
                hashDictionaryEntry(InnerCtx, Annot, "FS", false, Stack, 
                    false, false);
                hashDictionaryEntry(InnerCtx, Annot, "Sound", false, 
                    Stack, false, false);
                hashDictionaryEntry(InnerCtx, Annot, "AP", false, Stack, 
                    false, false);
                Buf = InnerCtx.finish();
                Context.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.releaseArray(bufRef);
                Buf = bufRef[0];
            }
            finally
            {
                Object[] ctxRef = new Object[] { InnerCtx };
                SBUtils.freeAndNil(ctxRef);
                InnerCtx = (TElHashFunction)ctxRef[0];
            }

            ((java.util.ArrayList)Stack).remove(Annot);
        }
        finally
        {
            byte[][] prefixRef = new byte[][] { PREFIX };
            SBUtils.releaseArray(prefixRef);
            PREFIX = prefixRef[0];
        }

    }

    final void hashAction(TElHashFunction Context, TElPDFDictionary Action, 
            ArrayList Stack)
    {
        byte[] Buf = new byte[0];
        TElHashFunction InnerCtx = null;
        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
        try
        {
            hashDictionaryEntry(InnerCtx, Action, "S", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "D", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "F", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "NewWindow", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "O", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "P", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "B", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "Base", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "Sound", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "Vol", false, Stack, 
                false, false);
            hashDictionaryEntry(InnerCtx, Action, "Annot", false, Stack, 
                false, false);
            hashDictionaryEntry(InnerCtx, Action, "T", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "H", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "N", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "JS", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "URI", false, Stack, false, 
                false);
            Buf = InnerCtx.finish();
            Context.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
            byte[][] bufRef = new byte[][] { Buf };
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        finally
        {
            Object[] ctxRef = new Object[] { InnerCtx };
            SBUtils.freeAndNil(ctxRef);
            InnerCtx = (TElHashFunction)ctxRef[0];
        }

    }

    final byte[] hashSignatureFields(int Alg, TElPDFSignature Signature, 
            TElPDFSigRefEntry Entry, ArrayList Stack)
    {
        byte[] result = new byte[0];
        byte[] HashResult = new byte[0];
        byte[] Tmp = new byte[0];
        String T = "";
        TElPDFObject Obj = null;
        TElPDFObject StrObj = null;
        TElPDFArray FieldArr = null;
        TElHashFunction InnerCtx = null;
        TElHashFunction Context = null;
        int i = 0;
        int j = 0;
        Tmp = SBUtils.emptyArray();
        Context = new TElHashFunction(Alg, null, FCryptoProviderManager, null);
        try
        {
            Obj = FDocument.FPDFFile.getTrailer().getItemByName("Root");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null) && (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary))
            {
                Obj = ((TElPDFDictionary) ((TElPDFRef) Obj).getObj().getObj()).getItemByName("AcroForm");
                if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null) && (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary))
                {
                    Obj = ((TElPDFDictionary) ((TElPDFRef) Obj).getObj().getObj()).getItemByName("Fields");
                    if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null) && (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFArray))
                        Obj = ((TElPDFRef) Obj).getObj().getObj();

                    if (Obj instanceof TElPDFArray)
                    {
                        FieldArr = (TElPDFArray) Obj;

                        // OK, now get all fields in order 
                        i = 0;
                        while (i <= Entry.FFields.getCount() - 1)
                        {
                            j = 0;
                            while (j <= FieldArr.getCount() - 1)
                            {
                                if (FieldArr.getItems(j) instanceof TElPDFRef && ((TElPDFRef)FieldArr.getItems(j)).getObj() != null && ((TElPDFRef)FieldArr.getItems(j)).getObj().getObj() instanceof TElPDFDictionary)
                                {
                                    T = SBStrUtils.EmptyString;
                                    StrObj = ((TElPDFDictionary)((TElPDFRef)FieldArr.getItems(j)).getObj().getObj()).getItemByName("T");
                                    if (StrObj instanceof TElPDFString)
                                    {
                                        T = ((TElPDFString)StrObj).getOrigStr();
                                        if (T == null || T.length() == 0)
                                            T = ((TElPDFString)StrObj).getStr();

                                    }

                                    if (SBUtils.compareStr(T, Entry.FFields.getString(i)) == 0)
                                    {
                                        hashFormField(Context, (TElPDFDictionary)((TElPDFRef)FieldArr.getItems(j))
                                                .getObj().getObj(), Stack);
                                    }

                                    String[] tRef = new String[] { T };
                                    SBUtils.releaseString(tRef);
                                    T = tRef[0];
                                }

                                j++;
                            }

                            i++;
                        }

                        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            HashResult = InnerCtx.finish();
                        }
                        finally
                        {
                            Object[] innerRef = new Object[] { InnerCtx };
                            SBUtils.freeAndNil(innerRef);
                            InnerCtx = (TElHashFunction)innerRef[0];
                        }

                        Context.update(HashResult);
                        byte[][] hashRef = new byte[][] { HashResult };
                        SBUtils.releaseArray(hashRef);
                        HashResult = hashRef[0];
                        Tmp = Context.finish();
                        result = Tmp;
                    }
                }
            }

        }
        finally
        {
            Object[] ctxRef = new Object[] { Context };
            SBUtils.freeAndNil(ctxRef);
            Context = (TElHashFunction)ctxRef[0];
        }

        return result;
    }

    final boolean isInheritedDictionaryEntry(TElPDFDictionary Dict, String Key)
    {
        boolean result = false;
        TElPDFObject Obj = null;

        /*
           The following dictionary values can be inherited:
           Resources, MediaBox, CropBox, Rotate.
        */
        
        
        result = false;
        if (Dict.getItemByName(Key) == null)
        {
            Obj = Dict.getItemByName("Parent");
            while (Obj != null)
            {
                if (Obj instanceof TElPDFRef)
                {
                	if (((TElPDFRef)Obj).getObj() != null)
                		Obj = ((TElPDFRef)Obj).getObj().getObj();
                }
                if (!(Obj instanceof TElPDFDictionary))
                	break;
                if (((TElPDFDictionary)Obj).getItemByName(Key) != null)
                {
                    result = true;
                    break;
                }

                Obj = ((TElPDFDictionary)Obj).getItemByName("Parent");
            }
        }
        
        return result;
    }

    final void hashZeroDigest(TElHashFunction Context)
    {
    	byte [] Buf = new byte[0];
        int Bits = 0;

        Bits = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Context.getAlgorithm(), FCryptoProviderManager, null);
        Buf = new byte[Bits >>> 3];
        try
        {
            system.fillchar(Buf, Buf != null ? Buf.length : 0, (byte) 0);
            Context.update(Buf, 0, Buf != null ? Buf.length : 0);
        }
        finally
        {
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
    }

    final void hashPage(TElHashFunction Context, TElPDFDictionary Page, ArrayList Stack)
    {
        byte [] Buf = new byte[0];
        TElHashFunction InnerCtx = null;

        Stack.add(Page);
        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
        try
        {
            
            /* The following entries should be hashed:
            Contents, MediaBox,CropBox, Rotate, Resources, AA
            */
            
            hashDictionaryEntry(InnerCtx, Page, "MediaBox", true, Stack, false, false);
            if (!hashDictionaryEntry(InnerCtx, Page, "CropBox", true, Stack, false, false))
            	hashDictionaryEntry(InnerCtx, Page, "MediaBox", true, Stack, false, false);
            if (!isInheritedDictionaryEntry(Page, "Resources"))
                hashDictionaryEntry(InnerCtx, Page, "Resources", true, Stack, true, false);
            else
                hashZeroDigest(InnerCtx);
            hashDictionaryEntry(InnerCtx, Page, "Contents", false, Stack, true, false);
            hashDictionaryEntry(InnerCtx, Page, "Rotate", true, Stack, true, false);
            hashDictionaryEntry(InnerCtx, Page, "AA", false, Stack, false, false);
            
            Buf = InnerCtx.finish();
            Context.update(Buf, 0, Buf != null ? Buf.length : 0);
            Page.setTag(new TElPDFObjectHash());
            ((TElPDFObjectHash)Page.getTag()).setHash(Buf);
            this.FHashedObjects.add(Page);
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        finally
        {
            Object[] os = new Object[] { InnerCtx };
            SBUtils.freeAndNil(os);
            InnerCtx = (TElHashFunction) os[0];
        }

        ((java.util.ArrayList) Stack).remove(Page);
    }

    final void hashPageAnnots(TElHashFunction Context, TElPDFDictionary Page, ArrayList Stack)
    {
        String Subtype = "";
        TElPDFObject Annots = null;
        ArrayList AnnotList = null;
        TElPDFObject Obj = null;
        int I = 0;
        TAnnotSortFunc AnnotSortFunc = null;

        Annots = Page.getItemByName("Annots");
        if (Annots instanceof TElPDFRef)
        {
        	if (((TElPDFRef)Annots).getObj() != null)
        		Annots = ((TElPDFRef)Annots).getObj().getObj();
        }
        if (Annots != null)
        {
            if (!(Annots instanceof TElPDFArray))
                throw new EElPDFSecurityHandlerError(720978, "Invalid document (%s)", "Invalid annotation");
            AnnotList = new ArrayList();
            try
            {
                for(I = 0; I < (((TElPDFArray)Annots).getCount()); ++I)
                {
                    Obj = ((TElPDFArray)Annots).getItems(I);
                    if (Obj instanceof TElPDFRef)
                    {
                    	if (((TElPDFRef)Obj).getObj() != null)
                    		Obj = ((TElPDFRef)Obj).getObj().getObj();
                    }
                    if (!(Obj instanceof TElPDFDictionary))
                        throw new EElPDFSecurityHandlerError(720978, "Invalid document (%s)", "Invalid annotation");
                    AnnotList.add(Obj);
                }
                AnnotSortFunc = new TAnnotSortFunc();
                if(AnnotList.getCount() > 1){
                Collections.sort(AnnotList,AnnotSortFunc);
                }
                for(I = 0; I < (AnnotList.getCount()); ++I)
                {
                    Obj = (TElPDFObject)AnnotList.getItem(I);
                    Subtype = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "Subtype", "", false);
                    try
                    {
                        if (SBUtils.compareStr(Subtype, "Widget") == 0)
                            hashFormField(Context, (TElPDFDictionary)Obj, Stack);
                        else
                            if (this.FHashAnnots)
                                hashAnnotation(Context, (TElPDFDictionary)Obj, Stack);
                    }
                    finally
                    {
                        String[] ss = new String[] { Subtype };
                        SBUtils.releaseString(ss);
                        Subtype = ss[0];
                    }
                }
            }
            finally
            {
                Object[] os = new Object[] { AnnotList };
                SBUtils.freeAndNil(os);
                AnnotList = (ArrayList) os[0];
            }
        }
        
    }

    final void hashPages(TElHashFunction Context, ArrayList Stack)
    {
        ArrayList Pages = null;
        TElPDFDictionary Catalog = null;
        TElPDFObject Obj = null;
        int I = 0;

        Pages = new ArrayList();
        try
        {
            Catalog = this.FDocument.getDocumentCatalog();
            if (Catalog != null)
            {
                Obj = Catalog.getItemByName("Pages");
                if (Obj instanceof TElPDFRef)
                    Obj = ((TElPDFRef)Obj).getObj().getObj();
                if (Obj instanceof TElPDFDictionary)
                    buildPageList((TElPDFDictionary)Obj, Pages);
                for(I = 0; I < (Pages.getCount()); ++I)
                {
                    hashPage(Context, (TElPDFDictionary)Pages.getItem(I), Stack);
                    hashPageAnnots(Context, (TElPDFDictionary)Pages.getItem(I), Stack);
                }
            }
            
        }
        finally
        {
            Object[] os = new Object[] { Pages };
            SBUtils.freeAndNil(os);
            Pages = (ArrayList) os[0];
        }
    }

    final void hashEmbeddedFiles(TElHashFunction Context, ArrayList Stack)
    {
        byte [] Buf = new byte[0];
        TElPDFDictionary Catalog = null;
        ArrayList Files = null;
        ArrayList Pairs = null;
        
        /* List of TElPDFNameValuePair items. */
        
        TElPDFObject Obj = null;
        TElPDFString Key = null;
        TElPDFObject Val = null;
        TElHashFunction InnerCtx = null;
        TElHashFunction MoreInnerCtx = null;
        int I = 0;
        int J = 0;
        TEmbeddedFilesSortFunc EmbeddedFilesSortFunc = null;

        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
        try
        {
            
            Files = new ArrayList();
            try
            {
                Catalog = this.FDocument.getDocumentCatalog();
                if (Catalog != null)
                {
                    Obj = Catalog.getItemByName("Names");
                    if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                        Obj = ((TElPDFRef)Obj).getObj().getObj();
                    
                    if (Obj instanceof TElPDFDictionary)
                    {
                        Obj = ((TElPDFDictionary)Obj).getItemByName("EmbeddedFiles");
                        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                            Obj = ((TElPDFRef)Obj).getObj().getObj();
                        
                        if (Obj instanceof TElPDFDictionary)
                        {
                            
                            expandNameTree((TElPDFDictionary)Obj, Files);
                            Pairs = new ArrayList();
                            try
                            {
                                for(I = 0; I < (Files.getCount()); ++I)
                                {
                                    Obj = (TElPDFObject)Files.getItem(I);
                                    if (Obj instanceof TElPDFRef)
                                    {
                                    	if (((TElPDFRef)Obj).getObj() != null)
                                    		Obj = ((TElPDFRef)Obj).getObj().getObj();
                                    }
                                    if (Obj instanceof TElPDFDictionary)
                                    {
                                        Obj = ((TElPDFDictionary)Obj).getItemByName("Names");
                                        if (Obj instanceof TElPDFRef)
                                        {
                                        	if (((TElPDFRef)Obj).getObj() != null)
                                        		Obj = ((TElPDFRef)Obj).getObj().getObj();
                                        }
                                        if (Obj instanceof TElPDFArray)
                                        {
                                            for (J = 0; (long)(J) < (((TElPDFArray)Obj).getCount() >>> 1); ++J)
                                            {
                                                if (((TElPDFArray)Obj).getItems(J << 1) instanceof TElPDFString)
                                                {
                                                    Key = (TElPDFString)((TElPDFArray)Obj).getItems(J << 1);
                                                    Val = ((TElPDFArray)Obj).getItems((J << 1) + 1);
                                                    Pairs.add(new TElPDFNameValuePair(Key, Val));
                                                }
                                            }
                                        }
                                    }
                                }
                                EmbeddedFilesSortFunc = new TEmbeddedFilesSortFunc();
                               
                                Collections.sort(Pairs,EmbeddedFilesSortFunc);
                                for(I = 0; I < (Pairs.getCount()); ++I)
                                {
                                    Val = ((TElPDFNameValuePair)Pairs.getItem(I)).FValue;
                                    if (Val instanceof TElPDFRef && ((TElPDFRef)Val).getObj() != null)
                                    	Val = ((TElPDFRef)Val).getObj().getObj();
                                    if (Val instanceof TElPDFDictionary)
                                    {
                                        
                                        MoreInnerCtx = new TElHashFunction(InnerCtx.getAlgorithm(), null, FCryptoProviderManager, null);
                                        try
                                        {
                                            hashObject(MoreInnerCtx, ((TElPDFNameValuePair)Pairs.getItem(I)).FName, Stack, false);
                                            hashObject(MoreInnerCtx, Val, Stack, false);
                                            Buf = MoreInnerCtx.finish();
                                            InnerCtx.update(Buf, 0, Buf != null ? Buf.length : 0);
                                            byte[][] bs = new byte[][] { Buf };
                                            SBUtils.releaseArray(bs);
                                            Buf = bs[0];
                                        }
                                        finally
                                        {
                                            Object[] os = new Object[] { MoreInnerCtx };
                                            SBUtils.freeAndNil(os);
                                            MoreInnerCtx = (TElHashFunction) os[0];
                                        }
                                    }
                                }
                            }
                            finally
                            {
                                Object[] os = new Object[] { Pairs };
                                SBUtils.freeAndNil(os);
                                Pairs = (ArrayList) os[0];
                            }
                        }
                    }
                }
                
            }
            finally
            {
                Object[] os = new Object[] { Files };
                SBUtils.freeAndNil(os);
                Files = (ArrayList) os[0];
            }
            Buf = InnerCtx.finish();
            Context.update(Buf, 0, Buf != null ? Buf.length : 0);
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        finally
        {
            Object[] os = new Object[] { InnerCtx };
            SBUtils.freeAndNil(os);
            InnerCtx = (TElHashFunction) os[0];
        }
    }

    final byte [] hashDocument(int Alg, ArrayList Stack)
    {
        byte [] result = new byte[0];
        byte [] DOCMDP_ID = new byte[0];
        byte [] Tmp = new byte[0];
        byte [] Dgst = new byte[0];
        byte [] EmptyDgst = new byte[0];
        TElPDFDictionary Info = null;
        TElPDFDictionary Cat = null;
        TElHashFunction InnerCtx = null;
        TElHashFunction Context = null;

        DOCMDP_ID = SBUtils.bytesOfString("");
        Context = new TElHashFunction(Alg, null, FCryptoProviderManager, null);
        try
        {
            
            /*
                Digests are fed in this order: the catalog entries, the
                document info entries, then the pages and the embedded files,
                each group followed by an empty digest.
            */
            
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
            try
            {
                Cat = this.FDocument.getDocumentCatalog();
                hashDictionaryEntry(InnerCtx, Cat, "AA", false, Stack, false, false);
                hashDictionaryEntry(InnerCtx, Cat, "Legal", false, Stack, false, false);
                InnerCtx.update(DOCMDP_ID);
                Dgst = InnerCtx.finish();
                Context.update(Dgst);
                byte[][] bs = new byte[][] { Dgst };
                SBUtils.releaseArray(bs);
                Dgst = bs[0];
            }
            finally
            {
                Object[] os = new Object[] { InnerCtx };
                SBUtils.freeAndNil(os);
                InnerCtx = (TElHashFunction) os[0];
            }
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
            try
            {
                Info = this.FDocument.getDocumentInfoDictionary();
                if (Info != null)
                {
                    hashDictionaryEntry(InnerCtx, Info, "Title", false, Stack, false, true);
                    hashDictionaryEntry(InnerCtx, Info, "Author", false, Stack, false, true);
                    hashDictionaryEntry(InnerCtx, Info, "Keywords", false, Stack, false, true);
                    hashDictionaryEntry(InnerCtx, Info, "Subject", false, Stack, false, true);
                }
                Dgst = InnerCtx.finish();
                Context.update(Dgst);
                byte[][] bs = new byte[][] { Dgst };
                SBUtils.releaseArray(bs);
                Dgst = bs[0];
            }
            finally
            {
                Object[] os = new Object[] { InnerCtx };
                SBUtils.freeAndNil(os);
                InnerCtx = (TElHashFunction) os[0];
            }
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
            try
            {
                EmptyDgst = InnerCtx.finish();
            }
            finally
            {
                Object[] os = new Object[] { InnerCtx };
                SBUtils.freeAndNil(os);
                InnerCtx = (TElHashFunction) os[0];
            }
            Context.update(EmptyDgst);
            hashPages(Context, Stack);
            Context.update(EmptyDgst);
            hashEmbeddedFiles(Context, Stack);
            Context.update(EmptyDgst);
            Tmp = Context.finish();
            result = Tmp;
        }
        finally
        {
            Object[] os = new Object[] { Context };
            SBUtils.freeAndNil(os);
            Context = (TElHashFunction) os[0];
        }

        return result;
    }

    final void buildPageList(TElPDFDictionary Dict, ArrayList List)
    {
        TElPDFObject Obj = null;
        int I = 0;
        int K = 0;
        int Index = 0;
        boolean Modified = false;

        List.add(Dict);
        do
        {
        	Modified = false;
            for(I = 0; I < (List.getCount()); ++I)
            {
                Dict = (TElPDFDictionary)List.getItem(I);
                if (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(Dict, "Type", "", false), "Pages") == 0)
                {
                    Obj = Dict.getItemByName("Kids");
                    if (Obj instanceof TElPDFRef)
                    	if (((TElPDFRef)Obj).getObj() != null)
                    		Obj = ((TElPDFRef)Obj).getObj().getObj();
                    if (Obj instanceof TElPDFArray)
                    {
                        Index = I + 1;
                        for(K = 0; K < (((TElPDFArray)Obj).getCount()); ++K)
                        {
                            if (!(((TElPDFArray)Obj).getItems(K) instanceof TElPDFRef))
                            {
                                if (((TElPDFArray)Obj).getItems(K) instanceof TElPDFDictionary)
                                {
                                    List.insert(Index, ((TElPDFArray)Obj).getItems(K));
                                    ++Index;
                                }
                            }
                            else
                            {
                                List.insert(Index, ((TElPDFRef)((TElPDFArray)Obj).getItems(K)).getObj().getObj());
                                ++Index;
                            }
                        }
                    }
                    List.removeAt(I);

                    Modified = true;
                    break;
                }
            }
        }while(Modified);
    }

    /**
     * These defaults hold until loadBaseEncryptionProps reads V and Length.
     */

    /**
     * Fills List with Dict and every dictionary reachable through Kids. List is cleared first, so
     * anything it held before is lost.
     */
    final void expandNameTree(TElPDFDictionary Dict, ArrayList List)
    {
        ArrayList Expanded = null;
        TElPDFObject Obj = null;
        TElPDFObject ObjCh = null;
        int I = 0;
        Expanded = new ArrayList();
        try
        {
            Expanded.add(Dict);
            List.clear();
            while (Expanded.getCount() > 0)
            {
                // Only dictionaries are ever queued, so the cast holds for every entry taken from
                // the head after Dict.
                Obj = (TElPDFObject)((TElPDFDictionary)Expanded.getItem(0)).getItemByName("Kids");
                // An unresolved reference stays a reference, so it is neither an array nor a
                // dictionary and is skipped.
                if (Obj instanceof TElPDFRef)
                    if (((TElPDFRef)Obj).getObj() != null)
                        Obj = (TElPDFObject)((TElPDFRef)Obj).getObj().getObj();
                if (Obj instanceof TElPDFArray)
                {
                    for (I = 0; (I <= (((TElPDFArray)Obj).getCount() - 1)); I++)
                    {
                        ObjCh = (TElPDFObject)((TElPDFArray)Obj).getItems(I);
                        if (ObjCh instanceof TElPDFRef)
                            if (((TElPDFRef)ObjCh).getObj() != null)
                                ObjCh = (TElPDFObject)((TElPDFRef)ObjCh).getObj().getObj();
                        // Children go right after the node being visited, so the walk is
                        // depth-first pre-order. A root with Kids A, B, where A has Kid C, yields
                        // root, A, C, B.
                        if (ObjCh instanceof TElPDFDictionary)
                            Expanded.insert(I + 1, ObjCh);
                    }

                }

                List.add(Expanded.getItem(0));
                Expanded.removeAt(0);
            }

        }
        finally
        {
            // freeAndNil takes its argument inside an array so that it can clear the caller's
            // reference.
            Object[] tempObject = new Object[] { Expanded };
            SBUtils.freeAndNil(tempObject);
            Expanded = (ArrayList)tempObject[0];
        }
    }

    /**
     * Only 40 and 128 are accepted for RC4. For any other algorithm the value is ignored and no
     * error is raised.
     */
    public final void setStreamEncryptionKeyBits(int Value)
    {
        // 28673: RC4, the only algorithm with a selectable key size here
        if (getStreamEncryptionAlgorithm() == 28673)
        {
            switch (Value)
            {
                case 40:
                case 128:
                    break;
                default:
                    throw new EElPDFSecurityHandlerError(721190, "Invalid key size [%d bits]");
            }

            FStreamEncryptionKeyBits = Value;
        }

    }

    /**
     * Only 40 and 128 are accepted for RC4. For any other algorithm the value is ignored and no
     * error is raised.
     */
    public final void setStringEncryptionKeyBits(int Value)
    {
        // 28673: RC4, the only algorithm with a selectable key size here
        if (getStringEncryptionAlgorithm() == 28673)
        {
            switch (Value)
            {
                case 40:
                case 128:
                    break;
                default:
                    throw new EElPDFSecurityHandlerError(721190, "Invalid key size [%d bits]");
            }

            FStringEncryptionKeyBits = Value;
        }

    }

    protected final void loadBaseEncryptionProps(TElPDFDictionary Dict)
    {
        ArrayList ListA = null;
        ArrayList ListB = null;
        int I = 0;
        try
        {
            FFilterV = SBPDFCore.getIntObjectFromDictionary(Dict, "V", 0, false);
            FCustomName = SBPDFCore.getNameObjectFromDictionary(Dict, "Filter", "", false);
            // Absent entries give V = 0 and Length = 40, not the field defaults of 2 and 128.
            FFilterLength = SBPDFCore.getIntObjectFromDictionary(Dict, "Length", 40, false);
            ListA = new ArrayList();
            ListB = new ArrayList();
            try
            {
                ListA.add(Dict);
                // Strings and streams that this yields from Dict are recorded in FIgnoredObjects.
                unwindStringsAndStreams(ListA, ListB);
                for (I = 0; (I <= (ListB.getCount() - 1)); I++)
                    FIgnoredObjects.add(ListB.getItem(I));
            }
            finally
            {
                Object[] tempObject2 = new Object[] { ListA };
                SBUtils.freeAndNil(tempObject2);
                ListA = (ArrayList)tempObject2[0];
                Object[] tempObject = new Object[] { ListB };
                SBUtils.freeAndNil(tempObject);
                ListB = (ArrayList)tempObject[0];
            }

        }
        catch (Exception __e)
        {
            // Exceptions the default handler does not claim become error 721187. The rest are
            // rethrown unchanged.
            if (!SBUtils.defaultExceptionHandler(__e))
                throw new EElPDFSecurityHandlerError(721187, "Invalid security handler information");
            else
                throw __e;
        }

    }

    /**
     * Flattens nested arrays breadth-first. Strings and streams go to DestList, nested arrays are
     * queued at the end of SrcList, and other objects are dropped. SrcList is always empty on
     * return. Example: [S1, [S2, [S3]]] gives S1 and S2 in the first pass and S3 in the second.
     */
    public static final void unwindStringsAndStreams(ArrayList SrcList, ArrayList DestList)
    {
        int I = 0;
        int K = 0;
        while (SrcList.getCount() > 0)
        {
            // the pass length is fixed before the list grows or shrinks below
            int LastIndex = SrcList.getCount() - 1;
            for (I = 0; (I <= LastIndex); I++)
            {
                if (!((TObject)SrcList.getItem(0) instanceof TElPDFArray))
                {
                    if (((TObject)SrcList.getItem(0) instanceof TElPDFString) || ((TObject)SrcList.getItem(0) instanceof TElPDFStream))
                        DestList.add(SrcList.getItem(0));
                }
                else
                    for (K = 0; (K <= (((TElPDFArray)SrcList.getItem(0)).getCount() - 1)); K++)
                    {
                        if (((TElPDFArray)SrcList.getItem(0)).getItems(K) instanceof TElPDFStream || ((TElPDFArray)SrcList.getItem(0)).getItems(K) instanceof TElPDFString)
                            DestList.add(((TElPDFArray)SrcList.getItem(0)).getItems(K));
                        else
                            if (((TElPDFArray)SrcList.getItem(0)).getItems(K) instanceof TElPDFArray)
                                SrcList.add(((TElPDFArray)SrcList.getItem(0)).getItems(K));
                    }

                // Index 0 is always the current item, so removing it moves the next one into
                // place.
                SrcList.removeAt(0);
            }

        }
    }

    /**
     * Checks the entries of a signature dictionary. Every value read is released at the end and
     * nothing is stored in a field, so only exceptions from the lookups have an effect.
     */
    protected final void loadBaseSignatureProps(TElPDFDictionary Dict, short SignatureType)
    {
        String SigTypeF = "";
        String SigFilter = "";
        String SigSubFilter = "";
        byte[] SigContents = new byte[0];
        byte[] SigName = new byte[0];
        byte[] SigLocation = new byte[0];
        byte[] SigReason = new byte[0];
        byte[] SigContactInfo = new byte[0];
        byte[] SigSingleCert = new byte[0];
        boolean CertRequired = false;
        try
        {
            SigTypeF = SBPDFCore.getNameObjectFromDictionary(Dict, "Type", "Sig", false);
            SigFilter = SBPDFCore.getNameObjectFromDictionary(Dict, "Filter", "", true);
            SigSubFilter = SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false);
            SigContents = SBPDFCore.getStringObjectFromDictionary(Dict, "Contents", true);
            CertRequired = system.fpc_unicodestr_compare_equal(SigSubFilter, "adbe.x509.rsa_sha1") == 0;
            SigSingleCert = SBPDFCore.getStringObjectFromDictionary(Dict, "Cert", false);
            // Cert may be a string or an array. The array is looked up only when the string is
            // absent or empty, and with the flag set only for adbe.x509.rsa_sha1.
            if ((SigSingleCert != null ? SigSingleCert.length : 0) == 0)
                SBPDFCore.getArrayObjectFromDictionary(Dict, "Cert", CertRequired);
            // ByteRange is looked up with the flag set only for signature type 1.
            if (SignatureType == 1)
                SBPDFCore.getArrayObjectFromDictionary(Dict, "ByteRange", true);
            SBPDFCore.getArrayObjectFromDictionary(Dict, "Changes", false);
            SigName = SBPDFCore.getStringObjectFromDictionary(Dict, "Name", false);
            SigLocation = SBPDFCore.getStringObjectFromDictionary(Dict, "Location", false);
            SigReason = SBPDFCore.getStringObjectFromDictionary(Dict, "Reason", false);
            SigContactInfo = SBPDFCore.getStringObjectFromDictionary(Dict, "ContactInfo", false);
            SBPDFCore.getIntObjectFromDictionary(Dict, "R", 0, false);
            SBPDFCore.getIntObjectFromDictionary(Dict, "V", 0, false);
            SBPDFCore.getDictionaryObjectFromDictionary(Dict, "Prop_Build", false);
            SBPDFCore.getIntObjectFromDictionary(Dict, "Prop_AuthTime", 0, false);
            SBPDFCore.getNameObjectFromDictionary(Dict, "Prop_AuthType", "", false);
        }
        finally
        {
            String[] tempString = new String[] { SigTypeF };
            SBUtils.releaseString(tempString);
            SigTypeF = tempString[0];
            String[] tempString2 = new String[] { SigFilter };
            SBUtils.releaseString(tempString2);
            SigFilter = tempString2[0];
            String[] tempString3 = new String[] { SigSubFilter };
            SBUtils.releaseString(tempString3);
            SigSubFilter = tempString3[0];
            byte[][] tempArray = new byte[][] { SigContents };
            SBUtils.releaseArray(tempArray);
            SigContents = tempArray[0];
            byte[][] tempArray2 = new byte[][] { SigName };
            SBUtils.releaseArray(tempArray2);
            SigName = tempArray2[0];
            byte[][] tempArray3 = new byte[][] { SigLocation };
            SBUtils.releaseArray(tempArray3);
            SigLocation = tempArray3[0];
            byte[][] tempArray4 = new byte[][] { SigReason };
            SBUtils.releaseArray(tempArray4);
            SigReason = tempArray4[0];
            byte[][] tempArray5 = new byte[][] { SigContactInfo };
            SBUtils.releaseArray(tempArray5);
            SigContactInfo = tempArray5[0];
            byte[][] tempArray6 = new byte[][] { SigSingleCert };
            SBUtils.releaseArray(tempArray6);
            SigSingleCert = tempArray6[0];
        }

    }

    protected final void loadBaseCipherInfo(TElPDFDictionary Dict, String StreamEncHandlerName, String StringEncHandlerName)
    {
        TElPDFDictionary PropDict = null;
        try
        {
            PropDict = SBPDFCore.getDictionaryObjectFromDictionary(Dict, StreamEncHandlerName, false);
            FStreamEncryptionMethod = extractEncryptionMethod(PropDict);
            PropDict = SBPDFCore.getDictionaryObjectFromDictionary(Dict, StringEncHandlerName, false);
            FStringEncryptionMethod = extractEncryptionMethod(PropDict);
            // extractEncryptionMethod never returns null, so the ordinal lookup always has a
            // value.
            FStreamEncryptionAlgorithm = getAlgorithmByEncryptionMethod(FStreamEncryptionMethod);
            FStringEncryptionAlgorithm = getAlgorithmByEncryptionMethod(FStringEncryptionMethod);
        }
        catch (Exception __e)
        {
            if (!SBUtils.defaultExceptionHandler(__e))
                throw new EElPDFSecurityHandlerError(721187, "Invalid security handler information");
            else
                throw __e;
        }

    }

    public static final TSBPDFSecurityHandlerEncryptionMethod extractEncryptionMethod(TElPDFDictionary D)
    {
        TSBPDFSecurityHandlerEncryptionMethod result;
        String CFM = "";
        // A missing crypt filter dictionary, or one with no CFM entry, means emNone. An
        // unrecognised CFM gives emUnknown rather than an error.
        if (D == null)
            result = TSBPDFSecurityHandlerEncryptionMethod.emNone;
        else
        {
            CFM = SBPDFCore.getNameObjectFromDictionary(D, "CFM", "None", false);
            if (SBUtils.compareStr(CFM, "None") == 0)
                result = TSBPDFSecurityHandlerEncryptionMethod.emNone;
            else
                if (SBUtils.compareStr(CFM, "V2") == 0)
                    result = TSBPDFSecurityHandlerEncryptionMethod.emV2;
                else
                    if (SBUtils.compareStr(CFM, "AESV2") == 0)
                        result = TSBPDFSecurityHandlerEncryptionMethod.emAESV2;
                    else
                        if (SBUtils.compareStr(CFM, "AESV3") == 0)
                            result = TSBPDFSecurityHandlerEncryptionMethod.emAESV3;
                        else
                            result = TSBPDFSecurityHandlerEncryptionMethod.emUnknown;

            String[] tempString = new String[] { CFM };
            SBUtils.releaseString(tempString);
            CFM = tempString[0];
        }

        return result;
    }

    public static final int getAlgorithmByEncryptionMethod(TSBPDFSecurityHandlerEncryptionMethod M)
    {
        int result;
        // ordinals 1..3: V2 (RC4), AESV2, AESV3
        switch (M.fpcOrdinal())
        {
            case 1:
                result = 28673;
                break;
            case 2:
                result = 28677;
                break;
            case 3:
                result = 28679;
                break;
            // emNone, emUnknown and any other ordinal map to 32767.
            default:
                result = 32767;
        }

        return result;
    }

    protected final void loadBaseDocumentInfo(TElPDFFile F)
    {
        TElPDFObject Obj = null;
        TElPDFArray DocID = null;
        // Reset first so that a document without a Metadata stream does not keep the previous one.
        FMetadata = null;
        Obj = F.getTrailer().getItemByName("Root");
        if (Obj != null && ((TObject)Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary)
        {
            Obj = ((TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj()).getItemByName("Metadata");
            // Metadata is taken only as an indirect reference to a stream. A direct object is
            // ignored.
            if (Obj != null && ((TObject)Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFStream)
                FMetadata = (TElPDFStream)((TElPDFRef)Obj).getObj().getObj();
        }

        FDocument.getSignatureContentsObj(FSigContents);
        DocID = FDocument.getDocumentID();
        // PDF leaves the trailer ID strings unencrypted, so both are added to FIgnoredObjects. An
        // ID array of any other length adds nothing.
        if (DocID != null && DocID.getCount() == 2)
        {
            FIgnoredObjects.add(DocID.getItems(0));
            FIgnoredObjects.add(DocID.getItems(1));
        }

    }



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

    /**
     * Streams and strings in this list are skipped by encryptObject.
     */



    /**
     * Encrypts one stream or string in place, replacing its data with the encrypted bytes. Some
     * objects are left unencrypted: cross-reference streams, ignored objects, the metadata stream
     * when metadata is not encrypted, strings in XRef dictionaries, and the strings of the trailer
     * ID array.
     */
    protected final void encryptObject(TElPDFObject Obj)
    {
        byte[] Data = new byte[0];
        byte[] ProcessedData = new byte[0];
        byte[] Empty = new byte[0];
        byte[] ARR_CONST_Filter = new byte[0];
        TElPDFStream Strm = null;
        TElPDFString Str = null;
        TElPDFDictionary DP = null;
        TElPDFObject StreamParam = null;
        TElPDFObject ArrObj = null;
        TSBPDFSecurityHandlerEncryptionMethod Method = null;
        int OldCount = 0;
        int Count = 0;
        // The Filter key bytes are needed when a new Filter entry is added. They are released in
        // the finally block on every exit, including the early returns.
        ARR_CONST_Filter = SBUtils.bytesOfString("Filter");
        try 
        {
            {
                if (Obj instanceof TElPDFStream)
                {
                    Strm = (TElPDFStream)Obj;
                } else 
                    if (Obj instanceof TElPDFString)
                    {
                        Str = (TElPDFString)Obj;
                        if (FIgnoredObjects.indexOf(Str) >= 0)
                        {
                            return;
                        }
                        if (Obj.getParent() instanceof TElPDFDictionary)
                        {
                            // Strings held directly in a dictionary whose Type is XRef are never
                            // encrypted.
                            if (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj.getParent(), 
                                    "Type",
                                    "", 
                                    false), "XRef") == 0)
                            {
                                return;
                            }

                        }

                        if (Obj.getParent() instanceof TElPDFArray && ((TElPDFArray)Obj.getParent())
                .getCount() == 2 && Obj.getParent().getParent() instanceof TElPDFDictionary)
                        {
                            DP = (TElPDFDictionary)Obj.getParent().getParent();
                            if (Obj.getParent() == SBPDFCore.getArrayObjectFromDictionary(DP, 
                                    "ID",
                                    false))
                                /* Strings of the trailer's ID array are left unencrypted */
                            {
                                // Only a dictionary with Size above 1 and a Root entry counts
                                // here. In any other dictionary, the strings of an ID array are
                                // encrypted as usual.
                                if ((SBPDFCore.getIntObjectFromDictionary(DP, 
                                        "Size",
                                        0, 
                                        false) > 1) 
                                        && (DP.getItemByName("Root") != null))
                                {
                                    return;
                                }
                            }

                        }

                        // The text before encryption is kept as the original string. Ignored
                        // strings return earlier and keep none.
                        Str.setOrigStr(Str.getStr());
                        Data = SBUtils.bytesOfString(Str.getStr());
                    } else 
                    {
                        // Only streams and strings can be encrypted. Any other type throws with
                        // its class name.
                        throw new EElPDFSecurityHandlerError(721184, "Cannot decrypt object %s",
                                Obj.getClass().getName());
                    }
                if (Strm != null)
                {
                    // Cross-reference streams (Type XRef) leave through the else branch below,
                    // with no compression and no encryption.
                    if (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(Strm.getDict(), 
                            "Type",
                            "", 
                            false), "XRef") != 0)
                    {
                        Data = Strm.getStream();
                        // The original stream bytes are cleared once the data has been taken.
                        Strm.setOrigStream(SBUtils.emptyArray());
                        if (FMetadata == Strm && !FEncryptMetadata)
                        {
                            /* The metadata stream is not encrypted when the encrypt metadata flag is False */
                            ((TElPDFArray)Strm.getDict()).setRender(true);
                            // The Filter entry is turned into an array ending in a Crypt name. A
                            // single name is wrapped into a new array, an existing array is
                            // reused, and any other value is rejected. The stream data itself is
                            // left as is.
                            StreamParam = Strm.getDict().getItemByName("Filter");
                            if (StreamParam != null)
                            {
                                if (StreamParam instanceof TElPDFName)
                                {
                                    // The name is removed before the new array is added, so the
                                    // dictionary ends up with a single Filter value.
                                    ArrObj = new TElPDFArray(FDocument.FPDFFile);
                                    ((TElPDFArray)Strm.getDict())
                            .remove(StreamParam);
                                    ((TElPDFArray)ArrObj)
                            .add(StreamParam);
                                    Strm.getDict().add(ARR_CONST_Filter, ArrObj);
                                } else 
                                    if (StreamParam instanceof TElPDFArray)
                                    {
                                        ArrObj = StreamParam;
                                    } else 
                                    {
                                        throw new EElPDFSecurityHandlerError(720899, "Invalid stream dictionary");
                                    }
                            } else 
                            {
                                ArrObj = new TElPDFArray(FDocument.FPDFFile);
                                Strm.getDict().add(ARR_CONST_Filter, ArrObj);
                            }

                            ((TElPDFArray)ArrObj).setRender(true);
                            StreamParam = new TElPDFName(FDocument.FPDFFile);
                            ((TElPDFName)StreamParam).setName("Crypt");
                            ((TElPDFArray)ArrObj).add(StreamParam);
                            // Returning here skips compression, the CRLF setting and encryption
                            // for the metadata stream.
                            return;
                        }

                        // Compression runs before encryption, and Data is re-read afterwards, so
                        // that the compressed bytes are what gets encrypted.
                        if (FDocument.FCompress)
                        {
                            SBPDFCore.compressStream(Strm, false);
                            Data = Strm.getStream();
                        }

                        Strm.setCR2(TByteArrayConst.assign(SBConstants.CRLFByteArray));
                        // Ignored streams still get compressed and a CRLF line ending before this
                        // exit, but their data is left unencrypted.
                        if (FIgnoredObjects.indexOf(Strm) >= 0)
                        {
                            return;
                        }

                    } else 
                    {
                        return;
                    }

                }

                // Streams and strings each have their own method, and the chosen one decides the
                // branch below.
                Method = Strm != null ? FStreamEncryptionMethod : FStringEncryptionMethod;
                // Under V4, method ordinal 1 takes RC4 and ordinal 2 takes AES. Any other ordinal
                // under V4 falls to the generic V4 path. Under V5 only ordinal 3 is accepted, and
                // any other throws 721159.
                if ((FFilterV == 1 || FFilterV == 2) || 
                        (FFilterV == 4 && Method.fpcOrdinal() == 1))
                    /* Filter versions 1 and 2, or a version 4 filter set to RC4, use RC4 */
                {
                    beginEncryptionRC4(Obj);
                    // A null Data counts as zero length.
                    Count = Data != null ? Data.length : 0;
                    // Each single-element holder passes the array by reference. The callee may
                    // replace it, so the element is copied back after every call.
                    byte[][] processedDataRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(processedDataRef, 0);
                    byte[][] processedData = processedDataRef;
                    processedData[0] = ProcessedData;
                    // RC4 output is sized to the input. The buffer is then trimmed to the Count
                    // the call reports.
                    SBUtils.setLength(processedData, Count);
                    ProcessedData = processedData[0];
                    int inLen = Data != null ? Data.length : 0;
                    byte[][] processedDataRef2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(processedDataRef2, 0);
                    byte[][] processedData2 = processedDataRef2;
                    processedData2[0] = ProcessedData;
                    int[] countRef = new int[1];
                    countRef[0] = Count;
                    boolean success = encryptBlockRC4(Data, 0, inLen,
                            processedData2, 0, countRef);
                    ProcessedData = processedData2[0];
                    Count = countRef[0];
                    if (!success)
                    {
                        throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                Strm != null ? "ElPDFSecurityHandler.EncryptObject.1" : "ElPDFSecurityHandler.EncryptObject.4");
                    }

                    byte[][] processedDataRef3 = new byte[1][];
                    system.fpc_initialize_array_dynarr(processedDataRef3, 0);
                    byte[][] processedData3 = processedDataRef3;
                    processedData3[0] = ProcessedData;
                    SBUtils.setLength(processedData3, Count);
                    ProcessedData = processedData3[0];
                    if (Strm != null)
                    {
                        Strm.setStream(ProcessedData);
                    } else 
                        if (Str != null)
                        {
                            Str.setStr(SBUtils.stringOfBytes(ProcessedData));
                        }

                } else 
                    if ((FFilterV == 4 && Method.fpcOrdinal() == 2) || 
                            (FFilterV == 5 && Method.fpcOrdinal() == 3))
                    {
                        byte[][] processedDataRef = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef, 0);
                        byte[][] processedData = processedDataRef;
                        processedData[0] = ProcessedData;
                        SBUtils.setLength(processedData, 16);
                        ProcessedData = processedData[0];
                        // These 16 random bytes are the IV. They stay at the front of the output,
                        // and the encrypted data is written from offset 16.
                        SBRandom.sbRndGenerate(ProcessedData, 0,ProcessedData != null ? ProcessedData.length : 0);
                        beginEncryptionAES(Obj, ProcessedData, 0,ProcessedData != null ? ProcessedData.length : 0);
                        Count = Data != null ? Data.length : 0;
                        byte[][] processedDataRef1 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef1, 0);
                        byte[][] processedData1 = processedDataRef1;
                        processedData1[0] = ProcessedData;
                        // The buffer holds the 16-byte IV, the encrypted data and one more 16-byte
                        // block of room. A 20-byte string gives 20 + 16 * 2 = 52 bytes.
                        SBUtils.setLength(processedData1, Count + 16 * 2);
                        ProcessedData = processedData1[0];
                        int inLen2 = Data != null ? Data.length : 0;
                        byte[][] processedDataRef2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef2, 0);
                        byte[][] processedData2 = processedDataRef2;
                        processedData2[0] = ProcessedData;
                        int[] countRef2 = new int[1];
                        countRef2[0] = Count;
                        boolean success2 = encryptBlockAES(Data, 0, inLen2,
                                processedData2, 16, countRef2);
                        ProcessedData = processedData2[0];
                        Count = countRef2[0];
                        if (!success2)
                        {
                            throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                    Strm != null ? "ElPDFSecurityHandler.EncryptObject.7" : "ElPDFSecurityHandler.EncryptObject.9");
                        }

                        OldCount = 16;
                        byte[][] processedDataRef3 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef3, 0);
                        byte[][] processedData3 = processedDataRef3;
                        processedData3[0] = ProcessedData;
                        int[] countRef3 = new int[1];
                        countRef3[0] = OldCount;
                        // Finalization writes just past the data, at offset Count + 16. OldCount
                        // goes in as the 16 bytes of room left and comes back as the number of
                        // bytes actually written.
                        boolean success3 = finalizeEncryptionAES(processedData3, Count + 16, countRef3);
                        ProcessedData = processedData3[0];
                        OldCount = countRef3[0];
                        if (!success3)
                        {
                            throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                    Strm != null ? "ElPDFSecurityHandler.EncryptObject.8" : "ElPDFSecurityHandler.EncryptObject.10");
                        }

                        byte[][] processedDataRef4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef4, 0);
                        byte[][] processedData4 = processedDataRef4;
                        processedData4[0] = ProcessedData;
                        // The final length is the 16-byte IV plus both written parts, so 16 +
                        // Count + OldCount. The unused room is trimmed off.
                        SBUtils.setLength(processedData4, OldCount + Count + 16);
                        ProcessedData = processedData4[0];
                        if (Strm != null)
                        {
                            Strm.setStream(ProcessedData);
                        } else 
                            if (Str != null)
                            {
                                Str.setStr(SBUtils.stringOfBytes(ProcessedData));
                            }

                    } else 
                        if (FFilterV == 4)
                        {
                            beginEncryption(Obj);
                            Count = 0;
                            Empty = SBUtils.emptyArray();
                            int inLen3 = Data != null ? Data.length : 0;
                            byte[][] emptyRef = new byte[1][];
                            system.fpc_initialize_array_dynarr(emptyRef, 0);
                            byte[][] emptyData = emptyRef;
                            emptyData[0] = Empty;
                            int[] countRef4 = new int[1];
                            countRef4[0] = Count;
                            // The return value of this call is not checked. Count after it is
                            // taken as the buffer size for the real encryptBlock call below.
                            encryptBlock(Data, 0, inLen3, emptyData, 0, countRef4);
                            Empty = emptyData[0];
                            Count = countRef4[0];
                            byte[][] processedDataRef5 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef5, 0);
                            byte[][] processedData5 = processedDataRef5;
                            processedData5[0] = ProcessedData;
                            SBUtils.setLength(processedData5, Count);
                            ProcessedData = processedData5[0];
                            int inLen5 = Data != null ? Data.length : 0;
                            byte[][] processedDataRef6 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef6, 0);
                            byte[][] processedData6 = processedDataRef6;
                            processedData6[0] = ProcessedData;
                            int[] countRef5 = new int[1];
                            countRef5[0] = Count;
                            boolean success5 = encryptBlock(Data, 0, inLen5,
                                    processedData6, 0, countRef5);
                            ProcessedData = processedData6[0];
                            Count = countRef5[0];
                            if (!success5)
                            {
                                throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                        Strm != null ? "ElPDFSecurityHandler.EncryptObject.2" : "ElPDFSecurityHandler.EncryptObject.5");
                            }

                            byte[][] processedDataRef8 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef8, 0);
                            byte[][] processedData8 = processedDataRef8;
                            processedData8[0] = ProcessedData;
                            SBUtils.setLength(processedData8, Count);
                            ProcessedData = processedData8[0];
                            OldCount = Count;
                            Count = 0;
                            Empty = SBUtils.emptyArray();
                            byte[][] emptyRef2 = new byte[1][];
                            system.fpc_initialize_array_dynarr(emptyRef2, 0);
                            byte[][] emptyData2 = emptyRef2;
                            emptyData2[0] = Empty;
                            int[] countRef6 = new int[1];
                            countRef6[0] = Count;
                            // This is the same sizing step for the trailing output. Count from
                            // this call sizes the room appended after the OldCount bytes already
                            // produced.
                            endEncryption(emptyData2, 0, countRef6);
                            Empty = emptyData2[0];
                            Count = countRef6[0];
                            byte[][] processedDataRef10 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef10, 0);
                            byte[][] processedData10 = processedDataRef10;
                            processedData10[0] = ProcessedData;
                            SBUtils.setLength(processedData10, OldCount + Count);
                            ProcessedData = processedData10[0];
                            byte[][] processedDataRef11 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef11, 0);
                            byte[][] processedData11 = processedDataRef11;
                            processedData11[0] = ProcessedData;
                            int[] countRef7 = new int[1];
                            countRef7[0] = Count;
                            // The trailing bytes are written at offset OldCount, right after the
                            // block output.
                            boolean success7 = endEncryption(processedData11,
                                    OldCount, countRef7);
                            ProcessedData = processedData11[0];
                            Count = countRef7[0];
                            if (!success7)
                            {
                                throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                        Strm != null ? "ElPDFSecurityHandler.EncryptObject.3" : "ElPDFSecurityHandler.EncryptObject.6");
                            }

                            byte[][] processedDataRef12 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef12, 0);
                            byte[][] processedData12 = processedDataRef12;
                            processedData12[0] = ProcessedData;
                            SBUtils.setLength(processedData12, OldCount + Count);
                            ProcessedData = processedData12[0];
                            if (Strm != null)
                            {
                                Strm.setStream(ProcessedData);
                            } else 
                                if (Str != null)
                                {
                                    Str.setStr(SBUtils.stringOfBytes(ProcessedData));
                                }

                        } else 
                        {
                            // This is reached for any FFilterV other than 1, 2, 4 and 5, and for
                            // V5 with a method other than ordinal 3.
                            throw new EElPDFSecurityHandlerError(721159, "Unsupported encryption algorithm: %d",
                                    FFilterV);
                        }
            }
        }
        finally
        {
            { byte[][] procData = new byte[1][]; system.fpc_initialize_array_dynarr(procData, 0); procData[0] = ProcessedData; SBUtils.releaseArray(procData); ProcessedData = procData[0]; }
            { byte[][] emptyArr = new byte[1][]; system.fpc_initialize_array_dynarr(emptyArr, 0); emptyArr[0] = Empty; SBUtils.releaseArray(emptyArr); Empty = emptyArr[0]; }
            { byte[][] filterArr = new byte[1][]; system.fpc_initialize_array_dynarr(filterArr, 0); filterArr[0] = ARR_CONST_Filter; SBUtils.releaseArray(filterArr); ARR_CONST_Filter = filterArr[0]; }
        }
    }

  /**
   * Unless changed, version 2 sends every object down the RC4 path.
   */
  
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
