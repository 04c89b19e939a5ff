package ObnoRix.PDF;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;

/**
 * A PDF array. Its data is rendered from its items: "[", the white space after it, then each
 * item with the white space after it, then "]". A space goes between two items that would run
 * together otherwise. A change to the items renders the data again when it is next read; while
 * fRender is off the data is left as it is.
 */
public class TElPDFArray extends TElPDFCpxObj
{
	protected TElStringList flist = new TElStringList();
	protected boolean fRender = true;
	protected boolean FChanged;

	public TElPDFArray(TElPDFFile Owner)
	{
		super(Owner);
	}

	public TElPDFArray()
	{
	}

	public void add(TElPDFObject v)
	{
		flist.addObject("", v);
		v.FParent = this;
		FChanged = true;
	}

	public void insert(TElPDFObject v, int Position)
	{
		insertAt(Position, "", v);
	}

	public void remove(TElPDFObject v)
	{
		for (int i = 0; i < flist.getCount(); i++)
			if (flist.getObject(i) == v)
			{
				flist.removeAt(i);
				FChanged = true;
				return;
			}
	}

	public void clear()
	{
		flist.clear();
		FChanged = true;
	}

	public int getCount()
	{
		return flist.getCount();
	}

	public TElPDFObject getItems(long Index)
	{
		return (TElPDFObject)flist.getObject((int)Index);
	}

	public void setItems(long Index, TElPDFObject v)
	{
		String name = flist.getString((int)Index);
		flist.removeAt((int)Index);
		insertAt((int)Index, name, v);
	}

	/** Puts v under Name at Index, the items from there on moving one up. */
	protected final void insertAt(int Index, String Name, TElPDFObject v)
	{
		TElStringList l = new TElStringList();
		for (int k = 0; k <= flist.getCount(); k++)
		{
			if (k == Index)
				l.addObject(Name, v);
			if (k < flist.getCount())
				l.addObject(flist.getString(k), flist.getObject(k));
		}
		flist = l;
		v.FParent = this;
		FChanged = true;
	}

	/** Turns rendering on or off; turning it on renders the data at once. */
	public void setRender(boolean Value)
	{
		fRender = Value;
		if (fRender)
			refresh();
	}

	@Override
	protected void refresh()
	{
		if (!fRender)
			return;
		TElMemoryStream ms = new TElMemoryStream();
		SBPDFCore.writeArr(ms, openBracket());
		SBPDFCore.writeArr(ms, sp_before);
		for (int i = 0; i < getCount(); i++)
		{
			TElPDFObject item = getItems(i);
			byte[] head = itemHead(i);
			item.refresh();
			separate(ms, head.length > 0 ? head : item.getData());
			SBPDFCore.writeArr(ms, head);
			item.write(ms, false);
		}
		separate(ms, closeBracket());
		SBPDFCore.writeArr(ms, closeBracket());
		FData = new byte[(int)ms.getLength()];
		ms.setPosition(0);
		ms.read(FData, 0, FData.length);
		FChanged = false;
	}

	@Override
	public byte[] getData()
	{
		if (FChanged)
			refresh();
		return FData;
	}

	/** Writes a space where the last byte written and the next would run together. */
	private static void separate(TElMemoryStream ms, byte[] next)
	{
		byte[] last = new byte[1];
		if (ms.getLength() == 0 || next == null || next.length == 0)
			return;
		ms.setPosition(ms.getLength() - 1);
		ms.read(last, 0, 1);
		if (SBPDFCore.cndNsps(last[0]) && SBPDFCore.cndNsps(next[0]))
			SBPDFCore.writeArr(ms, new byte[] { 32 });
	}

	/** What stands before item i: nothing in an array, the key in a dictionary. */
	protected byte[] itemHead(int Index)
	{
		return new byte[0];
	}

	protected byte[] openBracket()
	{
		return new byte[] { '[' };
	}

	protected byte[] closeBracket()
	{
		return new byte[] { ']' };
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFArray result = new TElPDFArray(FFile);
		copyItems(result);
		return result;
	}

	protected final void copyItems(TElPDFArray Dest)
	{
		copyBaseProps(Dest);
		Dest.fRender = false;
		for (int i = 0; i < getCount(); i++)
		{
			Dest.flist.addObject(flist.getString(i), getItems(i).createCopy());
			Dest.getItems(i).FParent = Dest;
		}
		Dest.fRender = fRender;
	}

	@Override
	public void Destroy()
	{
		flist.clear();
		super.Destroy();
	}
}
