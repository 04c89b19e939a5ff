/*
 * Feeds SHA-256 in pieces through the context's digest: initialize, then any number of hash calls,
 * then finalize.
 */
package ObnoRix.Base;

/**
 * SHA-256 (FIPS 180-4) in steps: initialize, hash the pieces, finalize.
 */
public final class SBSHA2
{
	public static void initializeSHA256(TSHA256Context Ctx)
	{
		// Reset drops any earlier input, so a context can be reused.
		Ctx.FDigest.reset();
	}

	public static void hashSHA256(TSHA256Context Ctx, byte[] Buffer, int StartIndex, int Count)
	{
		Ctx.FDigest.update(Buffer, StartIndex, Count);
	}

	public static TMessageDigest256 finalizeSHA256(TSHA256Context Ctx)
	{
		TMessageDigest256 result = new TMessageDigest256();
		Ctx.FDigest.doFinal(result.FData, 0);
		return result;
	}
}
