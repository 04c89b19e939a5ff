package ObnoRix.PDF;

/**
 * A cross-reference section as read: the table or stream and its trailer dictionary.
 */
public class TElPDFXRef extends TElPDFObject
{
	protected TElPDFDictionary fTrailer;
	protected TElPDFStream FStream;
	protected boolean FStreamUsed;

	public TElPDFXRef(TElPDFFile Owner)
	{
		super(Owner);
	}

	public void setTrailer(TElPDFDictionary Value)
	{
		fTrailer = Value;
	}
}
