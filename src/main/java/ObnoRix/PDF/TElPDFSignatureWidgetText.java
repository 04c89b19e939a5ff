package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * A text item of a signature widget: the text, where it goes, its font and size; or custom
 * content-stream operators that the widget draws instead.
 */
public class TElPDFSignatureWidgetText extends TObject
{
	protected String FText = "";
	protected double FX;
	protected double FY;
	protected String FFontResourceName = "";
	protected double FFontSizeX;
	protected double FFontSizeY;
	protected String FCustomData = "";

	public String getText()
	{
		return FText;
	}

	public void setText(String Value)
	{
		FText = Value;
	}

	public double getX()
	{
		return FX;
	}

	public void setX(double Value)
	{
		FX = Value;
	}

	public double getY()
	{
		return FY;
	}

	public void setY(double Value)
	{
		FY = Value;
	}

	public String getFontResourceName()
	{
		return FFontResourceName;
	}

	public void setFontResourceName(String Value)
	{
		FFontResourceName = Value;
	}

	public double getFontSizeX()
	{
		return FFontSizeX;
	}

	public void setFontSizeX(double Value)
	{
		FFontSizeX = Value;
	}

	public double getFontSizeY()
	{
		return FFontSizeY;
	}

	public void setFontSizeY(double Value)
	{
		FFontSizeY = Value;
	}

	public String getCustomData()
	{
		return FCustomData;
	}

	public void setCustomData(String Value)
	{
		FCustomData = Value;
	}
}
