/*
 * Holds 16 digest bytes, and fpcDeepCopy gives Dest its own clone.
 */
package ObnoRix.Base;

/**
 * A 128-bit digest.
 */
public class TMessageDigest128
{
	protected byte[] FData = new byte[16];

	public void fpcDeepCopy(TMessageDigest128 Dest)
	{
		Dest.FData = FData.clone();
	}
}
