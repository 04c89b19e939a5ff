package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asked for a temporary stream: a method (Sender, Params) that puts a stream in Params, and
 * says whether it is to be freed when done.
 */
public class TSBPDFCreateTemporaryStreamEvent extends FpcBaseProcVarType
{
	public TSBPDFCreateTemporaryStreamEvent()
	{
	}

	public TSBPDFCreateTemporaryStreamEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public void invoke(TObject Sender, TElPDFCreateTemporaryStreamEventParams Params)
	{
		invokeObjectFunc(new Object[] { Sender, Params });
	}
}
