package ObnoRix.Base;

/**
 * The RSA scheme: PKCS#1 v1.5.
 */
public enum TSBRSAPublicKeyCryptoType
{
	rsapktPKCS1
}
