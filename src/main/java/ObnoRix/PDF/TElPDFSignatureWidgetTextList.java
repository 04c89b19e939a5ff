package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import org.freepascal.rtl.TObject;

/**
 * The text items of a signature widget.
 */
public class TElPDFSignatureWidgetTextList extends TObject
{
	protected ArrayList FList = new ArrayList();

	/** Adds an empty text item; answers its index. */
	public int add()
	{
		FList.add(new TElPDFSignatureWidgetText());
		return FList.getCount() - 1;
	}

	public int getCount()
	{
		return FList.getCount();
	}

	/** The text item at Index (the TextData property). */
	public TElPDFSignatureWidgetText getTextData(int Index)
	{
		return (TElPDFSignatureWidgetText)FList.getItem(Index);
	}
}
