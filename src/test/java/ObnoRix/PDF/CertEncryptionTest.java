/*
 * Tests certificate-based encryption. encryptFor puts a public-key handler on a document with two
 * recipient groups, one certificate each, and a different permission in each group. Documents are
 * encrypted, saved, reopened with one recipient's storage as the key, and decrypted. Further tests
 * check that an outsider's key is refused, and that signing and encrypting in one step works with
 * both password and certificate handlers.
 */
package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import ObnoRix.Base.TElMemoryCertStorage;
import org.junit.jupiter.api.Test;

class CertEncryptionTest
{
	/**
	 * Each storage serves twice: its first certificate names a recipient, and the whole storage is
	 * the decryption key.
	 */
	private static final TElMemoryCertStorage ONE = TestCerts.signer("CN=Recipient One");
	private static final TElMemoryCertStorage TWO = TestCerts.signer("CN=Recipient Two");

	private static TElPDFPublicKeySecurityHandler encryptFor(TElPDFDocument doc, int Algorithm, int Bits)
	{
		TElPDFPublicKeySecurityHandler h = new TElPDFPublicKeySecurityHandler();
		doc.setEncryptionHandler(h);
		h.setStreamEncryptionAlgorithm(Algorithm);
		h.setStringEncryptionAlgorithm(Algorithm);
		h.setStreamEncryptionKeyBits(Bits);
		h.setStringEncryptionKeyBits(Bits);
		TElPDFPublicKeyRecipientGroup one = h.getRecipientGroup(h.addRecipientGroup());
		one.addRecipient(ONE.getCertificate(0));
		// Printing for group one and copying for group two let the test tell which group a key
		// opened.
		one.getPermissions().FPrinting = true;
		TElPDFPublicKeyRecipientGroup two = h.getRecipientGroup(h.addRecipientGroup());
		two.addRecipient(TWO.getCertificate(0));
		two.getPermissions().FCopying = true;
		return h;
	}

	private static TElPDFDocument openWith(byte[] Data, TElMemoryCertStorage Key)
	{
		TElPDFDocument doc = TestDoc.open(Data);
		((TElPDFPublicKeySecurityHandler)doc.getEncryptionHandler()).setCertStorage(Key);
		return doc;
	}

	@Test
	void encryptsForTwoGroupsAndDecryptsWithEitherKey()
	{
		// Each pair is a stream/string algorithm value and its key size in bits.
		int[][] algorithms = { { 28673, 128 }, { 28677, 128 }, { 28679, 256 } };
		for (int[] a : algorithms)
		{
			TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
			encryptFor(doc, a[0], a[1]).setCustomName("Adobe.PubSec");
			doc.encrypt();
			byte[] saved = TestDoc.save(doc);
			// The custom filter name must be written. The sub-filter is s4 for the first algorithm
			// and s5 for the others.
			assertTrue(text(saved).contains("/Filter /Adobe.PubSec") && text(saved).contains("/SubFilter /adbe.pkcs7.s" + (a[0] == 28673 ? 4 : 5)));
			// Page text that is missing from the saved bytes shows that the content streams were
			// encrypted.
			assertFalse(text(saved).contains("Hello page"));
			for (TElMemoryCertStorage key : new TElMemoryCertStorage[] { ONE, TWO })
			{
				TElPDFDocument opened = openWith(saved, key);
				opened.decrypt();
				// The Info title matches its plain value only if strings were decrypted too.
				TElPDFDictionary info = (TElPDFDictionary)deref(opened.FPDFFile.getTrailer(), "Info");
				assertEquals("Sample (1)", ((TElPDFString)info.getItemByName("Title")).getStr());
				TElPDFPublicKeySecurityHandler h = (TElPDFPublicKeySecurityHandler)opened.getEncryptionHandler();
				// Group indexes follow the order of addRecipientGroup, so ONE's group is 0.
				TElPDFPublicKeyRecipientGroup group = h.getRecipientGroup(key == ONE ? 0 : 1);
				assertTrue(group.getDecryptionSeed().length > 0);
				assertEquals(key == ONE, group.getPermissions().FPrinting);
				assertEquals(key == TWO, group.getPermissions().FCopying);
			}
		}
	}

	@Test
	void refusesKeyOfNoRecipient()
	{
		TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
		encryptFor(doc, 28677, 128);
		doc.encrypt();
		// A certificate found in neither group cannot recover the key, so decrypt throws.
		TElPDFDocument opened = openWith(TestDoc.save(doc), TestCerts.signer("CN=Someone Else"));
		assertThrows(EElPDFPublicKeySecurityHandlerError.class, opened::decrypt);
	}

	@Test
	void signsAndEncryptsAtOnce()
	{
		// Pass 0 uses a password handler and pass 1 the two-group certificate handler.
		for (int kind = 0; kind < 2; kind++)
		{
			TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
			if (kind == 0)
			{
				TElPDFPasswordSecurityHandler h = new TElPDFPasswordSecurityHandler();
				doc.setEncryptionHandler(h);
				h.setStreamEncryptionAlgorithm(28677);
				h.setStringEncryptionAlgorithm(28677);
				h.setUserPassword("user");
				h.setOwnerPassword("owner");
			}
			else
				encryptFor(doc, 28677, 128);
			TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature());
			sig.setHandler(SignatureTest.handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932,
				TestCerts.signer(SignatureTest.SIGNER)));
			sig.setSignatureType((short)1);
			sig.setInvisible(true);
			sig.setSigningTime(new Date());
			doc.signAndEncrypt();
			byte[] saved = TestDoc.save(doc);
			TElPDFDocument opened = TestDoc.open(saved);
			// The reopened file needs its matching key, the user password or ONE's storage, before
			// decrypt.
			if (kind == 0)
				((TElPDFPasswordSecurityHandler)opened.getEncryptionHandler()).setUserPassword("user");
			else
				((TElPDFPublicKeySecurityHandler)opened.getEncryptionHandler()).setCertStorage(ONE);
			opened.decrypt();
			// The signature must validate after decryption, so signing and encrypting in one step
			// keeps the signed bytes intact.
			assertTrue(TestDoc.validate(opened.getSignatureEntry(0), false));
		}
	}
}
