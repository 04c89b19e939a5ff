package ObnoRix.PDF;

/**
 * A parser marker: the end of an array, "]".
 */
public class TPDFEndA extends TElPDFObject
{
	public TPDFEndA(TElPDFFile Owner)
	{
		super(Owner);
	}
}
