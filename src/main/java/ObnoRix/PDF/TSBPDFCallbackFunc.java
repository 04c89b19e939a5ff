package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Called for an object, such as a string or stream to decrypt: a method (Obj) that answers
 * whether it handled it.
 */
public class TSBPDFCallbackFunc extends FpcBaseProcVarType
{
	public TSBPDFCallbackFunc()
	{
	}

	public TSBPDFCallbackFunc(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public boolean invoke(TElPDFObject Obj)
	{
		Object result = invokeObjectFunc(new Object[] { Obj });
		return result instanceof Boolean && (Boolean)result;
	}
}
