package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * An entry of a name tree: the name (a string) and the object under it.
 */
public class TElPDFNameValuePair extends TObject
{
	public TElPDFString FName;
	public TElPDFObject FValue;

	public TElPDFNameValuePair(TElPDFString Name, TElPDFObject Value)
	{
		FName = Name;
		FValue = Value;
	}
}
