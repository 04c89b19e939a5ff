package ObnoRix.PDF;

import java.util.HashMap;

import ObnoRix.Base.ArrayList;
import org.freepascal.rtl.TObject;

/**
 * The cross-reference entries of a file, at most one for each object number: the sections are
 * read newest first, so an entry already there wins unless the caller asks to overwrite it.
 */
public class TElPDFXRefs extends TObject
{
	protected ArrayList FEntries = new ArrayList();
	protected HashMap<Integer, Integer> FIndex = new HashMap<Integer, Integer>();
	protected TElPDFFile FFile;

	public TElPDFXRefs(TElPDFFile Owner)
	{
		FFile = Owner;
	}

	/** Adds an entry for an object at offset Ofs (0 for a free one). */
	public void addXRef(int ObjN, int GenN, long Ofs, boolean AllowDuplicates, boolean Overwrite)
	{
		TElPDFXrefEntry e = new TElPDFXrefEntry(FFile);
		e.ObjN = ObjN;
		e.GenN = GenN;
		e.Ofs = Ofs;
		addEntry(e, AllowDuplicates, Overwrite);
	}

	/** Adds an entry for an object stored at Index in the object stream StreamObj. */
	public void addXRef(int ObjN, int GenN, int StreamObj, int Index, boolean AllowDuplicates, boolean Overwrite)
	{
		TElPDFXrefEntry e = new TElPDFXrefEntry(FFile);
		e.ObjN = ObjN;
		e.GenN = GenN;
		e.FEntryType = TPDFXrefEntryType.etCompressed;
		e.FStreamObj = StreamObj;
		e.FStreamIndex = Index;
		addEntry(e, AllowDuplicates, Overwrite);
	}

	private void addEntry(TElPDFXrefEntry e, boolean AllowDuplicates, boolean Overwrite)
	{
		Integer k = FIndex.get(e.ObjN);
		if (k == null || AllowDuplicates)
		{
			FEntries.add(e);
			if (k == null)
				FIndex.put(e.ObjN, FEntries.getCount() - 1);
		}
		else if (Overwrite)
			FEntries.setItem(k, e);
	}

	public void removeXRef(int Index)
	{
		FEntries.removeAt(Index);
		FIndex.clear();
		for (int i = FEntries.getCount() - 1; i >= 0; i--)
			FIndex.put(getXRefs(i).ObjN, i);
	}

	public void clear()
	{
		FEntries.clear();
		FIndex.clear();
	}

	/** The index of the entry for the object, or -1. */
	public int find(int ObjN, int GenN)
	{
		Integer k = FIndex.get(ObjN);
		return k != null && getXRefs(k).GenN == GenN ? k : -1;
	}

	public int getCount()
	{
		return FEntries.getCount();
	}

	public TElPDFXrefEntry getXRefs(int Index)
	{
		return (TElPDFXrefEntry)FEntries.getItem(Index);
	}
}
