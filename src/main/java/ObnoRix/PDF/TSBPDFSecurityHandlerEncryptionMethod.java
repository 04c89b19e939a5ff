package ObnoRix.PDF;

/**
 * How a security handler encrypts: not at all, RC4 (V2), AES-128 (AESV2), AES-256 (AESV3), or a method it does not know.
 */
public enum TSBPDFSecurityHandlerEncryptionMethod
{
	emNone,
	emV2,
	emAESV2,
	emAESV3,
	emUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
