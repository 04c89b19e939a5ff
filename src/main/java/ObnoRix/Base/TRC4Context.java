package ObnoRix.Base;

import org.bouncycastle.crypto.engines.RC4Engine;

/**
 * The state of an RC4 key stream.
 */
public class TRC4Context
{
	protected RC4Engine FEngine = new RC4Engine();
}
