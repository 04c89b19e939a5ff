package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * The hash of an object, kept in its tag so that it is computed once.
 */
public class TElPDFObjectHash extends TObject
{
	public byte[] FHash = new byte[0];

	public void setHash(byte[] Value)
	{
		FHash = Value;
	}
}
