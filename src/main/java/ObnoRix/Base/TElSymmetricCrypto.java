package ObnoRix.Base;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.freepascal.rtl.TObject;

/**
 * A symmetric cipher chosen by its algorithm code: 28673 RC4, 28677/28678/28679 AES with a
 * 128/192/256-bit key, in ECB or CBC mode without padding. Output goes into a buffer passed by
 * reference, grown where it is too short; the calls answer how many bytes they wrote.
 */
public class TElSymmetricCrypto extends TObject
{
	protected int FAlgorithm;
	protected TSBSymmetricCryptoMode FMode;
	protected TElSymmetricKeyMaterial FKeyMaterial;
	protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpNone;
	protected BufferedBlockCipher FBlockCipher;
	protected StreamCipher FStreamCipher;

	public TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, Object Provider)
	{
		if (Algorithm != 28673 && (Algorithm < 28677 || Algorithm > 28679))
			throw new EObnoRixError(Algorithm, "Unsupported symmetric algorithm %d", Algorithm);
		FAlgorithm = Algorithm;
		FMode = Mode;
	}

	public void setKeyMaterial(TElSymmetricKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public void setPadding(TSBSymmetricCipherPadding Value)
	{
		FPadding = Value;
	}

	public void initializeEncryption()
	{
		init(true);
	}

	public void initializeDecryption()
	{
		init(false);
	}

	private void init(boolean Encrypt)
	{
		KeyParameter key = new KeyParameter(FKeyMaterial.FKey);
		if (FAlgorithm == 28673)
		{
			FStreamCipher = new RC4Engine();
			FStreamCipher.init(Encrypt, key);
		}
		else if (FMode == TSBSymmetricCryptoMode.cmCBC)
		{
			FBlockCipher = new BufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()));
			FBlockCipher.init(Encrypt, new ParametersWithIV(key, FKeyMaterial.FIV));
		}
		else
		{
			FBlockCipher = new BufferedBlockCipher(AESEngine.newInstance());
			FBlockCipher.init(Encrypt, key);
		}
	}

	/** Goes on with the data; a block cipher keeps back what does not fill a block. */
	public int encryptUpdate(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int OutSize)
	{
		if (FStreamCipher != null)
		{
			room(OutBuffer, OutStartIndex + InCount);
			return FStreamCipher.processBytes(InBuffer, InStartIndex, InCount, OutBuffer[0], OutStartIndex);
		}
		room(OutBuffer, OutStartIndex + FBlockCipher.getUpdateOutputSize(InCount));
		return FBlockCipher.processBytes(InBuffer, InStartIndex, InCount, OutBuffer[0], OutStartIndex);
	}

	public int decryptUpdate(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int OutSize)
	{
		return encryptUpdate(InBuffer, InStartIndex, InCount, OutBuffer, OutStartIndex, OutSize);
	}

	/** Encrypts the data in one call, from the start of the key material. */
	public int encrypt(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int OutSize)
	{
		initializeEncryption();
		return encryptUpdate(InBuffer, InStartIndex, InCount, OutBuffer, OutStartIndex, OutSize);
	}

	public int decrypt(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int OutSize)
	{
		initializeDecryption();
		return encryptUpdate(InBuffer, InStartIndex, InCount, OutBuffer, OutStartIndex, OutSize);
	}

	private static void room(byte[][] Buffer, int Size)
	{
		if (Buffer[0] == null)
			Buffer[0] = new byte[Size];
		else if (Buffer[0].length < Size)
			Buffer[0] = Arrays.copyOf(Buffer[0], Size);
	}
}
