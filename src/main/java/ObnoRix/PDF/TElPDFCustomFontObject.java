package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * An object that a signature widget's fonts use (a font, its descriptor, its encoding): it is
 * written to a document as an indirect dictionary, whose numbers it keeps.
 */
public class TElPDFCustomFontObject extends TObject
{
	protected int FObjNum;
	protected int FGenNum;

	/** The dictionary that stands for the object in the document. */
	protected TElPDFDictionary createDict(TElPDFDocument doc)
	{
		TElPDFDictionary result = new TElPDFDictionary(doc.FPDFFile);
		return result;
	}

	/** Writes the object to the document as a new indirect object. */
	public void addToDocument(TElPDFDocument Doc)
	{
		int[] objNum = { 0 };
		int[] genNum = { 0 };
		Doc.createIndirectObject(createDict(Doc), objNum, genNum);
		FObjNum = objNum[0];
		FGenNum = genNum[0];
	}
}
