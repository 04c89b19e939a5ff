/*
 * Keeps a PDF boolean as its literal text, "false" until set; getBool compares those bytes with
 * "true", and setBool rewrites them.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * A PDF boolean: true or false.
 */
public class TElPDFBoolean extends TElPDFObject
{
	public TElPDFBoolean(TElPDFFile Owner)
	{
		super(Owner);
		FData = SBUtils.bytesOfString("false");
	}

	public boolean getBool()
	{
		return SBPDFCore.arrCmp(FData, SBUtils.bytesOfString("true"));
	}

	public void setBool(boolean Value)
	{
		FData = SBUtils.bytesOfString(Value ? "true" : "false");
		// A container holding this value rebuilds its own data, so the change shows when the
		// container is written.
		if (FParent != null)
			FParent.refresh();
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = new TElPDFBoolean(FFile);
		copyBaseProps(result);
		return result;
	}
}
