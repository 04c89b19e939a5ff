package ObnoRix.Base;

import org.bouncycastle.cms.SignerInformation;

/**
 * A signer of a CMS SignedData message.
 */
public class TElPKCS7Signer
{
	protected SignerInformation FSigner;

	TElPKCS7Signer(SignerInformation Signer)
	{
		FSigner = Signer;
	}

	/** The OID content bytes of the signer's digest algorithm. */
	public byte[] getDigestAlgorithm()
	{
		return TElPKCS7Attributes.content(FSigner.getDigestAlgorithmID().getAlgorithm());
	}
}
