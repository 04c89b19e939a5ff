package ObnoRix.PDF;

/**
 * How a file is saved: its changes appended to it, or the whole file written anew.
 */
public enum TPDFAssembleType
{
	atAppendChanges,
	atReassemble;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
