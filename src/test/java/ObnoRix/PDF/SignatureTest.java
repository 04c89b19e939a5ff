package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryCertStorage;
import org.junit.jupiter.api.Test;

class SignatureTest
{
	static final String SIGNER = "CN=Test Signer, O=ObnoRix Test, C=US";

	static TElPDFPublicKeySecurityHandler handler(TSBPDFPublicKeySignatureType Type, boolean Detached, int HashAlgorithm,
		TElMemoryCertStorage Certificates)
	{
		TElPDFPublicKeySecurityHandler h = new TElPDFPublicKeySecurityHandler();
		h.setCertStorage(Certificates);
		h.setSignatureType(Type);
		h.setDetached(Detached);
		h.setHashAlgorithm(HashAlgorithm);
		return h;
	}

	/** Adds an invisible signature by the handler, saves, and answers the saved file. */
	static byte[] sign(byte[] Data, TElPDFPublicKeySecurityHandler Handler)
	{
		TElPDFDocument doc = TestDoc.open(Data);
		TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature());
		sig.setHandler(Handler);
		sig.setSignatureType((short)1);
		sig.setInvisible(true);
		sig.setSigningTime(new Date());
		sig.setAuthorName("Tester");
		return TestDoc.save(doc);
	}

	@Test
	void signsAndValidatesEachSignatureKind()
	{
		Object[][] kinds = { { TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932, "adbe.pkcs7.detached" },
			{ TSBPDFPublicKeySignatureType.pstPKCS7SHA1, false, 28929, "adbe.pkcs7.sha1" },
			{ TSBPDFPublicKeySignatureType.pstX509RSASHA1, false, 28929, "adbe.x509.rsa_sha1" } };
		for (Object[] k : kinds)
		{
			TElPDFPublicKeySecurityHandler signing = handler((TSBPDFPublicKeySignatureType)k[0], (Boolean)k[1], (Integer)k[2],
				TestCerts.signer(SIGNER));
			String[] header = { "" }, signer = { "" }, algorithm = { "" };
			assertTrue(signing.getSignatureInfo(header, signer, algorithm));
			assertEquals("Test Signer", header[0]);
			assertEquals("RSA/2048 bits", algorithm[0]);
			byte[] signed = sign(classic(bodies(), ""), signing);
			assertTrue(text(signed).contains("/SubFilter /" + k[3]));
			TElPDFDocument doc = TestDoc.open(signed);
			assertTrue(doc.getSigned());
			TElPDFSignature sig = doc.getSignatureEntry(0);
			assertEquals("Tester", sig.getAuthorName());
			assertTrue(TestDoc.validate(sig, false), (String)k[3]);
			TElPDFPublicKeySecurityHandler h = (TElPDFPublicKeySecurityHandler)sig.getHandler();
			assertEquals("Test Signer", h.getSignerCertificate().getSubjectName().CommonName);
			assertEquals(k[2], h.getHashAlgorithm());
		}
	}

	@Test
	void changedDocumentFailsValidation()
	{
		byte[] signed = sign(classic(bodies(), ""), handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932,
			TestCerts.signer(SIGNER)));
		// the last byte range starts ten times as far, past the end of the file
		byte[] pastEnd = bytes(text(signed).replaceFirst("(/ByteRange \\[\\d+ \\d+ \\d+)( \\d+\\]) ", "$10$2"));
		assertFalse(TestDoc.validate(TestDoc.open(pastEnd).getSignatureEntry(0), false));
		int i = text(signed).indexOf("Sample");
		signed[i] = 'X';
		TElPDFDocument doc = TestDoc.open(signed);
		assertFalse(TestDoc.validate(doc.getSignatureEntry(0), false));
		assertNotEquals(0, ((TElPDFPublicKeySecurityHandler)doc.getSignatureEntry(0).getHandler()).getLastValidationResult());
	}

	@Test
	void removesSignature()
	{
		TElPDFDocument doc = TestDoc.open(sign(classic(bodies(), ""), handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932,
			TestCerts.signer(SIGNER))));
		doc.removeSignature(0);
		TElPDFDocument removed = TestDoc.open(TestDoc.save(doc));
		assertEquals(0, removed.getSignatureCount());
		assertFalse(removed.getSigned());
	}

	@Test
	void refusesSigningWithoutPrivateKey()
	{
		TElMemoryCertStorage noKey = new TElMemoryCertStorage();
		noKey.add(TestCerts.signer(SIGNER).getCertificate(0), false);
		TElPDFPublicKeySecurityHandler h = handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932, noKey);
		assertThrows(EElPDFPublicKeySecurityHandlerError.class, () -> sign(classic(bodies(), ""), h));
		assertThrows(EElLicenseError.class, () -> h.signHash(new byte[32], 0, 32));
	}

	@Test
	void certificationSignatureWithLegalAttestation()
	{
		TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
		doc.getLegalContentAttestation().FInclude = true;
		doc.getLegalContentAttestation().FJavascriptActions = 0;
		doc.getLegalContentAttestation().FAttestation = "no scripts";
		TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature());
		sig.setHandler(handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932, TestCerts.signer(SIGNER)));
		sig.setSignatureType((short)2);
		sig.setInvisible(true);
		sig.setSigningTime(new Date());
		byte[] signed = TestDoc.save(doc);
		String pdf = text(signed);
		assertTrue(pdf.matches("(?s).*/Perms\\s*<<\\s*/DocMDP \\d+ 0 R.*"));
		assertTrue(pdf.matches("(?s).*/TransformMethod\\s*/DocMDP.*"));
		assertTrue(pdf.matches("(?s).*/JavaScriptActions 0\\s*/Attestation \\(no scripts\\).*"));
		TElPDFDocument opened = TestDoc.open(signed);
		assertEquals(2, opened.getSignatureEntry(0).getSignatureType());
		assertTrue(TestDoc.validate(opened.getSignatureEntry(0), false));
	}

	@Test
	void secondSignatureAppendsAnUpdate()
	{
		byte[] first = sign(classic(bodies(), ""), handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932,
			TestCerts.signer(SIGNER)));
		byte[] second = sign(first, handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, false, 28929, TestCerts.signer("CN=Second")));
		assertArrayEquals(first, java.util.Arrays.copyOf(second, first.length));
		TElPDFDocument doc = TestDoc.open(second);
		assertEquals(2, doc.getSignatureCount());
		assertTrue(TestDoc.validate(doc.getSignatureEntry(0), false));
		assertTrue(TestDoc.validate(doc.getSignatureEntry(1), false));
		ObnoRix.Base.TElMemoryStream signedVersion = new ObnoRix.Base.TElMemoryStream();
		doc.getSignatureEntry(0).getSignedVersion(signedVersion);
		assertArrayEquals(first, content(signedVersion));
	}

	@Test
	void signsIntoAnEmptyField()
	{
		TElPDFDocument doc = TestDoc.open(rich());
		assertEquals(1, doc.getEmptySignatureFieldCount());
		TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature(0));
		sig.setHandler(handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932, TestCerts.signer(SIGNER)));
		sig.setSignatureType((short)1);
		sig.setSigningTime(new Date());
		TElPDFDocument signed = TestDoc.open(TestDoc.save(doc));
		assertEquals(0, signed.getEmptySignatureFieldCount());
		assertEquals("Empty1", signed.getSignatureEntry(1).getSignatureName());
		assertTrue(TestDoc.validate(signed.getSignatureEntry(1), false));
	}
}
