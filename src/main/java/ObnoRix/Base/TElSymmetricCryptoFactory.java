/*
 * Makes a TElSymmetricCrypto for an algorithm code and mode, passing on the manager set
 * beforehand, which is null until set.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Makes the cipher for an algorithm code.
 */
public class TElSymmetricCryptoFactory extends TObject
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode)
	{
		// The provider is always null, and an unsupported code makes the constructor throw
		// EObnoRixError.
		return new TElSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, null);
	}
}
