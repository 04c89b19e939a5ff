package ObnoRix.Base;

import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Opens CMS EnvelopedData with the private key of a recipient.
 */
public final class TElMessageDecryptor
{
	/** The first certificate of the storage that has a private key and is a recipient, or null. */
	public static TElX509Certificate findRecipient(TElPKCS7Message Message, TElCustomCertStorage Storage)
	{
		for (int i = 0; Message.FEnvelopedData != null && i < Storage.getCount(); i++)
		{
			TElX509Certificate cert = Storage.getCertificate(i);
			if (cert.getPrivateKeyExists()
				&& Message.FEnvelopedData.getRecipientInfos().get(new JceKeyTransRecipientId(cert.FJcaCertificate)) != null)
				return cert;
		}
		return null;
	}

	/** The content, decrypted with the key of a recipient in the storage, or null. */
	public static byte[] decrypt(TElPKCS7Message Message, TElCustomCertStorage Storage)
	{
		TElX509Certificate cert = findRecipient(Message, Storage);
		if (cert == null)
			return null;
		try
		{
			RecipientInformation r = Message.FEnvelopedData.getRecipientInfos().get(new JceKeyTransRecipientId(cert.FJcaCertificate));
			return r.getContent(new JceKeyTransEnvelopedRecipient(cert.FPrivateKey));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
