package ObnoRix.Base;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.freepascal.rtl.TObject;

/**
 * A message of an operation carried out elsewhere (remote signing), named by its operation.
 * Saved as a SEQUENCE of its kind (an INTEGER), its name (a UTF8String) and its own fields.
 */
public abstract class TElDCBaseMessage extends TObject
{
	protected String FName = "";

	public String getName()
	{
		return FName;
	}

	/** The kind written first: 1 for a request, 2 for a response. */
	protected abstract int kind();

	/** Adds the message's own fields to the sequence. */
	protected abstract void save(TElASN1ConstrainedTag Seq);

	/** Reads the message's own fields, which start at field 2 of the sequence. */
	protected abstract void load(TElASN1ConstrainedTag Seq);

	final TElASN1ConstrainedTag toTag()
	{
		TElASN1ConstrainedTag result = TElASN1ConstrainedTag.createInstance();
		result.setTagId((byte)0x30);
		addInt(result, kind());
		add(result, (byte)0x0C, FName.getBytes(StandardCharsets.UTF_8));
		save(result);
		return result;
	}

	static TElDCBaseMessage fromTag(TElASN1ConstrainedTag Seq)
	{
		TElDCBaseMessage result = getInt(Seq, 0) == 1 ? new TElDCOperationRequestMessage() : new TElDCOperationResponseMessage();
		result.FName = new String(get(Seq, 1), StandardCharsets.UTF_8);
		result.load(Seq);
		return result;
	}

	static void add(TElASN1ConstrainedTag Seq, byte Tag, byte[] Content)
	{
		TElASN1SimpleTag t = (TElASN1SimpleTag)Seq.getField(Seq.addField(false));
		t.setTagId(Tag);
		t.setContent(Content);
	}

	static void addInt(TElASN1ConstrainedTag Seq, int Value)
	{
		add(Seq, (byte)2, BigInteger.valueOf(Value).toByteArray());
	}

	static byte[] get(TElASN1ConstrainedTag Seq, int Index)
	{
		return ((TElASN1SimpleTag)Seq.getField(Index)).getContent();
	}

	static int getInt(TElASN1ConstrainedTag Seq, int Index)
	{
		return new BigInteger(get(Seq, Index)).intValue();
	}
}
