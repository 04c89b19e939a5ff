/*
 * Holds one certificate parsed from DER in two views: a Bouncy Castle holder for names, serial and
 * extensions, and a JCA certificate for the public key. A load must come before any read. Loading
 * DER clears the private key, and the PKCS#12 path sets it afterwards. Public-key calls cast to
 * RSAPublicKey, so they need an RSA certificate.
 */
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.freepascal.rtl.TObject;

/**
 * An X.509 certificate (RFC 5280), and the private key that goes with it where one is known.
 */
public class TElX509Certificate extends TObject
{
	protected X509CertificateHolder FCertificate;
	protected X509Certificate FJcaCertificate;
	protected PrivateKey FPrivateKey;

	public TElX509Certificate(Object Owner)
	{
	}

	public void loadFromBuffer(byte[] Buffer)
	{
		loadFromBuffer(Buffer, 0, Buffer.length);
	}

	/** Loads the certificate from Count bytes of DER at StartIndex. */
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Count)
	{
		try
		{
			// The holder is built from the JCA certificate's encoding, so both views describe the
			// same certificate.
			FJcaCertificate = (X509Certificate)CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Buffer, StartIndex, Count));
			FCertificate = new X509CertificateHolder(FJcaCertificate.getEncoded());
			// Drops any key from an earlier load, and loadFromBufferPFX sets it again after this
			// call.
			FPrivateKey = null;
		}
		catch (Exception e)
		{
			// Every parse failure becomes EObnoRixError with code 0, keeping the cause.
			throw new EObnoRixError(0, "Invalid certificate", e);
		}
	}

	/**
	 * Loads the first certificate that has a private key from a PKCS#12 (PFX) file; answers 0, or
	 * a nonzero code where the data or the password is wrong.
	 */
	public int loadFromBufferPFX(byte[] Buffer, String Password)
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// A null or wrong password throws inside the try, which answers 2.
			ks.load(new ByteArrayInputStream(Buffer), Password.toCharArray());
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();
				// Only key entries count, and the first one the store enumerates wins.
				if (ks.isKeyEntry(alias))
				{
					byte[] der = ks.getCertificate(alias).getEncoded();
					loadFromBuffer(der, 0, der.length);
					FPrivateKey = (PrivateKey)ks.getKey(alias, Password.toCharArray());
					return 0;
				}
			}
			// 1 means the store loaded but holds no key entry.
			return 1;
		}
		catch (Exception e)
		{
			// 2 means any exception, including bad data or a key entry without a certificate.
			return 2;
		}
	}

	/** Writes the DER encoding, sized as TElASN1CustomTag.saveToBuffer does. */
	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] der = getEncoded();
		// Writes nothing and reports the size needed when the stated size or the array is too
		// short, so the caller can allocate and call again: a 900-byte certificate with Size 512
		// answers false and sets Size to 900.
		if (Size[0] < der.length || Buffer[0] == null || Buffer[0].length < der.length)
		{
			Size[0] = der.length;
			return false;
		}
		System.arraycopy(der, 0, Buffer[0], 0, der.length);
		Size[0] = der.length;
		return true;
	}

	byte[] getEncoded()
	{
		try
		{
			return FCertificate.getEncoded();
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(0, "Invalid certificate", e);
		}
	}

	public boolean getPrivateKeyExists()
	{
		return FPrivateKey != null;
	}

	public TElRSAKeyMaterial getKeyMaterial()
	{
		TElRSAKeyMaterial result = new TElRSAKeyMaterial(null, null);
		result.FPublicKey = (RSAPublicKey)FJcaCertificate.getPublicKey();
		// Null where no private key was loaded.
		result.FPrivateKey = FPrivateKey;
		return result;
	}

	public int getPublicKeySize()
	{
		// Bits in the modulus: a 2048-bit key answers 2048.
		return ((RSAPublicKey)FJcaCertificate.getPublicKey()).getModulus().bitLength();
	}

	public TElRelativeDistinguishedName getSubjectRDN()
	{
		return rdn(FCertificate.getSubject());
	}

	public TElRelativeDistinguishedName getIssuerRDN()
	{
		return rdn(FCertificate.getIssuer());
	}

	private static TElRelativeDistinguishedName rdn(org.bouncycastle.asn1.x500.X500Name Name)
	{
		TElRelativeDistinguishedName result = new TElRelativeDistinguishedName();
		try
		{
			byte[] der = Name.getEncoded("DER");
			result.loadFromBuffer(der, 0, der.length, false);
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(0, "Invalid certificate", e);
		}
		return result;
	}

	/** The common name, organization, country and e-mail address of the subject. */
	public TElCertificateName getSubjectName()
	{
		return new TElCertificateName(getSubjectRDN());
	}

	public byte[] getSerialNumber()
	{
		// toByteArray gives two's complement, so a serial with its top bit set gains a leading
		// zero: 0x80 becomes {0x00, 0x80}.
		return FCertificate.getSerialNumber().toByteArray();
	}

	/** The subject key identifier extension's value, or an empty array. */
	public byte[] getSubjectKeyIdentifier()
	{
		SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(FCertificate.getExtensions());
		return ski == null ? new byte[0] : ski.getKeyIdentifier();
	}

	TElX509Certificate copy(boolean CopyPrivateKey)
	{
		TElX509Certificate result = new TElX509Certificate(null);
		// Shares the parsed objects instead of copying them.
		result.FCertificate = FCertificate;
		result.FJcaCertificate = FJcaCertificate;
		if (CopyPrivateKey)
			result.FPrivateKey = FPrivateKey;
		return result;
	}
}
