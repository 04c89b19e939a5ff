package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * A condition on a byte that the parser reads while it holds (SBPDFCore.cndSps and the like).
 */
public class fcnd extends FpcBaseProcVarType
{
	public fcnd(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public boolean invoke(byte b)
	{
		return (Boolean)invokeObjectFunc(new Object[] { b });
	}
}
