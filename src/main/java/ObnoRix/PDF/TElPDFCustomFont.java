package ObnoRix.PDF;

/**
 * A font of a signature widget, named in the widget's resources by its resource name.
 */
public class TElPDFCustomFont extends TElPDFCustomFontObject
{
	protected String FResourceName = "";
	protected String FBaseFont = "";

	public String getResourceName()
	{
		return FResourceName;
	}

	public String getBaseFont()
	{
		return FBaseFont;
	}

	public void setBaseFont(String Value)
	{
		FBaseFont = Value;
	}

	@Override
	protected TElPDFDictionary createDict(TElPDFDocument doc)
	{
		TElPDFDictionary result = super.createDict(doc);
		SBPDFCore.addNameObjectToDictionary(result, "Type", "Font");
		SBPDFCore.addNameObjectToDictionary(result, "BaseFont", FBaseFont);
		return result;
	}
}
