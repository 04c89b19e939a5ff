package ObnoRix.Base;

import java.math.BigInteger;

/**
 * RSA operations on raw numbers.
 */
public final class SBRSA
{
	/**
	 * Opens a PKCS#1 v1.5 signature with the public key: answers the data that was signed (a
	 * DigestInfo), or an empty array where the block is not a signature block.
	 */
	public static byte[] extractSignedData(byte[] Modulus, byte[] PublicExponent, byte[] Signature)
	{
		BigInteger n = new BigInteger(1, Modulus);
		byte[] block = org.bouncycastle.util.BigIntegers.asUnsignedByteArray((Modulus.length),
			new BigInteger(1, Signature).modPow(new BigInteger(1, PublicExponent), n));
		int i = 2;
		if (block.length < 11 || block[0] != 0 || block[1] != 1)
			return new byte[0];
		while (i < block.length && block[i] == (byte)0xFF)
			i++;
		if (i < 10 || i >= block.length || block[i] != 0)
			return new byte[0];
		return java.util.Arrays.copyOfRange(block, i + 1, block.length);
	}
}
