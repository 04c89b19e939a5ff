package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;

/**
 * A comment: its data is "%", the text and the line break that ends it.
 */
public class TElPDFComment extends TElPDFObject
{
	public TElPDFComment(TElPDFFile Owner)
	{
		super(Owner);
	}

	/** The comment after its "%". */
	public byte[] getComment()
	{
		return SBStrUtils.copy(FData, 1, FData.length - 1);
	}
}
