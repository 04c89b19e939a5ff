package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * A PDF name: its data is "/" and the name, with the characters that names may not hold
 * written as #xx.
 */
public class TElPDFName extends TElPDFObject
{
	public TElPDFName(TElPDFFile Owner)
	{
		super(Owner);
	}

	/** The name without its "/", #xx sequences decoded. */
	public String getName()
	{
		StringBuilder result = new StringBuilder();
		String s = SBUtils.stringOfBytes(FData);
		for (int i = s.startsWith("/") ? 1 : 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '#' && i + 2 < s.length() && SBPDFCore.ishex((byte)s.charAt(i + 1)) && SBPDFCore.ishex((byte)s.charAt(i + 2)))
			{
				result.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
				result.append(c);
		}
		return result.toString();
	}

	public void setName(String Value)
	{
		setData(SBUtils.bytesOfString("/" + SBPDFCore.formatName(Value)));
		if (FParent != null)
			FParent.refresh();
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = new TElPDFName(FFile);
		copyBaseProps(result);
		return result;
	}
}
