package ObnoRix.PDF;

/**
 * A simple font (Type 1 by default, or TrueType): its first and last codes, their widths, its
 * encoding, and the descriptor of an embedded font file.
 */
public class TElPDFSimpleFont extends TElPDFCustomFont
{
	protected int FFirstChar;
	protected int FLastChar;
	protected int[] FWidths = new int[0];
	protected TElPDFEncoding FEncodingObject;
	protected String FSubtype = "Type1";
	protected TElPDFFontDescriptor FFontDescriptor;

	public void setSubtype(String Value)
	{
		FSubtype = Value;
	}

	/** The descriptor of the font, written to the document before the font (addFontObject). */
	public void setFontDescriptor(TElPDFFontDescriptor Value)
	{
		FFontDescriptor = Value;
	}

	public void setFirstChar(int Value)
	{
		FFirstChar = Value;
	}

	public void setLastChar(int Value)
	{
		FLastChar = Value;
	}

	public void setWidths(int[] Value)
	{
		FWidths = Value;
	}

	public TElPDFEncoding getEncodingObject()
	{
		return FEncodingObject;
	}

	public void setEncodingObject(TElPDFEncoding Value)
	{
		FEncodingObject = Value;
	}

	@Override
	protected TElPDFDictionary createDict(TElPDFDocument doc)
	{
		TElPDFDictionary result = super.createDict(doc);
		SBPDFCore.addNameObjectToDictionary(result, "Subtype", FSubtype);
		if (FFontDescriptor != null && FFontDescriptor.FObjNum != 0)
			result.add("FontDescriptor", doc.createReference(FFontDescriptor.FObjNum, FFontDescriptor.FGenNum));
		if (FWidths.length > 0)
		{
			TElPDFArray widths = new TElPDFArray(doc.FPDFFile);
			SBPDFCore.addIntObjectToDictionary(result, "FirstChar", FFirstChar);
			SBPDFCore.addIntObjectToDictionary(result, "LastChar", FLastChar);
			for (int w : FWidths)
				SBPDFCore.addIntObjectToArray(widths, w);
			result.add("Widths", widths);
		}
		if (FEncodingObject != null && FEncodingObject.FObjNum != 0)
			result.add("Encoding", doc.createReference(FEncodingObject.FObjNum, FEncodingObject.FGenNum));
		else if (!FSubtype.equals("Type1"))
			SBPDFCore.addNameObjectToDictionary(result, "Encoding", "WinAnsiEncoding");
		return result;
	}
}
