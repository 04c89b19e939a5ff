package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * A PDF dictionary: an array of values, each under a name. Its data is rendered as "<<", the
 * white space after it, then for each entry the key, the white space before the value (a space
 * if it has none), the value and the white space after it, then ">>".
 */
public class TElPDFDictionary extends TElPDFArray
{
	public TElPDFDictionary(TElPDFFile Owner)
	{
		super(Owner);
	}

	public TElPDFDictionary()
	{
	}

	public void add(String Name, TElPDFObject v)
	{
		flist.addObject(Name, v);
		v.FParent = this;
		FChanged = true;
	}

	public void add(byte[] Name, TElPDFObject v)
	{
		add(SBUtils.stringOfBytes(Name), v);
	}

	public String getNames(int Index)
	{
		return flist.getString(Index);
	}

	/** The value of the first entry under Name, or null. */
	public TElPDFObject getItemByName(String Name)
	{
		int i = flist.indexOf(Name);
		return i < 0 ? null : getItems(i);
	}

	public void removeItemByName(String Name)
	{
		int i = flist.indexOf(Name);
		if (i >= 0)
		{
			flist.removeAt(i);
			FChanged = true;
		}
	}

	/** Puts v under Name, in place of the value there or as a new entry. */
	public void setItemByName(String Name, TElPDFObject v)
	{
		int i = flist.indexOf(Name);
		if (i < 0)
			add(Name, v);
		else
			setItems(i, v);
	}

	/** Adds v under Name; an entry already there is replaced when Overwrite is set, else kept. */
	protected final void addValue(String Name, TElPDFObject v, boolean Overwrite)
	{
		if (getItemByName(Name) == null)
			add(Name, v);
		else if (Overwrite)
			setItemByName(Name, v);
	}

	public void addBoolean(String Name, boolean Value, boolean Overwrite)
	{
		TElPDFBoolean Obj = new TElPDFBoolean(FFile);
		Obj.setBool(Value);
		addValue(Name, Obj, Overwrite);
	}

	public void addInt(String Name, long Value, boolean Overwrite)
	{
		TElPDFReal Obj = new TElPDFReal(FFile);
		Obj.setIntValue(Value);
		addValue(Name, Obj, Overwrite);
	}

	public void addReal(String Name, double Value, boolean Overwrite)
	{
		TElPDFReal Obj = new TElPDFReal(FFile);
		Obj.setRealValue(Value);
		addValue(Name, Obj, Overwrite);
	}

	public void addName(String Name, String Value, boolean Overwrite)
	{
		TElPDFName Obj = new TElPDFName(FFile);
		Obj.setName(Value);
		addValue(Name, Obj, Overwrite);
	}

	public void addString(String Name, String Value, TPDFStringEncoding Encoding, boolean Overwrite)
	{
		TElPDFString Obj = new TElPDFString(FFile);
		Obj.setEncoding(Encoding);
		Obj.setStr(Value);
		addValue(Name, Obj, Overwrite);
	}

	public void addRect(String Name, int X1, int Y1, int X2, int Y2, boolean Overwrite)
	{
		TElPDFArray Rect = new TElPDFArray(FFile);
		SBPDFCore.addIntObjectToArray(Rect, X1);
		SBPDFCore.addIntObjectToArray(Rect, Y1);
		SBPDFCore.addIntObjectToArray(Rect, X2);
		SBPDFCore.addIntObjectToArray(Rect, Y2);
		addValue(Name, Rect, Overwrite);
	}

	@Override
	protected byte[] itemHead(int Index)
	{
		byte[] between = getItems(Index).sp_between;
		return SBUtils.sbConcatArrays(SBUtils.bytesOfString("/" + SBPDFCore.formatName(getNames(Index))),
			between.length > 0 ? between : new byte[] { 32 });
	}

	@Override
	protected byte[] openBracket()
	{
		return SBUtils.bytesOfString("<<");
	}

	@Override
	protected byte[] closeBracket()
	{
		return SBUtils.bytesOfString(">>");
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFDictionary result = new TElPDFDictionary(FFile);
		copyItems(result);
		return result;
	}
}
