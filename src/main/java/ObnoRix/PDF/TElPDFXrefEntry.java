package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * One cross-reference entry: the object and generation numbers, and the offset of the object
 * (0 for a free one), or, for an object in an object stream, that stream's number and the
 * object's index in it.
 */
public class TElPDFXrefEntry extends TObject
{
	public int ObjN;
	public int GenN;
	public long Ofs;
	public TPDFXrefEntryType FEntryType = TPDFXrefEntryType.etGeneric;
	public int FStreamObj;
	public int FStreamIndex;
	protected TElPDFFile FFile;

	public TElPDFXrefEntry(TElPDFFile Owner)
	{
		FFile = Owner;
	}

	public TPDFXrefEntryType getEntryType()
	{
		return FEntryType;
	}
}
