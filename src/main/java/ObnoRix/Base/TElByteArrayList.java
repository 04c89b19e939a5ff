/*
 * Keeps byte arrays in the order added; add answers the new item's index, which getItem takes
 * back.
 */
package ObnoRix.Base;

/**
 * A list of byte arrays.
 */
public class TElByteArrayList
{
	protected java.util.ArrayList<byte[]> FItems = new java.util.ArrayList<byte[]>();

	public int add(byte[] Item)
	{
		FItems.add(SBUtils.cloneArray(Item));
		return FItems.size() - 1;
	}

	public int getCount()
	{
		return FItems.size();
	}

	public byte[] getItem(int Index)
	{
		return FItems.get(Index);
	}
}
