package ObnoRix.PDF;

/**
 * A parser marker: the end of an indirect object, "endobj".
 */
public class TPDFEndObj extends TElPDFObject
{
	public TPDFEndObj(TElPDFFile Owner)
	{
		super(Owner);
	}
}
