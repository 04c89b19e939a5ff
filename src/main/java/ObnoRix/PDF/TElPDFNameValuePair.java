package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * A name and the object under it.
 */
public class TElPDFNameValuePair extends TObject
{
	public String FName;
	public TElPDFObject FValue;

	public TElPDFNameValuePair(String Name, TElPDFObject Value)
	{
		FName = Name;
		FValue = Value;
	}
}
