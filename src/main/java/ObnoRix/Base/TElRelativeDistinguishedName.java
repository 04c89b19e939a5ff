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

	public void assign(TElRelativeDistinguishedName Source)
	{
		FOIDs = new java.util.ArrayList<byte[]>(Source.FOIDs);
		FValues = new java.util.ArrayList<byte[]>(Source.FValues);
		FTags = new java.util.ArrayList<Byte>(Source.FTags);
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
			byte[] pair = SBUtils.sbConcatArrays(TElASN1CustomTag.tlv((byte)6, FOIDs.get(i)), TElASN1CustomTag.tlv(FTags.get(i), FValues.get(i)));
			sets.writeBytes(TElASN1CustomTag.tlv((byte)0x31, TElASN1CustomTag.tlv((byte)0x30, pair)));
		}
		return TElASN1CustomTag.tlv((byte)0x30, sets.toByteArray());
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
		TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
		if (!root.loadFromBuffer(Buffer, StartIndex, Count) || !root.getField(0).getIsConstrained())
			throw new EObnoRixError(0, "Invalid ASN.1 data");
		TElASN1ConstrainedTag name = (TElASN1ConstrainedTag)(Single ? root : root.getField(0));
		for (int i = 0; i < name.getCount(); i++)
			for (TElASN1CustomTag pair : ((TElASN1ConstrainedTag)name.getField(i)).FFields)
			{
				TElASN1SimpleTag oid = (TElASN1SimpleTag)((TElASN1ConstrainedTag)pair).getField(0);
				TElASN1SimpleTag value = (TElASN1SimpleTag)((TElASN1ConstrainedTag)pair).getField(1);
				add(oid.getContent(), value.getContent(), value.getTagId());
			}
	}
}
