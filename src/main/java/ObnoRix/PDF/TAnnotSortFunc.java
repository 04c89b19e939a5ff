package ObnoRix.PDF;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders annotation dictionaries by their data, so that the same annotations always come in
 * the same order.
 */
public class TAnnotSortFunc implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		return Arrays.compareUnsigned(((TElPDFObject)A).getData(), ((TElPDFObject)B).getData());
	}
}
