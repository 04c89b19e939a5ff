/*
 * Builds small PDF files in memory for the tests and wraps the calls that load them. bodies gives
 * the seven object bodies of a two-page document. In that list, index plus one is the object
 * number. classic, incremental and objectStreams lay those bodies out behind different
 * cross-reference forms, while rich first replaces and appends bodies and then calls classic.
 * stream, load and deref turn the bytes into a loaded TElPDFFile and follow references inside it.
 * All text goes through ISO-8859-1, so each char is one byte and character offsets equal byte
 * offsets.
 */
package ObnoRix.PDF;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import ObnoRix.Base.TElMemoryStream;

/**
 * Test data made in code: small PDF files written byte by byte, and the steps that read and
 * write them through TElPDFFile.
 */
final class TestPdf
{
	/**
	 * Page content drawn by both pages; bodies deflates it, and objectStreams also runs it through
	 * pngUp first.
	 */
	static final String CONTENT = "BT /F1 24 Tf 72 700 Td (Hello page) Tj ET";

	static byte[] bytes(String s)
	{
		// ISO-8859-1 maps chars 0 to 255 to one byte each, so the offsets and Length values
		// computed from strings stay exact; chars above 255 cannot be written this way.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(byte[] b)
	{
		// Inverse of bytes, so tests can search saved output with String and regex methods and get
		// every byte back unchanged.
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	static byte[] deflate(byte[] data)
	{
		Deflater d = new Deflater();
		// finish must come before deflate so that one call emits a complete zlib stream, the
		// format FlateDecode reads.
		d.setInput(data);
		d.finish();
		// The result is whatever one call writes into a buffer of input length plus 64 bytes.
		byte[] buf = new byte[data.length + 64];
		int n = d.deflate(buf);
		return java.util.Arrays.copyOf(buf, n);
	}

	/** The bodies of a two-page document: catalog, info, pages, two pages, contents, font. */
	static List<byte[]> bodies()
	{
		// Compressed once; both page dictionaries refer to the same object 6.
		byte[] content = deflate(bytes(CONTENT));
		List<byte[]> result = new ArrayList<byte[]>();
		// List order fixes object numbers: this is object 1, and the references 3 0 R, 4 0 R, 5 0
		// R and 6 0 R rely on the order below.
		result.add(bytes("<< /Type /Catalog /Pages 3 0 R >>"));
		// Backslashes escape the parentheses inside the PDF literal string, so the title reads
		// Sample (1).
		result.add(bytes("<< /Producer (test) /Title (Sample \\(1\\)) >>"));
		result.add(bytes("<< /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 >>"));
		result.add(bytes("<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] /Contents 6 0 R >>"));
		result.add(bytes("<< /Type /Page /Parent 3 0 R /MediaBox [0 0 595 842] /Rotate 90 /Contents 6 0 R >>"));
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// Length counts the compressed bytes only, those between the newline after stream and the
		// newline before endstream.
		s.writeBytes(bytes("<< /Length " + content.length + " /Filter /FlateDecode >>\nstream\n"));
		s.writeBytes(content);
		s.writeBytes(bytes("\nendstream"));
		result.add(s.toByteArray());
		result.add(bytes("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
		return result;
	}

	/**
	 * ASCII only, so its char count is both the stream Length and the /Size parameter.
	 */
	static final String ATTACHED = "attached text";

	/**
	 * A document with a crop box, a requirement, a signed and an empty signature field, and an
	 * attached file.
	 */
	static byte[] rich()
	{
		// The appended bodies become objects 8 to 14: field 8 points by /V to signature dictionary
		// 12, and the catalog reaches filespec 10 through Names 13 and name tree 14, whose /EF
		// points at embedded file 11.
		List<byte[]> objs = bodies();
		objs.set(0, bytes("<< /Type /Catalog /Pages 3 0 R /AcroForm << /Fields [8 0 R 9 0 R] /SigFlags 3 >>"
			+ " /Names 13 0 R"
			+ " /Requirements [<< /Type /Requirement /S /EnableJavaScripts /RH [<< /Type /ReqHandler /S /JS /Script (check) >>] >>] >>"));
		// Page 1 (object 4) lists both fields as annotations, and each field names it back through
		// /P 4 0 R.
		objs.set(3, bytes("<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] /CropBox [10 20 600 780] /Contents 6 0 R"
			+ " /Annots [8 0 R 9 0 R] >>"));
		objs.add(bytes("<< /FT /Sig /T (Signed1) /V 12 0 R /Type /Annot /Subtype /Widget /Rect [0 0 0 0] /P 4 0 R /F 132 >>"));
		objs.add(bytes("<< /FT /Sig /T (Empty1) /Type /Annot /Subtype /Widget /Rect [100 100 200 150] /P 4 0 R /F 4 >>"));
		objs.add(bytes("<< /Type /Filespec /F (a.txt) /UF (a.txt) /Desc (attached) /EF << /F 11 0 R >> >>"));
		objs.add(bytes("<< /Type /EmbeddedFile /Length " + ATTACHED.length() + " /Params << /Size " + ATTACHED.length()
			+ " /CreationDate (D:20240102030405Z) /ModDate (D:20240203040506Z) >> >>\nstream\n" + ATTACHED + "\nendstream"));
		objs.add(bytes("<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /ByteRange [0 10 20 10]"
			+ " /Contents <0000> /M (D:20240102030405Z) /Name (Tester) >>"));
		objs.add(bytes("<< /EmbeddedFiles 14 0 R >>"));
		objs.add(bytes("<< /Names [(a.txt) 10 0 R] >>"));
		return classic(objs, "");
	}

	/** A file with a classic cross-reference table; the trailer gets Extra. */
	static byte[] classic(List<byte[]> objs, String Extra)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
		// With the seven bodies the subsection header is "0 8", and entry 0 is the free list head.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		// Object i gets number i + 1 and generation 0. Its xref entry records out.size() before
		// the "N 0 obj" line is written, which is the byte offset a reader seeks to.
		for (int i = 0; i < objs.size(); i++)
		{
			// Each entry is exactly 20 bytes: ten digits, space, five digits, space, n, space,
			// newline.
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.writeBytes(bytes((i + 1) + " 0 obj\n"));
			out.writeBytes(objs.get(i));
			out.writeBytes(bytes("\nendobj\n"));
		}
		// Offset of the xref keyword, the value written after startxref.
		int x = out.size();
		// Extra goes just before the closing >>, so callers can add trailer keys; /Size again
		// counts the objects plus entry 0.
		out.writeBytes(bytes(xref + "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R /Info 2 0 R" + Extra
			+ " >>\nstartxref\n" + x + "\n%%EOF\n"));
		return out.toByteArray();
	}

	/** The classic file with an update appended that gives object 2 the title Updated. */
	static byte[] incremental()
	{
		byte[] base = classic(bodies(), "");
		String s = text(base);
		// Adding 10 skips the nine-letter keyword and its newline; the first token after that is
		// the old xref offset, which becomes /Prev.
		int prev = Integer.parseInt(s.substring(s.lastIndexOf("startxref") + 10).trim().split("\\s")[0]);
		String upd = "2 0 obj\n<< /Producer (test) /Title (Updated) >>\nendobj\n";
		// Valid as a byte offset only because upd is ASCII, so its char count equals its byte
		// count.
		int x = base.length + upd.length();
		// The update section has a free entry 0 and one entry that moves object 2 to base.length,
		// where the appended object begins. Every other object is still found through /Prev.
		upd += String.format("xref\n0 1\n0000000000 65535 f \n2 1\n%010d 00000 n \n", base.length)
			+ "trailer\n<< /Size 8 /Root 1 0 R /Info 2 0 R /Prev " + prev + " >>\nstartxref\n" + x + "\n%%EOF\n";
		return (s + upd).getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * A file whose objects 1 to 5 and 7 stand in an object stream (object 8), with a
	 * cross-reference stream (object 9) that uses the PNG Up predictor; object 6, the page
	 * content, uses the PNG predictor as well.
	 */
	static byte[] objectStreams()
	{
		List<byte[]> objs = bodies();
		StringBuilder head = new StringBuilder();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] inStream = { 1, 2, 3, 4, 5, 7 };
		for (int n : inStream)
		{
			// head holds "number offset" pairs, with offsets counted from the start of the bodies.
			// For example, object 1 is at 0 and object 2 starts one byte past object 1's body,
			// because of the newline.
			head.append(n).append(' ').append(body.size()).append(' ');
			body.writeBytes(objs.get(n - 1));
			body.writeBytes(bytes("\n"));
		}
		// /First below is head.length(), so a reader finds the bodies right after the pairs; the
		// six pairs match /N 6.
		byte[] objStm = deflate(bytes(head + text(body.toByteArray())));
		// Seven-byte rows with the Up filter, which is what /Predictor 12 /Columns 7 in the
		// dictionary declares.
		byte[] content = deflate(pngUp(bytes(CONTENT), 7));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes("%PDF-1.5\n%\u00e2\u00e3\u00cf\u00d3\n"));
		// o6, o8 and o9 are the offsets of the three top-level objects and become type 1 entries.
		int o6 = out.size();
		out.writeBytes(bytes("6 0 obj\n<< /Length " + content.length
			+ " /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 7 >> >>\nstream\n"));
		out.writeBytes(content);
		out.writeBytes(bytes("\nendstream\nendobj\n"));
		int o8 = out.size();
		out.writeBytes(bytes("8 0 obj\n<< /Type /ObjStm /N 6 /First " + head.length() + " /Length " + objStm.length
			+ " /Filter /FlateDecode >>\nstream\n"));
		out.writeBytes(objStm);
		out.writeBytes(bytes("\nendstream\nendobj\n"));
		int o9 = out.size();
		// Ten entries of /W [1 2 1], four bytes each. Entry i is object i: type 1 holds an offset,
		// and type 2 holds object stream 8 plus an index that follows the order of inStream.
		byte[] rows = new byte[40];
		int[][] e = { { 0, 0, 255 }, { 2, 8, 0 }, { 2, 8, 1 }, { 2, 8, 2 }, { 2, 8, 3 }, { 2, 8, 4 }, { 1, o6, 0 },
			{ 2, 8, 5 }, { 1, o8, 0 }, { 1, o9, 0 } };
		for (int i = 0; i < e.length; i++)
		{
			rows[i * 4] = (byte)e[i][0];
			// The offset field is two bytes, big-endian, so it holds values below 65536 only.
			rows[i * 4 + 1] = (byte)(e[i][1] >> 8);
			rows[i * 4 + 2] = (byte)e[i][1];
			rows[i * 4 + 3] = (byte)e[i][2];
		}
		byte[] xref = deflate(pngUp(rows, 4));
		out.writeBytes(bytes("9 0 obj\n<< /Type /XRef /Size 10 /W [1 2 1] /Root 1 0 R /Info 2 0 R /Length " + xref.length
			+ " /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >> >>\nstream\n"));
		out.writeBytes(xref);
		// There is no trailer dictionary, because the xref stream carries /Root and /Info;
		// startxref points at object 9.
		out.writeBytes(bytes("\nendstream\nendobj\nstartxref\n" + o9 + "\n%%EOF\n"));
		return out.toByteArray();
	}

	/** Rows of Columns bytes (the last may be short), each after the filter byte 2 (Up). */
	static byte[] pngUp(byte[] data, int columns)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] prev = new byte[columns];
		// Each row starts with filter byte 2, followed by each byte minus the byte in the same
		// column of the previous row. prev starts zeroed, so the first row is copied as is.
		for (int r = 0; r * columns < data.length; r++)
		{
			out.write(2);
			for (int i = 0; i < columns && r * columns + i < data.length; i++)
			{
				// write keeps the low eight bits, so differences wrap mod 256. For example, with
				// rows 3 2 1 0 under 1 2 3 4, the second row becomes 2 0 254 252.
				out.write(data[r * columns + i] - prev[i]);
				prev[i] = data[r * columns + i];
			}
		}
		return out.toByteArray();
	}

	static TElMemoryStream stream(byte[] data)
	{
		TElMemoryStream result = new TElMemoryStream();
		result.write(data, 0, data.length);
		// The position is rewound so that load reads from the first byte.
		result.setPosition(0);
		return result;
	}

	static byte[] content(TElMemoryStream s)
	{
		byte[] result = new byte[(int)s.getLength()];
		s.setPosition(0);
		s.read(result, 0, result.length);
		return result;
	}

	static TElPDFFile load(byte[] data)
	{
		TElPDFFile result = new TElPDFFile(stream(data));
		// The constructor only takes the stream; load must run before objects can be looked up.
		result.load();
		return result;
	}

	/** The object that the reference under Name in Dict points to. */
	static TElPDFObject deref(TElPDFDictionary Dict, String Name)
	{
		// The value under Name must be a TElPDFRef, otherwise the cast throws ClassCastException;
		// the two getObj calls lead from the reference to the object itself.
		return ((TElPDFRef)Dict.getItemByName(Name)).getObj().getObj();
	}
}
