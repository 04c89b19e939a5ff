package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import ObnoRix.Base.TElMemoryStream;
import org.junit.jupiter.api.Test;

class FileTest
{
	private static void assertDocument(TElPDFFile f, String Title)
	{
		TElPDFDictionary catalog = (TElPDFDictionary)deref(f.getTrailer(), "Root");
		assertEquals("Catalog", SBPDFCore.getNameObjectFromDictionary(catalog, "Type", "", true));
		assertEquals(Title, text(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)deref(f.getTrailer(), "Info"), "Title", true)));
		TElPDFDictionary pages = (TElPDFDictionary)deref(catalog, "Pages");
		TElPDFArray kids = SBPDFCore.getArrayObjectFromDictionary(pages, "Kids", true);
		assertEquals(2, kids.getCount());
		TElPDFDictionary page1 = (TElPDFDictionary)((TElPDFRef)kids.getItems(0)).getObj().getObj();
		assertEquals(612, ((TElPDFReal)SBPDFCore.getArrayObjectFromDictionary(page1, "MediaBox", true).getItems(2)).getIntValue());
		TElPDFDictionary page2 = (TElPDFDictionary)((TElPDFRef)kids.getItems(1)).getObj().getObj();
		assertEquals(842, ((TElPDFReal)SBPDFCore.getArrayObjectFromDictionary(page2, "MediaBox", true).getItems(3)).getIntValue());
		assertEquals(90, SBPDFCore.getIntObjectFromDictionary(page2, "Rotate", 0, true));
		assertEquals(CONTENT, text(((TElPDFStream)deref(page2, "Contents")).getDecompressedStream()));
	}

	@Test
	void readsClassicCrossReferenceTable()
	{
		TElPDFFile f = load(classic(bodies(), ""));
		assertEquals(140, f.getVersion());
		assertEquals(8, SBPDFCore.getIntObjectFromDictionary(f.getTrailer(), "Size", 0, true));
		assertDocument(f, "Sample (1)");
		// an octal escape of fewer than three digits ends before a digit 8 or 9
		List<byte[]> objs = bodies();
		objs.set(1, bytes("<< /Title (line\\129) >>"));
		TElPDFDictionary info = (TElPDFDictionary)deref(load(classic(objs, "")).getTrailer(), "Info");
		assertEquals("line\n9", text(SBPDFCore.getStringObjectFromDictionary(info, "Title", true)));
	}

	@Test
	void readsNewestObjectOfIncrementalUpdate()
	{
		assertDocument(load(incremental()), "Updated");
	}

	@Test
	void readsCrossReferenceAndObjectStreamsWithPngPredictor()
	{
		TElPDFFile f = load(objectStreams());
		assertTrue(f.getXRefStreamsUsed() || f.getContainsObjectStreams());
		assertDocument(f, "Sample (1)");
	}

	private static byte[] changeTitleAndSave(byte[] data, TPDFAssembleType Type)
	{
		TElMemoryStream s = stream(data);
		TElPDFFile f = new TElPDFFile(s);
		f.load();
		TElPDFRef info = (TElPDFRef)f.getTrailer().getItemByName("Info");
		((TElPDFString)((TElPDFDictionary)info.getObj().getObj()).getItemByName("Title")).setStr("Changed");
		info.getObj().xrefAdd();
		f.setAssembleType(Type);
		if (Type == TPDFAssembleType.atReassemble)
			f.getTrailer().remove(f.getTrailer().getItemByName("Prev"));
		f.save();
		return content(s);
	}

	@Test
	void savesAppendedAndReassembled()
	{
		for (byte[] original : new byte[][] { incremental(), objectStreams() })
		{
			byte[] appended = changeTitleAndSave(original, TPDFAssembleType.atAppendChanges);
			assertArrayEquals(original, Arrays.copyOf(appended, original.length));
			assertDocument(load(appended), "Changed");
			byte[] reassembled = changeTitleAndSave(original, TPDFAssembleType.atReassemble);
			assertEquals(1, text(reassembled).split("startxref").length - 1);
			assertDocument(load(reassembled), "Changed");
		}
	}

	@Test
	void damagedFilesEndInParserErrors()
	{
		byte[] good = classic(bodies(), "");
		String s = text(good);
		byte[][] damaged = {
			Arrays.copyOf(good, good.length / 2),
			bytes(s.substring(0, s.indexOf("xref") + 30)),
			bytes(s.replace("4 0 obj", "4 0 obX")),
			bytes("no PDF here"),
			new byte[0] };
		for (byte[] d : damaged)
			assertThrows(EElPDFError.class, () -> assertDocument(load(d), "Sample (1)"));
	}
}
