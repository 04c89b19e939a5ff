package ObnoRix.Base;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * The state of a SHA-256 computation.
 */
public class TSHA256Context
{
	protected SHA256Digest FDigest = new SHA256Digest();
}
