package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * A page as read from a document: its dictionary, media box, crop box and rotation.
 */
public class TElPDFPageInfo extends TObject
{
	protected TElPDFDictionary FPageObj;
	protected double FMediaLLX;
	protected double FMediaLLY;
	protected double FMediaURX;
	protected double FMediaURY;
	protected double FCropLLX;
	protected double FCropLLY;
	protected double FCropURX;
	protected double FCropURY;
	protected int FWidth;
	protected int FHeight;
	protected int FRotate;

	public TElPDFDictionary getPageObject()
	{
		return FPageObj;
	}

	public int getWidth()
	{
		return FWidth;
	}

	public int getHeight()
	{
		return FHeight;
	}

	public double getCropURX()
	{
		return FCropURX;
	}

	public double getCropURY()
	{
		return FCropURY;
	}

	/** Tells whether the page has no crop box (all its corners 0). */
	public boolean cropBoxEmpty()
	{
		return FCropLLX == 0 && FCropLLY == 0 && FCropURX == 0 && FCropURY == 0;
	}
}
