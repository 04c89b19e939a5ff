package ObnoRix.PDF;

import java.util.Comparator;

/**
 * Orders strings by their characters' codes.
 */
public class TBinaryStrCompare implements Comparator<String>
{
	@Override
	public int compare(String A, String B)
	{
		return A.compareTo(B);
	}
}
