/*
 * Tests TElPDFDocument: opening a rich sample and reading its pages, requirements, signature
 * fields and attachments. It also covers saving while progress and temporary-stream events fire,
 * adding and removing attachments and empty signature fields, and the security handler registry.
 * Changes are checked by saving and reopening. The event classes find onProgress and
 * onTemporaryStream by name and parameter types, so those signatures must stay as they are.
 */
package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class DocumentTest
{
	private int progress;
	private int temporaryStreams;

	boolean onProgress(TObject Sender, int Percent)
	{
		progress++;
		// Returning false lets the save go on; true would cancel it.
		return false;
	}

	void onTemporaryStream(TObject Sender, TElPDFCreateTemporaryStreamEventParams Params)
	{
		// Only counts the request. Params is left as it came.
		temporaryStreams++;
	}

	@Test
	void publicOpenMeetsTheLicenceCheck()
	{
		// The public open enforces the licence check, so the other tests open through TestDoc.
		assertThrows(EElLicenseError.class, () -> new TElPDFDocument().open(stream(rich())));
	}

	@Test
	void opensAndReadsPagesFieldsRequirementsAndAttachments()
	{
		TElPDFDocument doc = TestDoc.open(rich());
		assertEquals(140, doc.FPDFFile.getVersion());
		assertEquals(2, doc.getPageInfoCount());
		TElPDFPageInfo page = doc.getPageInfo(0);
		assertEquals(612, page.getWidth());
		assertEquals(780, page.getCropURY());
		assertFalse(page.cropBoxEmpty());
		assertEquals(90, doc.getPageInfo(1).FRotate);
		// The second page has no crop box, unlike the first.
		assertTrue(doc.getPageInfo(1).cropBoxEmpty());
		assertEquals("EnableJavaScripts", doc.getDocumentRequirement(0).FReqType);
		assertEquals("Signed1", doc.getSignatureEntry(0).getSignatureName());
		assertEquals("Empty1", doc.getEmptySignatureField(0).FFieldName);
		TElPDFFileAttachment att = doc.getAttachedFile(0);
		assertEquals("a.txt", att.getFilename());
		assertEquals(ATTACHED.length(), att.getSize());
		assertEquals(1704164645000L, att.getCreationDate().getTime());
		TElMemoryStream content = new TElMemoryStream();
		att.save(content);
		assertEquals(ATTACHED, text(TestPdf.content(content)));
		// Indexes past the end and negative ones both raise EElPDFError.
		assertThrows(EElPDFError.class, () -> doc.getPageInfo(2));
		assertThrows(EElPDFError.class, () -> doc.getAttachedFile(-1));
	}

	@Test
	void savesRaisingProgressAndTemporaryStreamEvents()
	{
		TElPDFDocument doc = new TElPDFDocument();
		doc.setOnProgress(new TSBPDFProgressEvent(this, "onProgress", new Class[] { TObject.class, int.class }));
		doc.setOnCreateTemporaryStream(new TSBPDFCreateTemporaryStreamEvent(this, "onTemporaryStream",
			new Class[] { TObject.class, TElPDFCreateTemporaryStreamEventParams.class }));
		TestDoc.open(doc, stream(classic(bodies(), "")));
		byte[] saved = TestDoc.save(doc);
		// One save asks for exactly one temporary stream.
		assertEquals(1, temporaryStreams);
		assertTrue(progress > 0);
		assertEquals(2, TestDoc.open(saved).getPageInfoCount());
	}

	@Test
	void addsAndRemovesAttachedFiles()
	{
		TElPDFDocument doc = TestDoc.open(rich());
		TElPDFFileAttachment att = doc.getAttachedFile(doc.addAttachedFile());
		// init loads the content before the name and dates are set.
		att.init(stream(bytes("new file content")));
		att.setFilename("b.txt");
		att.setDescription("second");
		att.setModificationDate(new Date(1700000000000L));
		TElPDFDocument saved = TestDoc.open(TestDoc.save(doc));
		assertEquals(2, saved.getAttachedFileCount());
		// The new attachment follows the existing one, at index 1.
		TElPDFFileAttachment b = saved.getAttachedFile(1);
		assertEquals("second", b.getDescription());
		assertEquals(1700000000000L, b.getModificationDate().getTime());
		TElMemoryStream content = new TElMemoryStream();
		b.save(content);
		assertEquals("new file content", text(TestPdf.content(content)));
		// Removing index 0 leaves b.txt as the only attachment.
		saved.removeAttachedFile(0);
		TElPDFDocument removed = TestDoc.open(TestDoc.save(saved));
		assertEquals(1, removed.getAttachedFileCount());
		assertEquals("b.txt", removed.getAttachedFile(0).getFilename());
	}

	@Test
	void removesEmptySignatureField()
	{
		TElPDFDocument doc = TestDoc.open(rich());
		doc.removeEmptySignatureField(0);
		TElPDFDocument saved = TestDoc.open(TestDoc.save(doc));
		assertEquals(0, saved.getEmptySignatureFieldCount());
		// Removing the empty field leaves the signed field in place.
		assertEquals(1, saved.getSignatureCount());
		// After removal the field list is empty, so index 0 is out of range.
		assertThrows(EElPDFError.class, () -> saved.removeEmptySignatureField(0));
	}

	@Test
	void registersFindsAndForgetsSecurityHandlers()
	{
		assertTrue(SBPDF.getEncryptionSecurityHandler("Standard", "") instanceof TElPDFPasswordSecurityHandler);
		// Registering a class that is already registered raises.
		assertThrows(EElPDFError.class, () -> SBPDF.registerSecurityHandler(TElPDFPasswordSecurityHandler.class));
		assertThrows(EElPDFError.class, () -> SBPDF.getEncryptionSecurityHandler("Unknown", ""));
		SBPDF.unregisterSecurityHandler(TElPDFPasswordSecurityHandler.class);
		try
		{
			assertNull(SBPDF.findSecurityHandlerClass("Standard", true, true));
		}
		finally
		{
			SBPDF.registerSecurityHandler(TElPDFPasswordSecurityHandler.class);
		}
		assertEquals(TElPDFPasswordSecurityHandler.class, SBPDF.findSecurityHandlerClass("Standard", true, false));
	}
}
