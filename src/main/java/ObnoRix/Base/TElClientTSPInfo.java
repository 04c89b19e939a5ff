package ObnoRix.Base;

import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.freepascal.rtl.TObject;

/**
 * A time-stamp token as read: its time, the authority's certificates, and its encoding.
 */
public class TElClientTSPInfo extends TObject
{
	protected byte[] FCMS = new byte[0];
	protected Date FTime;
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();

	/** Reads the token (a CMS ContentInfo); answers 0, or a nonzero code where it is no token. */
	public int parseCMS(byte[] CMS)
	{
		try
		{
			TimeStampToken token = new TimeStampToken(new CMSSignedData(CMS));
			FCMS = SBUtils.cloneArray(CMS);
			FTime = token.getTimeStampInfo().getGenTime();
			FCertificates.clear();
			for (X509CertificateHolder c : token.getCertificates().getMatches(null))
			{
				TElX509Certificate cert = new TElX509Certificate(null);
				cert.loadFromBuffer(c.getEncoded());
				FCertificates.add(cert, false);
			}
			return 0;
		}
		catch (Exception e)
		{
			return TElMessageVerifier.ERROR_INVALID_MESSAGE;
		}
	}

	public byte[] getCMS()
	{
		return FCMS;
	}

	public Date getTime()
	{
		return FTime;
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}
}
