/*
 * Wraps a parsed CMSSignedData. At construction, every certificate it carries is re-encoded as DER
 * and loaded into a memory store, and each SignerInformation is wrapped as a signer.
 */
package ObnoRix.Base;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * The SignedData of a CMS message: its certificates and signers.
 */
public class TElPKCS7SignedData
{
	protected CMSSignedData FData;
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected java.util.ArrayList<TElPKCS7Signer> FSigners = new java.util.ArrayList<TElPKCS7Signer>();

	TElPKCS7SignedData(CMSSignedData Data)
	{
		FData = Data;
		// A null selector matches every certificate in the store.
		for (X509CertificateHolder c : Data.getCertificates().getMatches(null))
		{
			TElX509Certificate cert = new TElX509Certificate(null);
			cert.loadFromBuffer(TElPKCS7Attributes.der(c.toASN1Structure()));
			FCertificates.add(cert, false);
		}
		for (SignerInformation s : Data.getSignerInfos().getSigners())
			FSigners.add(new TElPKCS7Signer(s));
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	public int getSignerCount()
	{
		return FSigners.size();
	}

	public TElPKCS7Signer getSigner(int Index)
	{
		return FSigners.get(Index);
	}
}
