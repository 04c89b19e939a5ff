package ObnoRix.PDF;

import ObnoRix.Base.TElStream;
import org.freepascal.rtl.TObject;

/**
 * What a handler of OnCreateTemporaryStream gives back: the stream, and whether it is to be
 * freed when done.
 */
public class TElPDFCreateTemporaryStreamEventParams extends TObject
{
	public TElStream Stream;
	public boolean FreeOnClose;
}
