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
}
