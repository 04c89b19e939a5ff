/*
 * Checks the appearance written for signature widgets and the font width lookup behind it.
 * signVisible opens the two-page classic document and fixes a widget's position and size on the
 * second page. It lets a test change the widget props, saves, and asserts that the signature still
 * validates. Tests then read the saved bytes as ISO-8859-1 text, pull values out with group and
 * width, and load objects by number to check fonts, widths, the embedded font program and a JPEG
 * background. glyphWidthLookup calls SBPDF.getFontGlyphWidth directly on small hand-made tables.
 */
package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ObnoRix.Base.TSBInteger;
import org.junit.jupiter.api.Test;

class WidgetTest
{
	/**
	 * The u-umlauts are outside ASCII; visibleWidgetWithStandardFont expects them in the widget's
	 * single-byte text at code 128.
	 */
	static final String SIGNER = "CN=J\u00fcrgen M\u00fcller, O=ObnoRix Test, C=US";

	/** A visible signature on page 2, shaped by Setup before the document is saved. */
	static byte[] signVisible(java.util.function.Consumer<TElPDFSignatureWidgetProps> Setup)
	{
		TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
		TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature());
		sig.setHandler(SignatureTest.handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932, TestCerts.signer(SIGNER)));
		sig.setSignatureType((short)1);
		sig.setInvisible(false);
		sig.setSigningTime(new Date());
		// Index 1 is the second page, whose MediaBox is 595 by 842 with /Rotate 90.
		sig.setPage(1);
		TElPDFSignatureWidgetProps w = sig.getWidgetProps();
		// Auto placement and sizing are off so that the offsets and sizes set here reach the
		// widget; the first test finds 100 as the first /Rect value.
		w.setAutoPos(false);
		w.setAutoSize(false);
		w.setOffsetX(100);
		w.setOffsetY(200);
		w.setWidth(250);
		w.setHeight(110);
		// Setup runs after these defaults, so it can override any of them before the save.
		Setup.accept(w);
		byte[] result = TestDoc.save(doc);
		assertTrue(TestDoc.validate(TestDoc.open(result).getSignatureEntry(0), false));
		return result;
	}

	static String group(String Regex, String Text)
	{
		// Uses only the first match in the whole text and returns its first group; a failed match
		// fails the test with Regex as the message.
		Matcher m = Pattern.compile(Regex).matcher(Text);
		assertTrue(m.find(), Regex);
		return m.group(1);
	}

	/** The width the font dictionary gives to Code. */
	static int width(String Pdf, int Code)
	{
		// Reads /FirstChar and /Widths from the first font dictionary in the file, and Code -
		// first indexes the width list. With FirstChar 32, a space is at index 0.
		int first = Integer.parseInt(group("/FirstChar (\\d+)", Pdf));
		String[] widths = group("/Widths \\[\\s*([^\\]]*)\\]", Pdf).trim().split("\\s+");
		return Integer.parseInt(widths[Code - first]);
	}

	public void glyphWidth(TElPDFDocument Sender, int UCS, TSBInteger Width)
	{
		// The width handed back is the code point plus 1000, for example 1065 for 'A'. fpcDeepCopy
		// writes it into Width, which the caller reads after the event.
		TSBInteger.assign(UCS + 1000).fpcDeepCopy(Width);
	}

	@Test
	void visibleWidgetWithStandardFont()
	{
		byte[] signed = signVisible(w -> {
			w.setSignerInfo("J\u00fcrgen M\u00fcller");
			TElPDFSignatureWidgetText t = w.getCustomText().getTextData(w.getCustomText().add());
			t.setText("Approved (QA)");
			t.setFontResourceName("T1_0");
			t.setX(10);
			t.setY(20);
			t.setFontSizeX(8);
			t.setFontSizeY(8);
		});
		String pdf = text(signed);
		assertTrue(pdf.contains("/BaseFont /Helvetica"));
		// The u-umlaut appears in the content as byte 0x80, so the widget re-encodes text that is
		// not ASCII into codes from 128 upward.
		assertTrue(pdf.contains("(J\u0080rgen M\u0080ller)Tj"));
		assertTrue(pdf.contains("/T1_0 1 Tf"));
		assertTrue(pdf.contains("(Approved \\(QA\\))Tj"));
		// The /Differences array names the glyph that code 128 draws.
		assertTrue(pdf.matches("(?s).*/Differences \\[\\s*128\\s+/uni00FC\\s*\\].*"));
		// the standard Helvetica metrics, and the collected glyph at 128 measured by its Unicode value
		assertEquals(278, width(pdf, ' '));
		assertEquals(944, width(pdf, 'W'));
		assertEquals(222, width(pdf, 'i'));
		assertEquals(556, width(pdf, 128));
		// The rectangle starts at OffsetX, 100.
		assertTrue(group("/Rect \\[([^\\]]*)\\]", pdf).trim().startsWith("100"));

		// an invisible signature gets an empty appearance
		assertTrue(text(SignatureTest.sign(classic(bodies(), ""), SignatureTest.handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1,
			true, 28932, TestCerts.signer(SIGNER)))).matches("(?s).*/AP <<\\s*>>\\s*/Rect \\[\\s*0\\s+0\\s+0\\s+0\\s*\\].*"));
	}

	@Test
	void embeddedTrueTypeFont()
	{
		byte[] program = bytes("a TrueType program, embedded as it is");
		byte[] signed = signVisible(w -> {
			TElPDFFontDescriptor fd = new TElPDFFontDescriptor();
			fd.setFontName("TestSans");
			fd.setFlags(32);
			fd.setFontFile2(program);
			TElPDFSimpleFont f = new TElPDFSimpleFont();
			f.setSubtype("TrueType");
			f.setBaseFont("TestSans");
			f.setFontDescriptor(fd);
			w.addFontObject(fd);
			w.addFont(f);
			// The event finds glyphWidth by name and parameter classes on this instance, so that
			// method must keep its exact signature and stay public.
			w.setOnLookupGlyphWidth(new TSBPDFLookupGlyphWidthEvent(this, "glyphWidth",
				new Class<?>[] { TElPDFDocument.class, int.class, TSBInteger.class }));
		});
		String pdf = text(signed);
		assertTrue(pdf.matches("(?s).*/Subtype /TrueType.*"));
		assertTrue(pdf.contains("/BaseFont /TestSans"));
		assertTrue(pdf.contains("/T1_0 1 Tf"));
		// widths of a font that is not a standard one come from the lookup event
		assertEquals('A' + 1000, width(pdf, 'A'));
		// Code 128 is measured by its Unicode value 0xFC, giving 252 + 1000 = 1252, not by its
		// byte code.
		assertEquals(0xFC + 1000, width(pdf, 128));
		int descriptor = Integer.parseInt(group("/FontDescriptor (\\d+) 0 R", pdf));
		int file = Integer.parseInt(group("/FontFile2 (\\d+) 0 R", pdf));
		// The font file object gets a lower number than its descriptor.
		assertTrue(descriptor > file);
		TElPDFStream s = (TElPDFStream)load(signed).findObj(file, 0).getObj().getObj();
		// The program comes back unchanged after decompression.
		assertArrayEquals(program, s.getDecompressedStream());
	}

	@Test
	void jpegBackground() throws Exception
	{
		// A 40 by 20 RGB image, all black, saved by ImageIO as JPEG so the test has real JPEG
		// bytes.
		java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(im, "jpg", jpeg);
		byte[] signed = signVisible(w -> {
			TElPDFImage img = w.getBackground();
			img.setImageType(TSBPDFImageType.pitJPEG);
			img.setData(jpeg.toByteArray());
			img.setWidth(40);
			img.setHeight(20);
			w.setBackgroundStyle(TSBPDFWidgetBackgroundStyle.pbsCustom);
		});
		String pdf = text(signed);
		// The widget names its background image resource SBBgImg; its object number is taken from
		// the reference.
		int image = Integer.parseInt(group("/SBBgImg (\\d+) 0 R", pdf));
		TElPDFStream s = (TElPDFStream)load(signed).findObj(image, 0).getObj().getObj();
		TElPDFDictionary d = s.getDict();
		assertEquals("DCTDecode", SBPDFCore.getNameObjectFromDictionary(d, "Filter", "", true));
		assertEquals("DeviceRGB", SBPDFCore.getNameObjectFromDictionary(d, "ColorSpace", "", true));
		assertEquals(40, SBPDFCore.getIntObjectFromDictionary(d, "Width", 0, true));
		// The raw stream equals the JPEG bytes, so the image is stored as is under DCTDecode, with
		// no further encoding.
		assertArrayEquals(jpeg.toByteArray(), s.getStream());
		// the image is drawn first, behind the text
		int draw = pdf.indexOf("/SBBgImg Do");
		// Going back from the draw operator to the nearest "stream" finds the start of its content
		// stream; the first Tj after that must come after the draw.
		assertTrue(pdf.indexOf("Tj", pdf.lastIndexOf("stream", draw)) > draw);
	}

	@Test
	void glyphWidthLookup()
	{
		// default 500; runs 32..33 and 65..66
		short[] table = { 500, 32, 33, 250, 260, 65, 66, 600, 610 };
		// The layout is a default, then runs of first code, last code and one width per code. 33
		// is the second code of run 32..33, so it reads index 3 + 1 = 4, giving 260.
		assertEquals(260, SBPDF.getFontGlyphWidth(table, 33));
		assertEquals(610, SBPDF.getFontGlyphWidth(table, 66));
		// 40 lies between the runs and 31 and 67 lie outside them, so all get the default 500, as
		// does -1.
		assertEquals(500, SBPDF.getFontGlyphWidth(table, 40));
		assertEquals(500, SBPDF.getFontGlyphWidth(table, 31));
		assertEquals(500, SBPDF.getFontGlyphWidth(table, 67));
		assertEquals(500, SBPDF.getFontGlyphWidth(table, -1));
		// The run claims 32..35 but gives only one width, and the assertion expects code 34 to
		// fall back to the default.
		assertEquals(500, SBPDF.getFontGlyphWidth(new short[] { 500, 32, 35, 250 }, 34));
		// An empty table gives 0.
		assertEquals(0, SBPDF.getFontGlyphWidth(new short[0], 32));
		// the standard tables: AFM widths by Unicode value, their average elsewhere
		assertEquals(667, SBPDF.getFontGlyphWidth(SBPDF.Helvetica_FontGlyphWidths, 'A'));
		assertEquals(722, SBPDF.getFontGlyphWidth(SBPDF.TimesRoman_FontGlyphWidths, 'A'));
		// The euro sign, 0x20AC, gets 556 from the Helvetica table, while 0x4E00 gets the table's
		// first element, its default.
		assertEquals(556, SBPDF.getFontGlyphWidth(SBPDF.Helvetica_FontGlyphWidths, 0x20AC));
		assertEquals(SBPDF.Helvetica_FontGlyphWidths[0], SBPDF.getFontGlyphWidth(SBPDF.Helvetica_FontGlyphWidths, 0x4E00));
	}
}
