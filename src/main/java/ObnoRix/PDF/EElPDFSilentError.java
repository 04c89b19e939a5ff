package ObnoRix.PDF;

/**
 * An error that the library catches itself: it stands for a value that is missing or of the wrong type.
 */
public class EElPDFSilentError extends EElPDFError
{
	public EElPDFSilentError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
