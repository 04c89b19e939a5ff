package ObnoRix.PDF;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys and certificates, made with BouncyCastle: a certificate and its RSA key, loaded
 * into the library through a PKCS#12 file.
 */
final class TestCerts
{
	static KeyPair keyPair()
	{
		try
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A certificate for the name, signed by the issuer's key (self-signed when Issuer is null). */
	static X509Certificate certificate(String Name, KeyPair Keys, X509Certificate Issuer, KeyPair IssuerKeys, boolean CA)
	{
		try
		{
			X500Name subject = new X500Name(Name);
			X500Name issuer = Issuer == null ? subject : X500Name.getInstance(Issuer.getSubjectX500Principal().getEncoded());
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 365 * 86400000L), subject, Keys.getPublic());
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(CA));
			return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build((IssuerKeys == null ? Keys : IssuerKeys).getPrivate())));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The certificate with its key, as the library loads it from a PKCS#12 file. */
	static TElX509Certificate withKey(X509Certificate Certificate, KeyPair Keys)
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("key", Keys.getPrivate(), "secret".toCharArray(), new java.security.cert.Certificate[] { Certificate });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ks.store(out, "secret".toCharArray());
			TElX509Certificate result = new TElX509Certificate(null);
			if (result.loadFromBufferPFX(out.toByteArray(), "secret") != 0)
				throw new IllegalStateException("PKCS#12 not loaded");
			return result;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A self-signed signer, with its key, in a storage. */
	static TElMemoryCertStorage signer(String Name)
	{
		KeyPair keys = keyPair();
		TElMemoryCertStorage result = new TElMemoryCertStorage();
		result.add(withKey(certificate(Name, keys, null, null, false), keys), true);
		return result;
	}
}
