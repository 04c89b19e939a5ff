package ObnoRix.Base;

/**
 * An ASN.1 element that holds content bytes; without its header it writes the content alone
 * (content that is already encoded).
 */
public class TElASN1SimpleTag extends TElASN1CustomTag
{
	protected byte[] FContent = new byte[0];
	protected boolean FWriteHeader = true;

	public static TElASN1SimpleTag createInstance()
	{
		return new TElASN1SimpleTag();
	}

	@Override
	public boolean getIsConstrained()
	{
		return false;
	}

	public byte[] getContent()
	{
		return FContent;
	}

	public void setContent(byte[] Value)
	{
		FContent = SBUtils.cloneArray(Value);
	}

	public void setWriteHeader(boolean Value)
	{
		FWriteHeader = Value;
	}

	@Override
	protected byte[] encode()
	{
		return FWriteHeader ? tlv(FTagId, FContent) : FContent.clone();
	}
}
