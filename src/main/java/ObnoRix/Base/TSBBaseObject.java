package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The base of the library's components: an object with a tag that the user may set.
 */
public class TSBBaseObject extends TObject
{
	protected TObject FTag;

	public TObject getTag()
	{
		return FTag;
	}

	public void setTag(TObject Value)
	{
		FTag = Value;
	}
}
