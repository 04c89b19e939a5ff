/*
 * Holds 32 digest bytes, and fpcDeepCopy gives Dest its own clone.
 */
package ObnoRix.Base;

/**
 * A 256-bit digest.
 */
public class TMessageDigest256
{
	protected byte[] FData = new byte[32];

	public void fpcDeepCopy(TMessageDigest256 Dest)
	{
		Dest.FData = FData.clone();
	}
}
