package ObnoRix.Base;

import org.bouncycastle.cert.X509CRLHolder;
import org.freepascal.rtl.TObject;

/**
 * A certificate revocation list (RFC 5280), held in its DER encoding.
 */
public class TElCertificateRevocationList extends TObject
{
	protected X509CRLHolder FCRL;

	/** Loads the CRL from its DER encoding; answers 0, or a nonzero code where it is no CRL. */
	public int loadFromBuffer(byte[] Buffer, int StartIndex, int Count)
	{
		return loadFromBuffer(java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Count));
	}

	public int loadFromBuffer(byte[] Buffer)
	{
		try
		{
			FCRL = new X509CRLHolder(Buffer);
			return 0;
		}
		catch (Exception e)
		{
			return 1;
		}
	}

	/**
	 * Writes the DER encoding into Buffer; answers 0, or a nonzero code with Size[0] set to the
	 * size needed where Size[0] or the buffer is too small.
	 */
	public int saveToBuffer(byte[] Buffer, int[] Size)
	{
		byte[] der = TElPKCS7Attributes.der(FCRL.toASN1Structure());
		if (Buffer == null || Size[0] < der.length || Buffer.length < der.length)
		{
			Size[0] = der.length;
			return TElMessageVerifier.ERROR_BUFFER_TOO_SMALL;
		}
		System.arraycopy(der, 0, Buffer, 0, der.length);
		Size[0] = der.length;
		return 0;
	}
}
