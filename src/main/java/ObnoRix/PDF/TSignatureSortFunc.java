package ObnoRix.PDF;

import java.util.Comparator;

/**
 * Orders signatures as they stand in the file, by where their contents were read.
 */
public class TSignatureSortFunc implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		return Long.compare(offset((TElPDFSignature)A), offset((TElPDFSignature)B));
	}

	private static long offset(TElPDFSignature S)
	{
		return S.FContentsObj == null ? -1 : S.FContentsObj.getOrigOffset();
	}
}
