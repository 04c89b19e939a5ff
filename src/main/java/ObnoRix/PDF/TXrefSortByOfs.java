/*
 * Orders cross-reference entries by file offset. Entries left at offset 0 sort before any positive
 * offset.
 */
package ObnoRix.PDF;

import java.util.Comparator;

/**
 * Orders cross-reference entries by offset.
 */
public class TXrefSortByOfs implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		return Long.compare(((TElPDFXrefEntry)A).Ofs, ((TElPDFXrefEntry)B).Ofs);
	}
}
