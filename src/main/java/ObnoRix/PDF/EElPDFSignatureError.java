package ObnoRix.PDF;

/**
 * An error in signing or validating a signature.
 */
public class EElPDFSignatureError extends EElPDFError
{
	public EElPDFSignatureError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
