/*
 * Tests timestamp tokens and revocation data carried by public-key PDF signatures. One TSA client,
 * plus a CA key pair and certificate built once for the class, supply the tokens, a CRL and an
 * OCSP response. Each test signs or opens a classic(bodies()) document, then reopens the result
 * through validated. validated asserts that the signature checks out and returns the handler that
 * was read back. The cases are: a token added at signing, a token added to an existing signature,
 * embedded CRL and OCSP data, a Document Security Store read from the catalog, and a timestamp
 * authority that fails.
 */
package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Stubs.TElInProcessTSPClient;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class TimestampTest
{
	private static final TElInProcessTSPClient TSA = new TElInProcessTSPClient("CN=Test TSA");
	private static final KeyPair CA_KEYS = TestCerts.keyPair();
	private static final X509Certificate CA = TestCerts.certificate("CN=Test CA", CA_KEYS, null, null, true);

	static byte[] crl() throws Exception
	{
		// The CRL is issued under the CA name, lists serial 10, and is signed with the CA private
		// key; the DER encoding is returned.
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date());
		b.addCRLEntry(BigInteger.TEN, new Date(), 0);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())).getEncoded();
	}

	static byte[] ocsp() throws Exception
	{
		// The ID hashes the CA certificate as issuer with SHA-1 and names serial 10, the same
		// serial the CRL lists.
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
			new JcaX509CertificateHolder(CA), BigInteger.TEN);
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Test CA")));
		b.addResponse(id, CertificateStatus.GOOD);
		// The basic response is signed with the CA key without a certificate chain, then wrapped
		// as a SUCCESSFUL OCSP response in DER.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA")
			.build(CA_KEYS.getPrivate()), null, new Date())).getEncoded();
	}

	private static TElPDFPublicKeySecurityHandler signer(TElCustomTSPClient Client)
	{
		// Every test signs with the same signer settings; only the TSP client differs between
		// them.
		TElPDFPublicKeySecurityHandler h = SignatureTest.handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932,
			TestCerts.signer(SignatureTest.SIGNER));
		// Client may be null, as in timestampsExistingSignature, where the saved signature then
		// holds zero tokens.
		h.setTSPClient(Client);
		return h;
	}

	private static TElPDFPublicKeySecurityHandler validated(byte[] Data)
	{
		// Only the first signature entry is checked, since each document here carries a single
		// signature.
		TElPDFSignature sig = TestDoc.open(Data).getSignatureEntry(0);
		assertTrue(TestDoc.validate(sig, false));
		return (TElPDFPublicKeySecurityHandler)sig.getHandler();
	}

	@Test
	void signatureCarriesTimestampToken()
	{
		TElPDFPublicKeySecurityHandler h = validated(SignatureTest.sign(classic(bodies(), ""), signer(TSA)));
		assertEquals(1, h.getTimestampCount());
		// The token time must lie within 600000 ms, ten minutes, of the test clock.
		assertTrue(Math.abs(h.getTimestamp(0).getTime().getTime() - System.currentTimeMillis()) < 600000);
		// The first certificate in the token carries the common name given to TSA.
		assertEquals("Test TSA", h.getTimestamp(0).getCertificates().getCertificate(0).getSubjectName().CommonName);
	}

	@Test
	void timestampsExistingSignature()
	{
		TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
		TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature());
		sig.setHandler(signer(null));
		sig.setSignatureType((short)1);
		sig.setInvisible(true);
		sig.setSigningTime(new Date());
		sig.setExtraSpace(8192);
		byte[] signedBytes = TestDoc.save(doc);
		// Signed with no client, so the file starts with no token.
		assertEquals(0, validated(signedBytes).getTimestampCount());
		TElPDFDocument signed = TestDoc.open(signedBytes);
		TElPDFSignature existing = signed.getSignatureEntry(0);
		((TElPDFPublicKeySecurityHandler)existing.getHandler()).setTSPClient(TSA);
		existing.timestamp();
		// Saving and reopening shows exactly one token on the same signature.
		assertEquals(1, validated(TestDoc.save(signed)).getTimestampCount());
	}

	@Test
	void embedsRevocationInformation() throws Exception
	{
		TElPDFPublicKeySecurityHandler h = signer(null);
		byte[] ocsp = ocsp();
		// addCRL returns the new index, which getCRL uses to reach the slot that the DER bytes are
		// loaded into.
		h.getRevocationInfo().getCRL(h.getRevocationInfo().addCRL()).loadFromBuffer(crl());
		h.getRevocationInfo().setOCSPResponse(h.getRevocationInfo().addOCSPResponse(), ocsp);
		TElPDFPublicKeySecurityHandler read = validated(SignatureTest.sign(classic(bodies(), ""), h));
		assertEquals(1, read.getRevocationInfo().getCRLCount());
		// The OCSP response must come back byte for byte after signing, saving and reopening.
		assertArrayEquals(ocsp, read.getRevocationInfo().getOCSPResponse(0));
	}

	@Test
	void readsDocumentSecurityStore() throws Exception
	{
		List<byte[]> objs = bodies();
		// /DSS refers to objects 8, 9 and 10, which the loop appends in the order certificate,
		// OCSP response, CRL.
		objs.set(0, bytes("<< /Type /Catalog /Pages 3 0 R /DSS << /Certs [8 0 R] /OCSPs [9 0 R] /CRLs [10 0 R] >> >>"));
		for (byte[] der : new byte[][] { CA.getEncoded(), ocsp(), crl() })
			objs.add(bytes("<< /Length " + der.length + " >>\nstream\n" + text(der) + "\nendstream"));
		TElPDFDocument doc = TestDoc.open(classic(objs, ""));
		// Loads the catalog's /DSS entries into getDSSRevocationInfo, whose three counts are then
		// checked.
		doc.reloadRevocationInfoFromDSS();
		assertEquals(1, doc.getDSSRevocationInfo().getCertificates().getCount());
		assertEquals(1, doc.getDSSRevocationInfo().getOCSPResponseCount());
		assertEquals(1, doc.getDSSRevocationInfo().getCRLCount());
	}

	@Test
	void failingAuthorityEndsSigningUnlessIgnored()
	{
		TElCustomTSPClient failing = new TElCustomTSPClient()
		{
			@Override
			public int timestamp(byte[] HashedData, byte[][] Token)
			{
				// Every request returns the nonzero code 7 and leaves Token unset; the assertion
				// below shows that signing turns this into EElPDFError.
				return 7;
			}
		};
		assertThrows(EElPDFError.class, () -> SignatureTest.sign(classic(bodies(), ""), signer(failing)));
		TElPDFPublicKeySecurityHandler ignoring = signer(failing);
		// With the flag set, signing still finishes, and the signature simply carries no token.
		ignoring.setIgnoreTimestampFailure(true);
		assertEquals(0, validated(SignatureTest.sign(classic(bodies(), ""), ignoring)).getTimestampCount());
	}
}
