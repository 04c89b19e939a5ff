package ObnoRix.Base;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4: the key stream is XORed over the data, the same way to encrypt and to decrypt.
 */
public final class SBRC4
{
	public static void initialize(TRC4Context Ctx, byte[] Key)
	{
		Ctx.FEngine.init(true, new KeyParameter(Key));
	}

	/** Encrypts Count bytes of InBuf into OutBuf[0]. */
	public static boolean encrypt(TRC4Context Ctx, byte[] InBuf, byte[][] OutBuf, int Count)
	{
		Ctx.FEngine.processBytes(InBuf, 0, Count, OutBuf[0], 0);
		return true;
	}

	public static boolean decrypt(TRC4Context Ctx, byte[] InBuf, byte[][] OutBuf, int Count)
	{
		return encrypt(Ctx, InBuf, OutBuf, Count);
	}
}
