package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Told how far an operation has gone, in percent: a method (Sender, Percent) that answers
 * true to cancel it.
 */
public class TSBPDFProgressEvent extends FpcBaseProcVarType
{
	public TSBPDFProgressEvent()
	{
	}

	public TSBPDFProgressEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public boolean invoke(TObject Sender, int Percent)
	{
		return (Boolean)invokeObjectFunc(new Object[] { Sender, Percent });
	}
}
