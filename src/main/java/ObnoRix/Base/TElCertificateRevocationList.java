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
}
