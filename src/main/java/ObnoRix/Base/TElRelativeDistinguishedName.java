package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.TObject;

/**
 * A list of attributes, each an OID (its DER content bytes), a value and the ASN.1 tag the
 * value is written with (0 for an octet string). Saved as the DER of a name: a SEQUENCE of
 * SETs, each holding one SEQUENCE of the OID and the value.
 */
public class TElRelativeDistinguishedName extends TObject
{
	protected java.util.ArrayList<byte[]> FOIDs = new java.util.ArrayList<byte[]>();
	protected java.util.ArrayList<byte[]> FValues = new java.util.ArrayList<byte[]>();
	protected java.util.ArrayList<Byte> FTags = new java.util.ArrayList<Byte>();

	public int add(byte[] OID, byte[] Value, byte Tag)
	{
		FOIDs.add(SBUtils.cloneArray(OID));
		FValues.add(SBUtils.cloneArray(Value));
		FTags.add(Tag == 0 ? (byte)4 : Tag);
		return FOIDs.size() - 1;
	}

	public int getCount()
	{
		return FOIDs.size();
	}

	public byte[] getOID(int Index)
	{
		return FOIDs.get(Index);
	}

	public byte[] getValue(int Index)
	{
		return FValues.get(Index);
	}

	public byte[] saveToBuffer()
	{
		ByteArrayOutputStream sets = new ByteArrayOutputStream();
		for (int i = 0; i < getCount(); i++)
		{
			byte[] pair = SBUtils.sbConcatArrays(tlv((byte)6, FOIDs.get(i)), tlv(FTags.get(i), FValues.get(i)));
			sets.writeBytes(tlv((byte)0x31, tlv((byte)0x30, pair)));
		}
		return tlv((byte)0x30, sets.toByteArray());
	}

	/**
	 * Loads the attributes from Count bytes at StartIndex, saved as above; with Single set, the
	 * data is one SET rather than a SEQUENCE of them.
	 */
	public void loadFromBuffer(byte[] Buffer, int StartIndex, int Count, boolean Single)
	{
		FOIDs.clear();
		FValues.clear();
		FTags.clear();
		int[] pos = { StartIndex };
		int end = Single ? StartIndex + Count : enter(Buffer, pos, StartIndex + Count);
		while (pos[0] < end)
		{
			int setEnd = enter(Buffer, pos, end);
			while (pos[0] < setEnd)
			{
				int seqEnd = enter(Buffer, pos, setEnd);
				byte[] oid = content(Buffer, pos, seqEnd);
				byte tag = Buffer[pos[0]];
				add(oid, content(Buffer, pos, seqEnd), tag);
				pos[0] = seqEnd;
			}
		}
	}

	private static byte[] tlv(byte Tag, byte[] Content)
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

	/** Steps into the element at Pos[0]: Pos[0] goes to its content, and its end is answered. */
	private static int enter(byte[] Buffer, int[] Pos, int Limit)
	{
		if (Pos[0] + 2 > Limit)
			throw new EObnoRixError(0, "Invalid ASN.1 data");
		int p = Pos[0] + 1;
		int n = Buffer[p++] & 0xFF;
		if (n >= 128)
		{
			int bytes = n & 0x7F;
			n = 0;
			for (int i = 0; i < bytes; i++)
				n = (n << 8) | (Buffer[p++] & 0xFF);
		}
		if (p + n > Limit || n < 0)
			throw new EObnoRixError(0, "Invalid ASN.1 data");
		Pos[0] = p;
		return p + n;
	}

	private static byte[] content(byte[] Buffer, int[] Pos, int Limit)
	{
		int end = enter(Buffer, Pos, Limit);
		byte[] result = java.util.Arrays.copyOfRange(Buffer, Pos[0], end);
		Pos[0] = end;
		return result;
	}
}
