package ObnoRix.Base;

/**
 * Certificates held in memory: each added certificate is copied, with its private key when
 * asked.
 */
public class TElMemoryCertStorage extends TElCustomCertStorage
{
	public TElMemoryCertStorage()
	{
	}

	public TElMemoryCertStorage(Object Owner)
	{
	}

	public int add(TElX509Certificate Certificate, boolean CopyPrivateKey)
	{
		FCertificates.add(Certificate.copy(CopyPrivateKey));
		return FCertificates.size() - 1;
	}

	public void clear()
	{
		FCertificates.clear();
	}
}
