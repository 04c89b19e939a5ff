package ObnoRix.Base;

import java.security.Signature;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.freepascal.rtl.TObject;

/**
 * RSA signatures (PKCS#1 v1.5) of a hash: with the algorithm prefix set, the hash is wrapped in
 * a DigestInfo naming the hash algorithm.
 */
public class TElRSAPublicKeyCrypto extends TObject
{
	protected TElRSAKeyMaterial FKeyMaterial;
	protected boolean FInputIsHash;
	protected int FHashAlgorithm = 28929;
	protected boolean FUseAlgorithmPrefix = true;
	protected TSBRSAPublicKeyCryptoType FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPKCS1;

	public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager, Object Provider)
	{
	}

	public void setKeyMaterial(TElRSAKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public void setInputIsHash(boolean Value)
	{
		FInputIsHash = Value;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public void setUseAlgorithmPrefix(boolean Value)
	{
		FUseAlgorithmPrefix = Value;
	}

	public void setCryptoType(TSBRSAPublicKeyCryptoType Value)
	{
		FCryptoType = Value;
	}

	/** What is signed: the hash, in a DigestInfo when the prefix is used. */
	private byte[] toSign(byte[] Hash, int StartIndex, int Count) throws java.io.IOException
	{
		byte[] hash = java.util.Arrays.copyOfRange(Hash, StartIndex, StartIndex + Count);
		if (!FUseAlgorithmPrefix)
			return hash;
		return new DigestInfo(new AlgorithmIdentifier(TElMessageSigner.digestOID(FHashAlgorithm), DERNull.INSTANCE), hash)
			.getEncoded("DER");
	}

	/**
	 * Signs the hash into SigBuffer at SigStartIndex; answers the signature's size. Where
	 * SigSize is too small nothing is written and the size needed is answered.
	 */
	public int signDetached(byte[] Hash, int StartIndex, int Count, byte[] SigBuffer, int SigStartIndex, int SigSize)
	{
		try
		{
			int size = (FKeyMaterial.FPublicKey.getModulus().bitLength() + 7) / 8;
			if (SigSize < size || SigBuffer == null || SigBuffer.length < SigStartIndex + size)
				return size;
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initSign(FKeyMaterial.FPrivateKey);
			s.update(toSign(Hash, StartIndex, Count));
			byte[] sig = s.sign();
			System.arraycopy(sig, 0, SigBuffer, SigStartIndex, sig.length);
			return sig.length;
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0, "RSA signing failed", e);
		}
	}

	public TSBPublicKeyVerificationResult verifyDetached(byte[] Hash, int StartIndex, int Count, byte[] Sig, int SigStartIndex, int SigCount)
	{
		try
		{
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initVerify(FKeyMaterial.FPublicKey);
			s.update(toSign(Hash, StartIndex, Count));
			return s.verify(java.util.Arrays.copyOfRange(Sig, SigStartIndex, SigStartIndex + SigCount))
				? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
		}
		catch (Exception e)
		{
			return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
		}
	}
}
