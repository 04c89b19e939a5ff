package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * A range of the document that a signature covers: where it starts and how many bytes it has.
 */
public class TElPDFByteRange extends TObject
{
	protected int FStartOffset;
	protected int FCount;

	public int getStartOffset()
	{
		return FStartOffset;
	}

	public void setStartOffset(int Value)
	{
		FStartOffset = Value;
	}

	public int getCount()
	{
		return FCount;
	}

	public void setCount(int Value)
	{
		FCount = Value;
	}
}
