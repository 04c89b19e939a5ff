package ObnoRix.Base;

/**
 * The outcome of verifying a signature: valid, or not.
 */
public enum TSBPublicKeyVerificationResult
{
	pkvrSuccess,
	pkvrInvalidSignature;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
