package ObnoRix.PDF;

/**
 * How a string is written: as a literal string, or in hexadecimal.
 */
public enum TPDFStringEncoding
{
	seBinary,
	seHexadecimal;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
