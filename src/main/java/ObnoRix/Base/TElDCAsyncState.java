package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The state of an operation that is carried out elsewhere (remote signing): the messages sent
 * and received. It is saved as a SEQUENCE of the messages, so that it can travel as bytes.
 */
public class TElDCAsyncState extends TObject
{
	protected java.util.ArrayList<TElDCBaseMessage> FMessages = new java.util.ArrayList<TElDCBaseMessage>();

	public void addMessage(TElDCBaseMessage Message)
	{
		FMessages.add(Message);
	}

	/** The first message of the class, or null. */
	public TElDCBaseMessage findMessageByType(Class<? extends TElDCBaseMessage> MessageClass)
	{
		for (TElDCBaseMessage m : FMessages)
			if (MessageClass.isInstance(m))
				return m;
		return null;
	}

	public byte[] saveToBuffer()
	{
		TElASN1ConstrainedTag seq = TElASN1ConstrainedTag.createInstance();
		seq.setTagId((byte)0x30);
		for (TElDCBaseMessage m : FMessages)
			seq.FFields.add(m.toTag());
		return seq.encode();
	}

	/** Loads the messages saved by saveToBuffer; data that is no state is refused. */
	public void loadFromBuffer(byte[] Buffer)
	{
		TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
		FMessages.clear();
		try
		{
			if (root.loadFromBufferSingle(Buffer) <= 0)
				throw new EObnoRixError(0, "Invalid asynchronous state");
			TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)root.getField(0);
			for (int i = 0; i < seq.getCount(); i++)
				FMessages.add(TElDCBaseMessage.fromTag((TElASN1ConstrainedTag)seq.getField(i)));
		}
		catch (ClassCastException | IndexOutOfBoundsException e)
		{
			throw new EObnoRixError(0, "Invalid asynchronous state", e);
		}
	}
}
