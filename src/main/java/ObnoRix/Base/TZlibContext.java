package ObnoRix.Base;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The state of one compression or decompression run.
 */
public class TZlibContext
{
	protected Deflater FDeflater;
	protected Inflater FInflater;
}
