package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A list of certificates.
 */
public class TElCustomCertStorage extends TObject
{
	protected java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<TElX509Certificate>();

	public int getCount()
	{
		return FCertificates.size();
	}

	public TElX509Certificate getCertificate(int Index)
	{
		return FCertificates.get(Index);
	}

	/** The index of the certificate that issued Certificate, or -1; a self-signed one has none. */
	public int getIssuerCertificate(TElX509Certificate Certificate)
	{
		if (Certificate.FCertificate.getIssuer().equals(Certificate.FCertificate.getSubject()))
			return -1;
		for (int i = 0; i < getCount(); i++)
			if (getCertificate(i).FCertificate.getSubject().equals(Certificate.FCertificate.getIssuer()))
				return i;
		return -1;
	}

	/** The index of the first certificate that matches the lookup, or -1. */
	public int findFirst(TElCertificateLookup Lookup)
	{
		for (int i = 0; i < getCount(); i++)
			if (Lookup.matches(getCertificate(i)))
				return i;
		return -1;
	}
}
