package ObnoRix.Base;

/**
 * A boolean held by reference, for parameters that a routine sets.
 */
public class TSBBoolean
{
	public boolean value;

	public static TSBBoolean assign(boolean Value)
	{
		TSBBoolean result = new TSBBoolean();
		result.value = Value;
		return result;
	}

	public static boolean assign(TSBBoolean Value)
	{
		return Value.value;
	}

	public static boolean not(TSBBoolean Value)
	{
		return !Value.value;
	}

	public void fpcDeepCopy(TSBBoolean Dest)
	{
		Dest.value = value;
	}
}
