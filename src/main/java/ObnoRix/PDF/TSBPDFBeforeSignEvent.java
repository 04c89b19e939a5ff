package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Told that a signature is about to be made: a method (Sender, Signature).
 */
public class TSBPDFBeforeSignEvent extends FpcBaseProcVarType
{
	public TSBPDFBeforeSignEvent()
	{
	}

	public TSBPDFBeforeSignEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public void invoke(TElPDFDocument Sender, TElPDFSignature Signature)
	{
		invokeObjectFunc(new Object[] { Sender, Signature });
	}
}
