package ObnoRix.PDF;

/**
 * A parser marker: the end of a dictionary, ">>".
 */
public class TPDFEndD extends TElPDFObject
{
	public TPDFEndD(TElPDFFile Owner)
	{
		super(Owner);
	}
}
