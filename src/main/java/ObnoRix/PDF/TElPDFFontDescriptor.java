/*
 * Holds one font's metrics, flags, bounding box and embedded font program bytes, and turns them
 * into a PDF FontDescriptor dictionary when createDict is called with a document. Setters only
 * store values, and createDict reads them all at once, leaving out most entries whose value is
 * zero, negative, null or empty. Each non-empty font program is written as a compressed stream,
 * registered as an indirect object of the document and linked from the dictionary by reference.
 * Destroy releases the arrays and strings and then calls the parent's Destroy.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElPDFFontDescriptor extends TElPDFCustomFontObject
{
	/**
	 * Unlike family, stretch and charset, the name is always written as a name object, even when
	 * empty.
	 */
	protected String	FFontName = SBStrUtils.EmptyString;

	protected String	FFontFamily = SBStrUtils.EmptyString;

	protected String	FFontStretch = SBStrUtils.EmptyString;

	/**
	 * Written only when above zero, so 0 or any negative weight leaves the entry out.
	 */
	protected int		FFontWeight;

	protected int		FFlags;

	/**
	 * The four box edges are written as one rectangle unless X1 equals X2 and Y1 equals Y2, so the
	 * all-zero default leaves FontBBox out.
	 */
	protected int		FFontBBoxX1;

	protected int		FFontBBoxX2;

	protected int		FFontBBoxY1;

	protected int		FFontBBoxY2;

	protected double	FItalicAngle;

	/**
	 * Ascent and descent are written whenever nonzero, so a negative descent such as -200 is kept,
	 * while the metrics below are written only when positive.
	 */
	protected int		FAscent;

	protected int		FDescent;

	protected int		FLeading;

	protected int		FCapHeight;

	protected int		FXHeight;

	protected int		FStemV;

	protected int		FStemH;

	protected int		FAvgWidth;

	protected int		FMaxWidth;

	protected int		FMissingWidth;

	/**
	 * Each non-empty font file array becomes its own stream, so setting more than one writes more
	 * than one reference.
	 */
	protected byte[]	FFontFile;

	protected byte[]	FFontFile2;

	protected byte[]	FFontFile3;

	/**
	 * Encoded with encodeTextString and stored as a binary string, like the font family.
	 */
	protected String FCharSet = SBStrUtils.EmptyString;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds a new dictionary on every call, adding one indirect stream object to the document for
	 * each non-empty font file even if the caller discards the returned dictionary.
	 */
	@Override
	protected TElPDFDictionary createDict(TElPDFDocument doc)
	{
		TElPDFDictionary FDict = null;
		TElPDFStream fileStream = null;
		// These carry the object and generation numbers in and out of createIndirectObject, so
		// each font file block starts from the numbers the previous block left.
		int objNum = 0;
		int genNum = 0;
		objNum = 0;
		genNum = 0;

		FDict = new TElPDFDictionary(doc.FPDFFile);
		((TElPDFArray) FDict).setRender(true);

		// add /TYPE entry
		SBPDFCore.addNameObjectToDictionary(FDict, "Type", "FontDescriptor");

		// add mandatory fields
		SBPDFCore.addNameObjectToDictionary(FDict, "FontName", FFontName);

		// Null and empty are treated the same, and the value is passed through encodeTextString
		// before being stored with binary encoding.
		if ((((FFontFamily == null) ? 0 : FFontFamily.length()) > 0))
		{
			SBPDFCore.addStringObjectToDictionary(FDict, "FontFamily", SBPDFCore.encodeTextString(FFontFamily), TPDFStringEncoding.seBinary);
			
		}
		if ((((FFontStretch == null) ? 0 : FFontStretch.length()) > 0))
		{
			SBPDFCore.addNameObjectToDictionary(FDict, "FontStretch", FFontStretch);
		}
		if (FFontWeight > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "FontWeight", FFontWeight);
		}
		SBPDFCore.addIntObjectToDictionary(FDict, "Flags", FFlags);
		// Example: box (0, -200, 1000, 800) is written, while (0, 0, 0, 0) is skipped; the
		// arguments go in X1, Y1, X2, Y2 order, not the order the fields are declared in.
		if (((FFontBBoxX1 != FFontBBoxX2) || (FFontBBoxY1 != FFontBBoxY2)))
		{
			SBPDFCore.addRectangleObjectToDictionary(FDict, "FontBBox", FFontBBoxX1, FFontBBoxY1, FFontBBoxX2, FFontBBoxY2);
		}
		// ItalicAngle is always written, even when it is 0.0.
		SBPDFCore.addRealObjectToDictionary(FDict, "ItalicAngle", FItalicAngle);

		// add optional fields
		if (FAscent != 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "Ascent", FAscent);
		}
		if (FDescent != 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "Descent", FDescent);
		}
		if (FLeading > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "Leading", FLeading);
		}
		if (FCapHeight > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "CapHeight", FCapHeight);
		}
		if (FXHeight > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "XHeight", FXHeight);
		}
		if (FStemV > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "StemV", FStemV);
		}
		if (FStemH > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "StemH", FStemH);
		}
		if (FAvgWidth > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "AvgWidth", FAvgWidth);
		}
		if (FMaxWidth > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "MaxWidth", FMaxWidth);
		}
		
		if (FMissingWidth > 0)
		{
			SBPDFCore.addIntObjectToDictionary(FDict, "MissingWidth", FMissingWidth);
		}

		// create font files
		if ((((FFontFile == null) ? 0 :FFontFile.length) > 0))
		{
			fileStream = SBPDFCore.createStream(doc.FPDFFile);
			fileStream.setStream(FFontFile);
			// The stream is compressed before it is registered, so the indirect object holds the
			// compressed bytes.
			SBPDFCore.compressStream(fileStream, false);
			// One-element arrays stand in for output parameters, letting createIndirectObject hand
			// back the numbers it assigned.
			int[] obj = new int[1]; obj[0] = objNum; int[] gen = new int[1]; gen[0] = genNum;
			doc.createIndirectObject(fileStream, obj, gen); 
			objNum = obj[0]; genNum = gen[0];
			// The reference is built from the numbers createIndirectObject returned, so it points
			// at the stream just registered.
			SBPDFCore.addReferenceToDictionary(FDict, "FontFile", doc.createReference(objNum, genNum));
		}
		if ((((FFontFile2 == null) ? 0 : FFontFile2.length) > 0))
		{
			fileStream = SBPDFCore.createStream(doc.FPDFFile);
			fileStream.setStream(FFontFile2);
			SBPDFCore.compressStream(fileStream, false);
			int[] obj = new int[1]; obj[0] = objNum; int[] gen = new int[1]; gen[0] = genNum;
			doc.createIndirectObject(fileStream, obj, gen); 
			objNum = obj[0]; genNum = gen[0];
			SBPDFCore.addReferenceToDictionary(FDict, "FontFile2", doc.createReference(objNum, genNum));
		}
		if ((((FFontFile3 == null) ? 0 : FFontFile3.length) > 0))
		{
			fileStream = SBPDFCore.createStream(doc.FPDFFile);
			fileStream.setStream(FFontFile3);
			SBPDFCore.compressStream(fileStream, false);
			int[] obj = new int[1]; obj[0] = objNum; int[] gen = new int[1]; gen[0] = genNum;
			doc.createIndirectObject(fileStream, obj, gen); 
			objNum = obj[0]; genNum = gen[0];
			SBPDFCore.addReferenceToDictionary(FDict, "FontFile3", doc.createReference(objNum, genNum));
		}

		// add charset
		if ((((FCharSet == null) ? 0 : FCharSet.length()) > 0))
		{
		SBPDFCore.addStringObjectToDictionary(FDict, "CharSet", SBPDFCore.encodeTextString(FCharSet), TPDFStringEncoding.seBinary);
		}

		// The caller receives only the dictionary; the font file streams are already part of the
		// document at this point.
		return FDict;
	}

	/**
	 * Sets every numeric field to zero, so createDict writes only FontName, Flags and ItalicAngle
	 * until setters supply more.
	 */
	public TElPDFFontDescriptor()
	{
		super();
		FFontWeight = 0;
		FFlags = 0;
		FFontBBoxX1 = 0;
		FFontBBoxX2 = 0;
		FFontBBoxY1 = 0;
		FFontBBoxY2 = 0;
		FItalicAngle = 0.0;
		FAscent = 0;
		FDescent = 0;
		FLeading = 0;
		FCapHeight = 0;
		FXHeight = 0;
		FStemV = 0;
		FStemH = 0;
		FAvgWidth = 0;
		FMaxWidth = 0;
		FMissingWidth = 0;
		// Each font file goes through a one-element holder so that SBUtils.setLength can replace
		// the array, and the result is copied back into the field.
		byte[][] fileRef = new byte[1][];
		system.fpc_initialize_array_dynarr(fileRef, 0);
		fileRef[0] = FFontFile;
		SBUtils.setLength(fileRef, 0);
		FFontFile = fileRef[0];
		byte[][] file2Ref = new byte[1][];
		system.fpc_initialize_array_dynarr(file2Ref, 0);
		file2Ref[0] = FFontFile2;
		SBUtils.setLength(file2Ref, 0);
		FFontFile2 = file2Ref[0];
		byte[][] file3Ref = new byte[1][];
		system.fpc_initialize_array_dynarr(file3Ref, 0);
		file3Ref[0] = FFontFile3;
		SBUtils.setLength(file3Ref, 0);
		FFontFile3 = file3Ref[0];
	}

	/**
	 * Each array and string is passed through a one-element holder so that the release helper can
	 * replace it, and the replacement is written back to the field.
	 */
	@Override
	public void Destroy()
	{
		byte[][] fileRef = new byte[1][];
		system.fpc_initialize_array_dynarr(fileRef, 0);
		fileRef[0] = FFontFile;
		SBUtils.releaseArray(fileRef);
		FFontFile = fileRef[0];

		byte[][] file2Ref = new byte[1][];
		system.fpc_initialize_array_dynarr(file2Ref, 0);
		file2Ref[0] = FFontFile2;
		SBUtils.releaseArray(file2Ref);
		FFontFile2 = file2Ref[0];
		
		byte[][] file3Ref = new byte[1][];
		system.fpc_initialize_array_dynarr(file3Ref, 0);
		file3Ref[0] = FFontFile3;
		SBUtils.releaseArray(file3Ref);
		FFontFile3 = file3Ref[0];
		
		String[] nameRef = new String[1];
		system.fpc_initialize_array_unicodestring(nameRef, 0);
		nameRef[0] = FFontName;
		SBUtils.releaseString(nameRef);
		FFontName = nameRef[0];
		
		String[] familyRef = new String[1];
		system.fpc_initialize_array_unicodestring(familyRef, 0);
		familyRef[0] = FFontFamily;
		SBUtils.releaseString(familyRef);
		FFontFamily = familyRef[0];
		
		String[] stretchRef = new String[1];
		system.fpc_initialize_array_unicodestring(stretchRef, 0);
		stretchRef[0] = FFontStretch;
		SBUtils.releaseString(stretchRef);
		FFontStretch = stretchRef[0];
		
		String[] charSetRef = new String[1];
		system.fpc_initialize_array_unicodestring(charSetRef, 0);
		charSetRef[0] = FCharSet;
		SBUtils.releaseString(charSetRef);
		FCharSet = charSetRef[0];


		// The parent's Destroy runs only after this class's own fields have been released.
		super.Destroy();
	}


	public String getFontName()
	{
		String result = "";
		result = FFontName;
		return result;
	}

	/**
	 * The value is stored without a null check and is later passed to addNameObjectToDictionary as
	 * it is.
	 */
	public void setFontName(String value)
	{
		FFontName  = value;
	}



	public String getFontFamily()
	{
		String result = "";
		result = FFontFamily;
		return result;
	}

	public void setFontFamily(String value)
	{
		FFontFamily  = value;
	}


	public String getFontStretch()
	{
		String result = "";
		result = FFontStretch;
		return result;
	}

	public void setFontStretch(String value)
	{
		FFontStretch  = value;
	}


	public int getFontWeight()
	{
		int result = 0;
		result = FFontWeight;
		return result;
	}

	/**
	 * Any value at or below zero keeps FontWeight out of the dictionary.
	 */
	public void setFontWeight(int value)
	{
		FFontWeight  = value;
	}


	public int getFlags()
	{
		int result = 0;
		result = FFlags;
		return result;
	}

	/**
	 * Always written by createDict, including the default 0.
	 */
	public void setFlags(int value)
	{
		FFlags  = value;
	}


	public int getFontBBoxX1()
	{
		int result = 0;
		result = FFontBBoxX1;
		return result;
	}

	public void setFontBBoxX1(int value)
	{
		FFontBBoxX1  = value;
	}


	public int getFontBBoxX2()
	{
		int result = 0;
		result = FFontBBoxX2;
		return result;
	}

	public void setFontBBoxX2(int value)
	{
		FFontBBoxX2  = value;
	}


	public int getFontBBoxY1()
	{
		int result = 0;
		result = FFontBBoxY1;
		return result;
	}

	public void setFontBBoxY1(int value)
	{
		FFontBBoxY1  = value;
	}


	public int getFontBBoxY2()
	{
		int result = 0;
		result = FFontBBoxY2;
		return result;
	}

	public void setFontBBoxY2(int value)
	{
		FFontBBoxY2  = value;
	}


	public double getItalicAngle()
	{
		double result = 0.0;
		result = FItalicAngle;
		return result;
	}

	public void setItalicAngle(double value)
	{
		FItalicAngle  = value;
	}


	public int getAscent()
	{
		int result = 0;
		result = FAscent;
		return result;
	}

	/**
	 * Any nonzero value is written, whatever its sign.
	 */
	public void setAscent(int value)
	{
		FAscent  = value;
	}


	public int getDescent()
	{
		int result = 0;
		result = FDescent;
		return result;
	}

	public void setDescent(int value)
	{
		FDescent  = value;
	}


	public int getLeading()
	{
		int result = 0;
		result = FLeading;
		return result;
	}

	public void setLeading(int value)
	{
		FLeading  = value;
	}


	public int getCapHeight()
	{
		int result = 0;
		result = FCapHeight;
		return result;
	}

	public void setCapHeight(int value)
	{
		FCapHeight  = value;
	}


	public int getXHeight()
	{
		int result = 0;
		result = FXHeight;
		return result;
	}

	public void setXHeight(int value)
	{
		FXHeight  = value;
	}


	public int getStemV()
	{
		int result = 0;
		result = FStemV;
		return result;
	}

	public void setStemV(int value)
	{
		FStemV  = value;
	}


	public int getStemH()
	{
		int result = 0;
		result = FStemH;
		return result;
	}

	public void setStemH(int value)
	{
		FStemH  = value;
	}


	public int getAvgWidth()
	{
		int result = 0;
		result = FAvgWidth;
		return result;
	}

	public void setAvgWidth(int value)
	{
		FAvgWidth  = value;
	}


	public int getMaxWidth()
	{
		int result = 0;
		result = FMaxWidth;
		return result;
	}

	public void setMaxWidth(int value)
	{
		FMaxWidth  = value;
	}


	public int getMissingWidth()
	{
		int result = 0;
		result = FMissingWidth;
		return result;
	}

	/**
	 * Only a value above zero produces a MissingWidth entry.
	 */
	public void setMissingWidth(int value)
	{
		FMissingWidth  = value;
	}


	/**
	 * Returns the stored array itself, so changes the caller makes to it alter what the next
	 * createDict call embeds.
	 */
	public byte[] getFontFile()
	{
		byte[] result = new byte[0];
		result = FFontFile;
		return result;
	}

	/**
	 * Stores the caller's array by reference; a null or zero-length array means no FontFile stream
	 * is written.
	 */
	public void setFontFile(byte[] value)
	{
		FFontFile  = value;
	}


	public byte[] getFontFile2()
	{
		byte[] result = new byte[0];
		result = FFontFile2;
		return result;
	}

	public void setFontFile2(byte[] value)
	{
		FFontFile2  = value;
	}


	public byte[] getFontFile3()
	{
		byte[] result = new byte[0];
		result = FFontFile3;
		return result;
	}

	public void setFontFile3(byte[] value)
	{
		FFontFile3  = value;
	}


	public String getCharSet()
	{
		String result = "";
		result = FCharSet;
		return result;
	}

	/**
	 * A null or empty value leaves CharSet out of the dictionary.
	 */
	public void setCharSet(String value)
	{
		FCharSet  = value;
	}



	/**
	 * Called once from the static initializer when the class loads; its body is empty.
	 */
	public static void fpc_init_typed_consts_helper(){ 
	}
	
}
