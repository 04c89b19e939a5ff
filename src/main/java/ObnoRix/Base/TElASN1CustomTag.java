package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.TObject;

/**
 * An element of an ASN.1 tree (DER, or BER with indefinite lengths when read): its tag, and
 * either content bytes (a simple tag) or child elements (a constrained tag).
 */
public abstract class TElASN1CustomTag extends TObject
{
	protected byte FTagId;

	public byte getTagId()
	{
		return FTagId;
	}

	public void setTagId(byte Value)
	{
		FTagId = Value;
	}

	public abstract boolean getIsConstrained();

	/** Tells whether the element has the tag and is constrained or simple as asked. */
	public boolean checkType(byte TagId, boolean Constrained)
	{
		return FTagId == TagId && getIsConstrained() == Constrained;
	}

	/** The element's encoding. */
	protected abstract byte[] encode();

	/**
	 * Writes the encoding into Buffer[0]. Where Size[0] is too small it answers false and sets
	 * Size[0] to the size needed; else it sets Size[0] to the size written.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] data = encode();
		if (Size[0] < data.length || Buffer[0] == null || Buffer[0].length < data.length)
		{
			Size[0] = data.length;
			return false;
		}
		System.arraycopy(data, 0, Buffer[0], 0, data.length);
		Size[0] = data.length;
		return true;
	}

	/** A tag, length and content in DER. */
	static byte[] tlv(byte Tag, byte[] Content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Tag);
		int n = Content.length;
		if (n < 128)
			out.write(n);
		else
		{
			int bytes = n < 256 ? 1 : n < 65536 ? 2 : n < 16777216 ? 3 : 4;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--)
				out.write(n >>> (8 * i));
		}
		out.writeBytes(Content);
		return out.toByteArray();
	}

	/**
	 * Reads the element at Pos[0] (not past Limit) and moves Pos[0] past it; answers null where
	 * the data is no element.
	 */
	static TElASN1CustomTag read(byte[] Buffer, int[] Pos, int Limit)
	{
		int p = Pos[0];
		if (p + 2 > Limit)
			return null;
		byte tag = Buffer[p++];
		int n = Buffer[p++] & 0xFF;
		boolean indefinite = n == 0x80;
		if (n > 0x80)
		{
			int bytes = n & 0x7F;
			if (bytes > 4 || p + bytes > Limit)
				return null;
			n = 0;
			for (int i = 0; i < bytes; i++)
				n = (n << 8) | (Buffer[p++] & 0xFF);
			if (n < 0)
				return null;
		}
		if ((tag & 0x20) != 0)
		{
			TElASN1ConstrainedTag result = new TElASN1ConstrainedTag();
			result.FTagId = tag;
			int end = indefinite ? Limit : p + n;
			if (!indefinite && n > Limit - p)
				return null;
			int[] q = { p };
			while (q[0] < end)
			{
				if (indefinite && q[0] + 1 < Limit && Buffer[q[0]] == 0 && Buffer[q[0] + 1] == 0)
				{
					q[0] += 2;
					break;
				}
				TElASN1CustomTag child = read(Buffer, q, end);
				if (child == null)
					return null;
				result.FFields.add(child);
			}
			Pos[0] = indefinite ? q[0] : end;
			return result;
		}
		if (indefinite || n > Limit - p)
			return null;
		TElASN1SimpleTag result = new TElASN1SimpleTag();
		result.FTagId = tag;
		result.FContent = java.util.Arrays.copyOfRange(Buffer, p, p + n);
		Pos[0] = p + n;
		return result;
	}
}
