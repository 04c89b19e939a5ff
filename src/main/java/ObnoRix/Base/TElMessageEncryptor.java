package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.freepascal.rtl.TObject;

/**
 * Makes CMS EnvelopedData (RFC 5652) for the certificates of a storage: the content is encrypted
 * with a new key (28676 3DES, 28677/28678/28679 AES-128/192/256 in CBC mode), which each
 * recipient gets encrypted with its RSA key. Output goes into a buffer whose size is passed by
 * reference, as TElMessageSigner does.
 */
public class TElMessageEncryptor extends TObject
{
	protected TElCustomCertStorage FCertStorage;
	protected int FAlgorithm = 28679;

	public TElMessageEncryptor(Object Owner)
	{
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	public void setAlgorithm(int Value)
	{
		FAlgorithm = Value;
	}

	/** Only definite lengths are written, so the setting changes nothing. */
	public void setUseUndefSize(boolean Value)
	{
	}

	/** The content is always written as an implicitly tagged octet string, so the setting changes nothing. */
	public void setUseImplicitContentEncoding(boolean Value)
	{
	}

	private ASN1ObjectIdentifier cipher()
	{
		switch (FAlgorithm)
		{
			case 28676: return CMSAlgorithm.DES_EDE3_CBC;
			case 28677: return CMSAlgorithm.AES128_CBC;
			case 28678: return CMSAlgorithm.AES192_CBC;
			case 28679: return CMSAlgorithm.AES256_CBC;
			default: throw new EObnoRixError(FAlgorithm, "Unsupported symmetric algorithm %d", FAlgorithm);
		}
	}

	/** Encrypts Data for the storage's certificates; answers 0 or an error code. */
	public int encrypt(byte[] Data, byte[] OutBuffer, TSBInteger OutSize)
	{
		byte[] der;
		try
		{
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			for (int i = 0; i < FCertStorage.getCount(); i++)
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(FCertStorage.getCertificate(i).FJcaCertificate));
			der = gen.generate(new CMSProcessableByteArray(Data), new JceCMSContentEncryptorBuilder(cipher()).build()).getEncoded();
		}
		catch (EObnoRixError e)
		{
			return e.FErrorCode == 0 ? 1 : e.FErrorCode;
		}
		catch (Exception e)
		{
			return 1;
		}
		if (OutBuffer == null || OutSize.value < der.length || OutBuffer.length < der.length)
		{
			OutSize.value = der.length;
			return TElMessageVerifier.ERROR_BUFFER_TOO_SMALL;
		}
		System.arraycopy(der, 0, OutBuffer, 0, der.length);
		OutSize.value = der.length;
		return 0;
	}
}
