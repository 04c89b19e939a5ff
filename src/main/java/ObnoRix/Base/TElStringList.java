package ObnoRix.Base;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

/**
 * A list of strings, each with an object beside it; Text joins them, a line each.
 */
public class TElStringList extends TObject
{
	protected java.util.ArrayList<String> FStrings = new java.util.ArrayList<String>();
	protected java.util.ArrayList<Object> FObjects = new java.util.ArrayList<Object>();

	public int add(String S)
	{
		return addObject(S, null);
	}

	public int addObject(String S, Object Obj)
	{
		FStrings.add(S);
		FObjects.add(Obj);
		return FStrings.size() - 1;
	}

	public void assign(TElStringList Source)
	{
		FStrings = new java.util.ArrayList<String>(Source.FStrings);
		FObjects = new java.util.ArrayList<Object>(Source.FObjects);
	}

	public void clear()
	{
		FStrings.clear();
		FObjects.clear();
	}

	public int getCount()
	{
		return FStrings.size();
	}

	public String getString(int Index)
	{
		return FStrings.get(Index);
	}

	public void setString(int Index, String S)
	{
		FStrings.set(Index, S);
	}

	public Object getObject(int Index)
	{
		return FObjects.get(Index);
	}

	public int indexOf(String S)
	{
		return FStrings.indexOf(S);
	}

	public void removeAt(int Index)
	{
		FStrings.remove(Index);
		FObjects.remove(Index);
	}

	/** The strings, each followed by CR LF. */
	public String getText()
	{
		StringBuilder result = new StringBuilder();
		for (String s : FStrings)
			result.append(s).append("\r\n");
		return result.toString();
	}

	/** Splits the text into lines at CR LF, CR or LF. */
	public void setText(String Value)
	{
		clear();
		if (Value == null || Value.isEmpty())
			return;
		for (String s : Value.split("\r\n|\r|\n", -1))
			add(s);
		if (Value.endsWith("\n") || Value.endsWith("\r"))
			removeAt(getCount() - 1);
	}

	/** Sorts ordinally. */
	public void sort()
	{
		sort(Comparator.naturalOrder());
	}

	/** Sorts by the comparer, keeping each object beside its string. */
	public void sort(Comparator<String> Compare)
	{
		Integer[] order = new Integer[FStrings.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Compare.compare(FStrings.get(a), FStrings.get(b)));
		java.util.ArrayList<String> strings = new java.util.ArrayList<String>();
		java.util.ArrayList<Object> objects = new java.util.ArrayList<Object>();
		for (Integer i : order)
		{
			strings.add(FStrings.get(i));
			objects.add(FObjects.get(i));
		}
		FStrings = strings;
		FObjects = objects;
	}
}
