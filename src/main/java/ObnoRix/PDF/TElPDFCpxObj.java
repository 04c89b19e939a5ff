package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * An object made of other objects (arrays, dictionaries, streams, indirect objects): sp_before
 * holds the white space after its opening keyword or bracket, the file's line break for a new one.
 */
public class TElPDFCpxObj extends TElPDFObject
{
	protected byte[] sp_before = new byte[0];

	public TElPDFCpxObj(TElPDFFile Owner)
	{
		super(Owner);
		if (Owner != null)
			sp_before = SBUtils.bytesOfString(Owner.getNewLine());
	}

	public TElPDFCpxObj()
	{
	}

	public void setBefore(byte[] Value)
	{
		sp_before = SBUtils.cloneArray(Value);
	}

	@Override
	protected void copyBaseProps(TElPDFObject Obj)
	{
		super.copyBaseProps(Obj);
		if (Obj instanceof TElPDFCpxObj)
			((TElPDFCpxObj)Obj).sp_before = SBUtils.cloneArray(sp_before);
	}
}
