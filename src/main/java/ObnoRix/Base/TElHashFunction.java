package ObnoRix.Base;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.freepascal.rtl.TObject;

/**
 * A hash function chosen by its algorithm code: 28929 SHA-1, 28930 MD5, 28931 MD2, 28932
 * SHA-256, 28933 SHA-384, 28934 SHA-512, 28935 SHA-224, 28937 RIPEMD-160.
 */
public class TElHashFunction extends TObject
{
	protected int FAlgorithm;
	protected Digest FDigest;

	public TElHashFunction(int Algorithm, Object Params)
	{
		FAlgorithm = Algorithm;
		FDigest = createDigest(Algorithm);
	}

	public TElHashFunction(int Algorithm, Object Params, TElCustomCryptoProviderManager Manager, Object Provider)
	{
		this(Algorithm, Params);
	}

	/** The digest for the algorithm code; an unknown code is refused. */
	static Digest createDigest(int Algorithm)
	{
		switch (Algorithm)
		{
			case 28929: return new SHA1Digest();
			case 28930: return new MD5Digest();
			case 28931: return new MD2Digest();
			case 28932: return new SHA256Digest();
			case 28933: return new SHA384Digest();
			case 28934: return new SHA512Digest();
			case 28935: return new SHA224Digest();
			case 28937: return new RIPEMD160Digest();
			default: throw new EObnoRixError(Algorithm, "Unsupported hash algorithm %d", Algorithm);
		}
	}

	/** The size in bits of the algorithm's digests (a class method: Cls is the class asked). */
	public static int getDigestSizeBits(Class<?> Cls, int Algorithm, TElCustomCryptoProviderManager Manager, Object Provider)
	{
		return createDigest(Algorithm).getDigestSize() * 8;
	}

	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	public void reset()
	{
		FDigest.reset();
	}

	public void update(byte[] Buffer)
	{
		if (Buffer != null)
			update(Buffer, 0, Buffer.length);
	}

	public void update(byte[] Buffer, int StartIndex, int Count)
	{
		FDigest.update(Buffer, StartIndex, Count);
	}

	/** Hashes Count bytes of the stream from its position; a Count of 0 hashes all of it. */
	public void updateStream(TElStream Stream, long Count)
	{
		if (Count == 0)
		{
			Stream.setPosition(0);
			Count = Stream.getLength();
		}
		byte[] buf = new byte[65536];
		while (Count > 0)
		{
			int n = Stream.read(buf, 0, (int)Math.min(buf.length, Count));
			if (n <= 0)
				break;
			update(buf, 0, n);
			Count -= n;
		}
	}

	/** The digest of what was hashed; the function then starts again. */
	public byte[] finish()
	{
		byte[] result = new byte[FDigest.getDigestSize()];
		FDigest.doFinal(result, 0);
		return result;
	}
}
