package ObnoRix.PDF;

import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Asked for the width of a glyph: a method (Sender, UCS, Width) that may set Width.
 */
public class TSBPDFLookupGlyphWidthEvent extends FpcBaseProcVarType
{
	public TSBPDFLookupGlyphWidthEvent()
	{
	}

	public TSBPDFLookupGlyphWidthEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public void invoke(TElPDFDocument Sender, int UCS, TSBInteger Width)
	{
		invokeObjectFunc(new Object[] { Sender, UCS, Width });
	}
}
