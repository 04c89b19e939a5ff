/*
 * Computes the MD5 digest of a whole buffer in one call.
 */
package ObnoRix.Base;

/**
 * MD5 (RFC 1321).
 */
public final class SBMD
{
	public static TMessageDigest128 hashMD5(byte[] Buffer)
	{
		// 28930 is MD5's code in the SBConstants hash table.
		TElHashFunction h = new TElHashFunction(28930, null);
		h.update(Buffer);
		TMessageDigest128 result = new TMessageDigest128();
		result.FData = h.finish();
		return result;
	}
}
