package ObnoRix.Base;

/**
 * The usual parts of a certificate's name, each the first value of its attribute or empty.
 */
public class TElCertificateName
{
	public String CommonName;
	public String Organization;
	public String Country;
	public String EMailAddress;

	TElCertificateName(TElRelativeDistinguishedName Name)
	{
		CommonName = SBRDN.getValue(Name, SBConstants.SB_CERT_OID_COMMON_NAME);
		Organization = SBRDN.getValue(Name, SBConstants.SB_CERT_OID_ORGANIZATION);
		Country = SBRDN.getValue(Name, SBConstants.SB_CERT_OID_COUNTRY);
		EMailAddress = SBRDN.getValue(Name, SBConstants.SB_CERT_OID_EMAIL);
	}
}
