package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * An event handler that is told only who sent it: a method taking the sender.
 */
public class TNotifyEvent extends FpcBaseProcVarType
{
	public TNotifyEvent()
	{
	}

	public TNotifyEvent(Object Instance, String MethodName, Class<?>[] ArgTypes)
	{
		super(Instance, MethodName, ArgTypes);
	}

	public void invoke(Object Sender)
	{
		invokeObjectFunc(new Object[] { Sender });
	}
}
