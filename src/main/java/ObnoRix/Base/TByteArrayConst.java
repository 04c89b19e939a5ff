package ObnoRix.Base;

/**
 * A typed byte-array constant (byte constants and OIDs): assign converts between the constant
 * and its bytes.
 */
public class TByteArrayConst
{
	protected byte[] FData = new byte[0];

	public static byte[] assign(TByteArrayConst Value)
	{
		return Value.FData;
	}

	public static TByteArrayConst assign(byte[] Value)
	{
		TByteArrayConst result = new TByteArrayConst();
		result.FData = Value;
		return result;
	}

	public void fpcDeepCopy(TByteArrayConst Dest)
	{
		Dest.FData = FData.clone();
	}
}
