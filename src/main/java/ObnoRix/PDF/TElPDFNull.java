/*
 * A PDF null whose data is set to the literal null when built; createCopy makes a fresh null and
 * copies data, white space and positions into it.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * The PDF null object.
 */
public class TElPDFNull extends TElPDFObject
{
	public TElPDFNull(TElPDFFile Owner)
	{
		super(Owner);
		FData = SBUtils.bytesOfString("null");
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = new TElPDFNull(FFile);
		copyBaseProps(result);
		return result;
	}
}
