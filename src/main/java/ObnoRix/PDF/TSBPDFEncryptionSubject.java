package ObnoRix.PDF;

/**
 * What is encrypted: a stream or a string.
 */
public enum TSBPDFEncryptionSubject
{
	esStream,
	esString;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
