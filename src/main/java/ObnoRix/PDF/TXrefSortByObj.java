/*
 * Orders cross-reference entries by object number, breaking ties by generation number.
 */
package ObnoRix.PDF;

import java.util.Comparator;

/**
 * Orders cross-reference entries by object number, then generation.
 */
public class TXrefSortByObj implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		TElPDFXrefEntry a = (TElPDFXrefEntry)A;
		TElPDFXrefEntry b = (TElPDFXrefEntry)B;
		// Integer.compare cannot overflow as subtraction could.
		int result = Integer.compare(a.ObjN, b.ObjN);
		return result != 0 ? result : Integer.compare(a.GenN, b.GenN);
	}
}
