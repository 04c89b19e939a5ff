package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

/**
 * Reading the values of names.
 */
public final class SBRDN
{
	/** The value of attribute Index as text: BMPString as UTF-16, others as UTF-8. */
	public static String getRDNStringValue(TElRelativeDistinguishedName Name, int Index)
	{
		byte[] value = Name.getValue(Index);
		return Name.FTags.get(Index) == 0x1E ? new String(value, StandardCharsets.UTF_16BE) : new String(value, StandardCharsets.UTF_8);
	}

	/** The value of the first attribute with the OID, or an empty string. */
	static String getValue(TElRelativeDistinguishedName Name, TByteArrayConst OID)
	{
		for (int i = 0; i < Name.getCount(); i++)
			if (SBUtils.compareContent(Name.getOID(i), TByteArrayConst.assign(OID)))
				return getRDNStringValue(Name, i);
		return "";
	}
}
