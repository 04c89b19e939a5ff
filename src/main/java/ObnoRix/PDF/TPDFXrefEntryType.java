package ObnoRix.PDF;

/**
 * The kind of a cross-reference entry: an object at an offset in the file, or one stored
 * in an object stream.
 */
public enum TPDFXrefEntryType
{
	etGeneric,
	etCompressed;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
