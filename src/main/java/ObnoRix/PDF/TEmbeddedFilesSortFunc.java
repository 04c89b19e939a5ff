package ObnoRix.PDF;

import java.util.Comparator;

/**
 * Orders the entries of an embedded files name tree by name.
 */
public class TEmbeddedFilesSortFunc implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		return ((TElPDFNameValuePair)A).FName.getStr().compareTo(((TElPDFNameValuePair)B).FName.getStr());
	}
}
