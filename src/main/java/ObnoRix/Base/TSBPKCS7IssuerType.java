package ObnoRix.Base;

/**
 * How a CMS signer names its certificate: by issuer and serial number, or by subject key
 * identifier.
 */
public enum TSBPKCS7IssuerType
{
	itIssuerAndSerialNumber,
	itSubjectKeyIdentifier;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
