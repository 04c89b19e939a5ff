package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import org.freepascal.rtl.TObject;

/**
 * The base of the stream encoding handlers (filters) that a document may register by name. The
 * base encoding passes the data through unchanged; a handler reads its parameters from the
 * stream dictionary, then decodes block by block.
 */
public class TElPDFEncodingHandler extends TObject
{
	/** A new handler of the given class. */
	public static TElPDFEncodingHandler create(Class<?> HandlerClass)
	{
		try
		{
			return (TElPDFEncodingHandler)HandlerClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new EElPDFError(720984, "Encoding handler not found");
		}
	}

	public String getName()
	{
		return "";
	}

	/** Reads the handler's parameters from the stream dictionary. */
	public void loadCustomEncodingProps(TElPDFDictionary Dict)
	{
	}

	public void beginDecode()
	{
	}

	/**
	 * Decodes InCount bytes into OutBuffer[0] at OutStartIndex. Where OutCount[0] is too small,
	 * it answers false and sets OutCount[0] to the size needed.
	 */
	public boolean decodeBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
	{
		boolean result = OutCount[0] >= InCount;
		if (result)
			SBUtils.sbMove(InBuffer, InStartIndex, OutBuffer[0], OutStartIndex, InCount);
		OutCount[0] = InCount;
		return result;
	}

	/** Writes what is left at the end of the data. */
	public boolean endDecode(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
	{
		OutCount[0] = 0;
		return true;
	}
}
