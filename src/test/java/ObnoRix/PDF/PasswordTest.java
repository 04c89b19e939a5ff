package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import org.junit.jupiter.api.Test;

class PasswordTest
{
	/** A file that qpdf encrypted from the sample document with the passwords user and owner. */
	static byte[] resource(String Name) throws IOException
	{
		return PasswordTest.class.getResourceAsStream(Name + ".pdf").readAllBytes();
	}

	private static void assertSampleText(TElPDFDocument doc)
	{
		TElPDFDictionary info = (TElPDFDictionary)deref(doc.FPDFFile.getTrailer(), "Info");
		assertEquals("Sample (1)", ((TElPDFString)info.getItemByName("Title")).getStr());
		TElPDFDictionary pages = (TElPDFDictionary)deref((TElPDFDictionary)deref(doc.FPDFFile.getTrailer(), "Root"), "Pages");
		TElPDFDictionary page = (TElPDFDictionary)((TElPDFRef)((TElPDFArray)pages.getItemByName("Kids")).getItems(0)).getObj().getObj();
		assertEquals(CONTENT, text(((TElPDFStream)deref(page, "Contents")).getDecompressedStream()));
	}

	private static TElPDFDocument openWith(byte[] Data, String Password)
	{
		TElPDFDocument doc = TestDoc.open(Data);
		TElPDFPasswordSecurityHandler h = (TElPDFPasswordSecurityHandler)doc.getEncryptionHandler();
		h.setUserPassword(Password);
		h.setOwnerPassword(Password);
		return doc;
	}

	@Test
	void encryptsWithEachAlgorithmAndDecryptsWithEitherPassword()
	{
		int[][] algorithms = { { 28673, 40, 2 }, { 28673, 128, 3 }, { 28677, 128, 4 }, { 28679, 256, 6 } };
		for (int[] a : algorithms)
		{
			TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
			TElPDFPasswordSecurityHandler h = new TElPDFPasswordSecurityHandler();
			doc.setEncryptionHandler(h);
			h.setStreamEncryptionAlgorithm(a[0]);
			h.setStringEncryptionAlgorithm(a[0]);
			h.setStreamEncryptionKeyBits(a[1]);
			h.setStringEncryptionKeyBits(a[1]);
			if (a[2] == 6)
				h.setRevisionNumber(6);
			h.setUserPassword("user");
			h.setOwnerPassword("owner");
			h.getPermissions().FPrinting = true;
			h.getPermissions().FCopying = true;
			doc.encrypt();
			byte[] saved = TestDoc.save(doc);
			assertFalse(text(saved).contains("Hello page"));
			for (String password : new String[] { "user", "owner" })
			{
				TElPDFDocument opened = openWith(saved, password);
				TElPDFPasswordSecurityHandler h2 = (TElPDFPasswordSecurityHandler)opened.getEncryptionHandler();
				assertEquals(a[2], h2.getRevisionNumber());
				assertTrue(password.equals("user") ? h2.isUserPasswordValid() : h2.isOwnerPasswordValid());
				assertTrue(h2.getPermissions().FPrinting && h2.getPermissions().FCopying);
				assertFalse(h2.getPermissions().FModification);
				opened.decrypt();
				assertSampleText(opened);
			}
		}
	}

	@Test
	void decryptsFilesEncryptedElsewhere() throws IOException
	{
		for (String name : new String[] { "qenc_40", "qenc_128", "qenc_aes128", "qenc_256" })
			for (String password : new String[] { "user", "owner" })
			{
				TElPDFDocument doc = openWith(resource(name), password);
				doc.decrypt();
				assertSampleText(doc);
			}
	}

	@Test
	void refusesWrongPassword() throws IOException
	{
		TElPDFDocument doc = openWith(resource("qenc_aes128"), "wrong");
		TElPDFPasswordSecurityHandler h = (TElPDFPasswordSecurityHandler)doc.getEncryptionHandler();
		assertFalse(h.isUserPasswordValid());
		assertFalse(h.isOwnerPasswordValid());
		assertThrows(EElPDFPasswordSecurityHandlerError.class, doc::decrypt);
	}

	void supplyPassword(TElPDFDocument Sender)
	{
		((TElPDFPasswordSecurityHandler)Sender.getEncryptionHandler()).setUserPassword("user");
	}

	@Test
	void asksForPasswordOfObjectStreamFile() throws IOException
	{
		TElPDFDocument doc = new TElPDFDocument();
		doc.setOnDecryptionInfoNeeded(new TNotifyEvent(this, "supplyPassword", new Class[] { TElPDFDocument.class }));
		TestDoc.open(doc, stream(resource("qenc_256objstm")));
		assertSampleText(doc);
		assertEquals(1, doc.getAttachedFileCount());
		assertEquals("note.txt", doc.getAttachedFile(0).getObjectName());
	}

	@Test
	void decryptsInEachDecryptionMode() throws IOException
	{
		for (short mode = 0; mode <= 2; mode++)
		{
			TElPDFDocument doc = new TElPDFDocument();
			doc.setDecryptionMode(mode);
			TestDoc.open(doc, stream(resource("qenc_128")));
			((TElPDFPasswordSecurityHandler)doc.getEncryptionHandler()).setUserPassword("user");
			doc.decrypt();
			assertSampleText(doc);
			assertTrue(doc.getDecrypted());
		}
	}
}
