package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Chooses the providers that carry out cryptographic operations; the library's own classes
 * work on the JDK and BouncyCastle, so a manager is passed along but adds nothing to them.
 */
public class TElCustomCryptoProviderManager extends TObject
{
}
