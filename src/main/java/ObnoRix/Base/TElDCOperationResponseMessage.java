package ObnoRix.Base;

/**
 * The answer to a request to sign elsewhere: the signature made.
 */
public class TElDCOperationResponseMessage extends TElDCBaseMessage
{
	protected byte[] FOperationResult = new byte[0];

	public TElDCOperationResponseMessage()
	{
	}

	/** The answer to the request named Name, with the signature Result. */
	public TElDCOperationResponseMessage(String Name, byte[] Result)
	{
		FName = Name;
		FOperationResult = SBUtils.cloneArray(Result);
	}

	public byte[] getOperationResult()
	{
		return FOperationResult;
	}

	@Override
	protected int kind()
	{
		return 2;
	}

	@Override
	protected void save(TElASN1ConstrainedTag Seq)
	{
		add(Seq, (byte)4, FOperationResult);
	}

	@Override
	protected void load(TElASN1ConstrainedTag Seq)
	{
		FOperationResult = get(Seq, 2);
	}
}
