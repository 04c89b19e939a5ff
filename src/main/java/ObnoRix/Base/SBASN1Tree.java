package ObnoRix.Base;

/**
 * Helpers of the ASN.1 tree.
 */
public final class SBASN1Tree
{
	/** An attribute value: the content under the tag, in DER. */
	public static byte[] formatAttributeValue(int TagId, byte[] Content)
	{
		return TElASN1CustomTag.tlv((byte)TagId, Content);
	}
}
