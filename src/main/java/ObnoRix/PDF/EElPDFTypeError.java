package ObnoRix.PDF;

/**
 * An object of the wrong type where another was expected.
 */
public class EElPDFTypeError extends EElPDFError
{
	public EElPDFTypeError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElPDFTypeError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
