package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Asked to turn widget text into single-byte text: a method (Sender, S) that answers its bytes.
 */
public class TSBPDFConvertStringToAnsiEvent extends FpcBaseProcVarType
{
	public TSBPDFConvertStringToAnsiEvent()
	{
	}

	public TSBPDFConvertStringToAnsiEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public byte[] invoke(TElPDFDocument Sender, String S)
	{
		return (byte[])invokeObjectFunc(new Object[] { Sender, S });
	}
}
