package ObnoRix.Base;

/**
 * An integer held by reference, for parameters that a routine sets.
 */
public class TSBInteger
{
	public int value;

	public static TSBInteger assign(int Value)
	{
		TSBInteger result = new TSBInteger();
		result.value = Value;
		return result;
	}

	public static int assign(TSBInteger Value)
	{
		return Value.value;
	}

	public static boolean equal(TSBInteger A, int B)
	{
		return A.value == B;
	}

	public static TSBInteger plus(TSBInteger A, int B)
	{
		return assign(A.value + B);
	}

	public void fpcDeepCopy(TSBInteger Dest)
	{
		Dest.value = value;
	}
}
