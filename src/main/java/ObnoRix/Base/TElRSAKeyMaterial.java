/*
 * Holds an RSA key pair as JCA keys and gives the public modulus and exponent as unsigned
 * big-endian bytes.
 */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.util.BigIntegers;
import org.freepascal.rtl.TObject;

/**
 * An RSA key: the public key, and the private key where it is known.
 */
public class TElRSAKeyMaterial extends TObject
{
	protected RSAPublicKey FPublicKey;
	protected PrivateKey FPrivateKey;

	/**
	 * The arguments are not used, so both keys start null.
	 */
	public TElRSAKeyMaterial(TElCustomCryptoProviderManager Manager, Object Provider)
	{
	}

	public void assign(TElRSAKeyMaterial Source)
	{
		// The key objects are shared with Source, not copied.
		FPublicKey = Source.FPublicKey;
		FPrivateKey = Source.FPrivateKey;
	}

	public byte[] getPublicModulus()
	{
		// The sign byte is dropped, so a 2048-bit modulus gives exactly 256 bytes.
		return BigIntegers.asUnsignedByteArray(FPublicKey.getModulus());
	}

	public byte[] getPublicExponent()
	{
		return BigIntegers.asUnsignedByteArray(FPublicKey.getPublicExponent());
	}
}
