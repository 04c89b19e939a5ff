/*
 * Holds certificate search criteria as bit flags in FCriteria, with the value each flag compares;
 * matches applies only the flags that are set, so with no flags every certificate matches.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * What to look for among certificates: the issuer (criterion 1) and serial number (1024), or
 * the subject key identifier (128).
 */
public class TElCertificateLookup extends TObject
{
	protected int FCriteria;
	protected short FOptions;
	protected TElRelativeDistinguishedName FIssuerRDN = new TElRelativeDistinguishedName();
	protected byte[] FSerialNumber = new byte[0];
	protected byte[] FSubjectKeyIdentifier = new byte[0];

	public TElCertificateLookup(Object Owner)
	{
	}

	public void setCriteria(int Value)
	{
		FCriteria = Value;
	}

	public void setOptions(short Value)
	{
		FOptions = Value;
	}

	public TElRelativeDistinguishedName getIssuerRDN()
	{
		return FIssuerRDN;
	}

	public void setSerialNumber(byte[] Value)
	{
		FSerialNumber = Value;
	}

	public void setSubjectKeyIdentifier(byte[] Value)
	{
		FSubjectKeyIdentifier = Value;
	}

	boolean matches(TElX509Certificate Certificate)
	{
		// Issuers compare by their saved encodings, byte for byte.
		if ((FCriteria & 1) != 0 && !SBUtils.compareMem(FIssuerRDN.saveToBuffer(), Certificate.getIssuerRDN().saveToBuffer()))
			return false;
		// Serial numbers compare as signed big-endian integers, so a leading zero byte does not
		// matter: {0x00,0x05} equals {0x05}.
		if ((FCriteria & 1024) != 0
			&& new java.math.BigInteger(FSerialNumber).compareTo(new java.math.BigInteger(Certificate.getSerialNumber())) != 0)
			return false;
		return (FCriteria & 128) == 0 || SBUtils.compareMem(FSubjectKeyIdentifier, Certificate.getSubjectKeyIdentifier());
	}
}
