/*
 * Reads the outer ContentInfo of a CMS message and keeps its content by type: signed data is
 * wrapped as a TElPKCS7SignedData, enveloped data is kept as a CMSEnvelopedData, and any other
 * type keeps neither and reports ctData. Each successful load sets all three fields, so nothing
 * remains from an earlier message.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.freepascal.rtl.TObject;

/**
 * A CMS (PKCS#7) message as read: signed data or enveloped data.
 */
public class TElPKCS7Message extends TObject
{
	protected TSBPKCS7ContentType FContentType = TSBPKCS7ContentType.ctData;
	protected TElPKCS7SignedData FSignedData;
	protected CMSEnvelopedData FEnvelopedData;

	/** Loads the message from its encoding; answers 0, or a nonzero code where it is no message. */
	public int loadFromBuffer(byte[] Buffer)
	{
		try
		{
			ContentInfo info = ContentInfo.getInstance(Buffer);
			if (info.getContentType().equals(CMSObjectIdentifiers.signedData))
			{
				FSignedData = new TElPKCS7SignedData(new CMSSignedData(info));
				FEnvelopedData = null;
				FContentType = TSBPKCS7ContentType.ctSignedData;
			}
			else if (info.getContentType().equals(CMSObjectIdentifiers.envelopedData))
			{
				FEnvelopedData = new CMSEnvelopedData(info);
				FSignedData = null;
				FContentType = TSBPKCS7ContentType.ctEnvelopedData;
			}
			else
			{
				FSignedData = null;
				FEnvelopedData = null;
				FContentType = TSBPKCS7ContentType.ctData;
			}
			// Content types other than the two handled also answer 0.
			return 0;
		}
		catch (Exception e)
		{
			// If parsing throws, no field is assigned, so the object keeps what an earlier load
			// set.
			return TElMessageVerifier.ERROR_INVALID_MESSAGE;
		}
	}

	public TSBPKCS7ContentType getContentType()
	{
		return FContentType;
	}

	public TElPKCS7SignedData getSignedData()
	{
		return FSignedData;
	}
}
