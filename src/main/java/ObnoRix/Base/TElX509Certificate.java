package ObnoRix.Base;

import java.security.PrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.freepascal.rtl.TObject;

/**
 * An X.509 certificate (RFC 5280), and the private key that goes with it where one is known.
 */
public class TElX509Certificate extends TObject
{
	protected X509CertificateHolder FCertificate;
	protected PrivateKey FPrivateKey;

	public TElX509Certificate(Object Owner)
	{
	}

	/** Loads the certificate from Count bytes of DER at StartIndex. */
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Count)
	{
		try
		{
			FCertificate = new X509CertificateHolder(java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Count));
		}
		catch (Exception e)
		{
			throw new EObnoRixError(0, "Invalid certificate", e);
		}
	}

	TElX509Certificate copy(boolean CopyPrivateKey)
	{
		TElX509Certificate result = new TElX509Certificate(null);
		result.FCertificate = FCertificate;
		if (CopyPrivateKey)
			result.FPrivateKey = FPrivateKey;
		return result;
	}
}
