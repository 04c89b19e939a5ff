package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Asked for the glyph name of a Unicode value: a method (Sender, UCS) that answers it.
 */
public class TSBPDFLookupGlyphNameEvent extends FpcBaseProcVarType
{
	public TSBPDFLookupGlyphNameEvent()
	{
	}

	public TSBPDFLookupGlyphNameEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public String invoke(TElPDFDocument Sender, int UCS)
	{
		return (String)invokeObjectFunc(new Object[] { Sender, UCS });
	}
}
