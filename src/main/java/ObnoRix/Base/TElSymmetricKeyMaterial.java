/*
 * Holds a cipher's key and IV, both empty until set; TElSymmetricCrypto reads them when it
 * initializes and passes the IV only in CBC mode.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The key and initialization vector of a symmetric cipher.
 */
public class TElSymmetricKeyMaterial extends TObject
{
	protected byte[] FKey = new byte[0];
	protected byte[] FIV = new byte[0];

	public TElSymmetricKeyMaterial(Object Provider)
	{
	}

	public TElSymmetricKeyMaterial(TElCustomCryptoProviderManager Manager, Object Provider)
	{
	}

	public void setKey(byte[] Value)
	{
		FKey = SBUtils.cloneArray(Value);
	}

	public void setIV(byte[] Value)
	{
		FIV = SBUtils.cloneArray(Value);
	}
}
