package ObnoRix.Base;

/**
 * Raised where the installed licence key does not enable the requested functionality.
 */
public class EElLicenseError extends EObnoRixError
{
	public EElLicenseError(String AMessage)
	{
		super(AMessage);
	}
}
