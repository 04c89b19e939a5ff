package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Takes each piece of decompressed output: a method (Buffer, Size, Param) that answers whether
 * decompression goes on.
 */
public class TSBZLibOutputFunc extends FpcBaseProcVarType
{
	public TSBZLibOutputFunc(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public boolean invoke(byte[] Buffer, int Size, TObject Param)
	{
		return (Boolean)invokeObjectFunc(new Object[] { Buffer, Size, Param });
	}
}
