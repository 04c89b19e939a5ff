package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A list of objects with the Pascal list calls.
 */
public class ArrayList extends java.util.ArrayList<Object>
{
	public ArrayList()
	{
	}

	public ArrayList(int Capacity)
	{
		super(Capacity);
	}

	/** Adds an object; answers its index. */
	public int add(TObject Item)
	{
		super.add(Item);
		return size() - 1;
	}

	public int getCount()
	{
		return size();
	}

	public Object getItem(int Index)
	{
		return get(Index);
	}

	public void setItem(int Index, Object Value)
	{
		set(Index, Value);
	}

	public void insert(int Index, Object Value)
	{
		add(Index, Value);
	}

	public void removeAt(int Index)
	{
		remove(Index);
	}
}
