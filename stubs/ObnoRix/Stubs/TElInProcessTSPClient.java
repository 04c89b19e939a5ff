/*
 * Stand-in for a time-stamping authority (RFC 3161), a server that cannot be reached here: it
 * makes real time-stamp tokens in-process with BouncyCastle, signed by a TSA certificate and key
 * that it generates.
 */
package ObnoRix.Stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMessageSigner;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

/**
 * A TSP client whose authority runs in-process: each call answers a new token for the hash.
 */
public class TElInProcessTSPClient extends TElCustomTSPClient
{
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.0.1");
	private final KeyPair FKeys;
	private final X509CertificateHolder FCertificate;
	private long FSerial;

	/** An authority named Name, with a new 2048-bit RSA key and a self-signed certificate. */
	public TElInProcessTSPClient(String Name)
	{
		try
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			FKeys = g.generateKeyPair();
			X500Name name = new X500Name(Name);
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 3650 * 86400000L), name, FKeys.getPublic());
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			FCertificate = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(FKeys.getPrivate()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int timestamp(byte[] HashedData, byte[][] Token)
	{
		try
		{
			TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", FKeys.getPrivate(), new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
				.getCertificate(FCertificate)), new JcaDigestCalculatorProviderBuilder().build().get(
				new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")), POLICY);
			gen.addCertificates(new CollectionStore<X509CertificateHolder>(java.util.Collections.singletonList(FCertificate)));
			org.bouncycastle.tsp.TimeStampRequestGenerator req = new org.bouncycastle.tsp.TimeStampRequestGenerator();
			req.setCertReq(true);
			Token[0] = gen.generate(req.generate(TElMessageSigner.digestOID(getHashAlgorithm()), HashedData), BigInteger.valueOf(++FSerial), new Date())
				.getEncoded();
			return 0;
		}
		catch (Exception e)
		{
			return 1;
		}
	}
}
