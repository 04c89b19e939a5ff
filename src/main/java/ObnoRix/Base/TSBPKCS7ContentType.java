package ObnoRix.Base;

/**
 * The content type of a CMS message: data, signed data or enveloped data.
 */
public enum TSBPKCS7ContentType
{
	ctData,
	ctSignedData,
	ctEnvelopedData;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
