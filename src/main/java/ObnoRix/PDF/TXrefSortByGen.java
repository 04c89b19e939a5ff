/*
 * Orders cross-reference entries by generation number, breaking ties by object number.
 */
package ObnoRix.PDF;

import java.util.Comparator;

/**
 * Orders cross-reference entries by generation, then object number.
 */
public class TXrefSortByGen implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		TElPDFXrefEntry a = (TElPDFXrefEntry)A;
		TElPDFXrefEntry b = (TElPDFXrefEntry)B;
		// Integer.compare cannot overflow as subtraction could.
		int result = Integer.compare(a.GenN, b.GenN);
		return result != 0 ? result : Integer.compare(a.ObjN, b.ObjN);
	}
}
