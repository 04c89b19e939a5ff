package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A client of a time-stamping authority (RFC 3161), which the library's caller hands in: it asks
 * the authority for a time-stamp token of a hash.
 */
public abstract class TElCustomTSPClient extends TObject
{
	protected int FHashAlgorithm = 28932;

	/** The hash algorithm code of the hashes that the authority time-stamps. */
	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	/**
	 * Asks for a time-stamp of the hash; answers 0 and puts the token (a CMS ContentInfo) in
	 * Token[0], or answers a nonzero code where the authority refuses or cannot be reached.
	 */
	public abstract int timestamp(byte[] HashedData, byte[][] Token);
}
