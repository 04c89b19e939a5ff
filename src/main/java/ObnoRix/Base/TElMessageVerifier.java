package ObnoRix.Base;

import java.util.Collections;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.freepascal.rtl.TObject;

/**
 * Verifies CMS SignedData (RFC 5652) with the certificates it carries: each signer's signature
 * must hold and its certificate must be in the message. It gives the first signer's signed
 * attributes, the signers' certificate IDs and the signature time-stamps found.
 */
public class TElMessageVerifier extends TObject
{
	/** The message could not be read. */
	public static final int ERROR_INVALID_MESSAGE = 8193;
	/** A signature does not hold. */
	public static final int ERROR_INVALID_SIGNATURE = 8194;
	/** A signer's certificate is not in the message. */
	public static final int ERROR_SIGNER_NOT_FOUND = 8195;
	/** The output buffer is too small; its size is set to the size needed. */
	public static final int ERROR_BUFFER_TOO_SMALL = 8196;

	protected short FVerificationOptions;
	protected boolean FInputIsDigest;
	protected TElPKCS7Attributes FAttributes = new TElPKCS7Attributes();
	protected java.util.ArrayList<TElPKCS7Issuer> FCertIDs = new java.util.ArrayList<TElPKCS7Issuer>();
	protected java.util.ArrayList<TElClientTSPInfo> FTimestamps = new java.util.ArrayList<TElClientTSPInfo>();

	public TElMessageVerifier(Object Owner)
	{
	}

	public short getVerificationOptions()
	{
		return FVerificationOptions;
	}

	public void setVerificationOptions(short Value)
	{
		FVerificationOptions = Value;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
	}

	/** Whether verifyDetached gets the digest of the content rather than the content. */
	public void setInputIsDigest(boolean Value)
	{
		FInputIsDigest = Value;
	}

	/**
	 * Verifies a message that holds its content and puts the content in Output; Size is its room
	 * in and the content's size out. Answers 0 or an error code.
	 */
	public int verify(byte[] Message, byte[] Output, TSBInteger Size)
	{
		CMSSignedData data;
		try
		{
			data = new CMSSignedData(Message);
		}
		catch (Exception e)
		{
			return ERROR_INVALID_MESSAGE;
		}
		byte[] content = data.getSignedContent() == null ? new byte[0] : (byte[])data.getSignedContent().getContent();
		if (Output == null || Size.value < content.length || Output.length < content.length)
		{
			Size.value = content.length;
			return ERROR_BUFFER_TOO_SMALL;
		}
		System.arraycopy(content, 0, Output, 0, content.length);
		Size.value = content.length;
		return check(data);
	}

	/** Verifies a message without its content, given the content (or its digest). */
	public int verifyDetached(byte[] Data, byte[] Message)
	{
		try
		{
			CMSSignedData data = new CMSSignedData(Message);
			if (FInputIsDigest)
			{
				SignerInformation s = data.getSignerInfos().getSigners().iterator().next();
				data = new CMSSignedData(Collections.singletonMap(s.getDigestAlgOID(), Data), Message);
			}
			else
				data = new CMSSignedData(new CMSProcessableByteArray(Data), Message);
			return check(data);
		}
		catch (Exception e)
		{
			return ERROR_INVALID_MESSAGE;
		}
	}

	private int check(CMSSignedData Data)
	{
		int result = 0;
		boolean first = true;
		FCertIDs.clear();
		FTimestamps.clear();
		FAttributes.setCount(0);
		for (SignerInformation s : Data.getSignerInfos().getSigners())
		{
			FCertIDs.add(TElPKCS7Issuer.of(s.getSID()));
			if (first)
				FAttributes.load(s.getSignedAttributes());
			first = false;
			if (s.getUnsignedAttributes() != null)
				for (Attribute a : s.getUnsignedAttributes().toASN1Structure().getAttributes())
					if (a.getAttrType().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken))
					{
						TElClientTSPInfo info = new TElClientTSPInfo();
						if (info.parseCMS(TElPKCS7Attributes.der(a.getAttributeValues()[0])) == 0)
							FTimestamps.add(info);
					}
			java.util.Collection<X509CertificateHolder> certs = Data.getCertificates().getMatches(s.getSID());
			if (certs.isEmpty())
				result = result == 0 ? ERROR_SIGNER_NOT_FOUND : result;
			else
				try
				{
					if (!s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certs.iterator().next())))
						result = ERROR_INVALID_SIGNATURE;
				}
				catch (Exception e)
				{
					result = ERROR_INVALID_SIGNATURE;
				}
		}
		return result;
	}

	/** The first signer's signed attributes. */
	public TElPKCS7Attributes getAttributes()
	{
		return FAttributes;
	}

	public int getCertIDCount()
	{
		return FCertIDs.size();
	}

	public TElPKCS7Issuer getCertID(int Index)
	{
		return FCertIDs.get(Index);
	}

	public int getTimestampCount()
	{
		return FTimestamps.size();
	}

	public TElClientTSPInfo getTimestamps(int Index)
	{
		return FTimestamps.get(Index);
	}
}
