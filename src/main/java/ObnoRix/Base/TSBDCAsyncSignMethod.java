package ObnoRix.Base;

/**
 * How a remote signer signs: a PKCS#1 signature of the hash, or a PKCS#7 (CMS) one.
 */
public enum TSBDCAsyncSignMethod
{
	asmPKCS1,
	asmPKCS7;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
