package ObnoRix.Base;

import java.security.SecureRandom;

/**
 * The library's source of random numbers: a secure random generator.
 */
public final class SBRandom
{
	private static final SecureRandom FRandom = new SecureRandom();

	/** Adds the bytes to the generator's seed. */
	public static void sbRndSeed(byte[] Seed)
	{
		if (Seed.length > 0)
			FRandom.setSeed(Seed);
	}

	/** Fills Count bytes of Buffer from Offset on. */
	public static void sbRndGenerate(byte[] Buffer, int Offset, int Count)
	{
		byte[] tmp = new byte[Count];
		FRandom.nextBytes(tmp);
		System.arraycopy(tmp, 0, Buffer, Offset, Count);
	}

	/** A number from 0 below Max. */
	public static int sbRndGenerate(int Max)
	{
		return FRandom.nextInt(Max);
	}
}
