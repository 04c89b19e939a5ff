package ObnoRix.Base;

/**
 * AES (FIPS 197): 28677, 28678 or 28679 for a 128, 192 or 256-bit key.
 */
public class TElAESSymmetricCrypto extends TElSymmetricCrypto
{
	public TElAESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, Object Provider)
	{
		super(Algorithm, Mode, Manager, Provider);
	}
}
