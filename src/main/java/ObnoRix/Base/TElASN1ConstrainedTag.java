package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * An ASN.1 element made of other elements. Loading from a buffer puts the elements found there
 * in its fields.
 */
public class TElASN1ConstrainedTag extends TElASN1CustomTag
{
	protected java.util.ArrayList<TElASN1CustomTag> FFields = new java.util.ArrayList<TElASN1CustomTag>();

	public static TElASN1ConstrainedTag createInstance()
	{
		return new TElASN1ConstrainedTag();
	}

	@Override
	public boolean getIsConstrained()
	{
		return true;
	}

	/** Adds an empty constrained or simple element; answers its index. */
	public int addField(boolean Constrained)
	{
		FFields.add(Constrained ? new TElASN1ConstrainedTag() : new TElASN1SimpleTag());
		return FFields.size() - 1;
	}

	public int getCount()
	{
		return FFields.size();
	}

	public TElASN1CustomTag getField(int Index)
	{
		return FFields.get(Index);
	}

	/** Loads all the elements in Count bytes at StartIndex; answers whether they all parsed. */
	public boolean loadFromBuffer(byte[] Buffer, int StartIndex, int Count)
	{
		FFields.clear();
		int[] pos = { StartIndex };
		while (pos[0] < StartIndex + Count)
		{
			TElASN1CustomTag tag = read(Buffer, pos, StartIndex + Count);
			if (tag == null)
				return false;
			FFields.add(tag);
		}
		return FFields.size() > 0;
	}

	/** Loads the first element of the buffer; answers its size, or -1 where there is none. */
	public int loadFromBufferSingle(byte[] Buffer)
	{
		FFields.clear();
		int[] pos = { 0 };
		TElASN1CustomTag tag = read(Buffer, pos, Buffer.length);
		if (tag == null)
			return -1;
		FFields.add(tag);
		return pos[0];
	}

	@Override
	protected byte[] encode()
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (TElASN1CustomTag t : FFields)
			content.writeBytes(t.encode());
		return tlv(FTagId, content.toByteArray());
	}
}
