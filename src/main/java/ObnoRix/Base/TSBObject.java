package ObnoRix.Base;

/**
 * An object reference held by reference, for parameters that a routine sets.
 */
public class TSBObject
{
	public Object value;

	public static TSBObject assign(Object Value)
	{
		TSBObject result = new TSBObject();
		result.value = Value;
		return result;
	}

	public void fpcDeepCopy(TSBObject Dest)
	{
		Dest.value = value;
	}
}
