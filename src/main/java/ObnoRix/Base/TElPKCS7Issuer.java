/*
 * Records which certificate a CMS signer names, built from a Bouncy Castle SignerId by of. When
 * the id carries a subject key identifier, that form is kept. Otherwise the issuer name is
 * DER-encoded and loaded into a distinguished-name list, and the serial number is stored as bytes.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.freepascal.rtl.TObject;

/**
 * The certificate a CMS signer names: an issuer and serial number, or a subject key identifier.
 */
public class TElPKCS7Issuer extends TObject
{
	protected TSBPKCS7IssuerType FIssuerType = TSBPKCS7IssuerType.itIssuerAndSerialNumber;
	protected TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
	protected byte[] FSerialNumber = new byte[0];
	protected byte[] FSubjectKeyIdentifier = new byte[0];

	static TElPKCS7Issuer of(SignerId Id)
	{
		TElPKCS7Issuer result = new TElPKCS7Issuer();
		// A subject key identifier takes priority, and the issuer and serial fields keep their
		// empty defaults.
		if (Id.getSubjectKeyIdentifier() != null)
		{
			result.FIssuerType = TSBPKCS7IssuerType.itSubjectKeyIdentifier;
			result.FSubjectKeyIdentifier = Id.getSubjectKeyIdentifier();
		}
		else
		{
			byte[] der = TElPKCS7Attributes.der(X500Name.getInstance(Id.getIssuer()));
			result.FIssuer.loadFromBuffer(der, 0, der.length, false);
			// BigInteger gives two's-complement bytes, so a serial with its top bit set gets a
			// leading zero byte; for example, 128 gives 00 80.
			result.FSerialNumber = Id.getSerialNumber().toByteArray();
		}
		return result;
	}

	public void assign(TElPKCS7Issuer Source)
	{
		FIssuerType = Source.FIssuerType;
		FIssuer.assign(Source.FIssuer);
		// The byte arrays are shared with Source, not copied.
		FSerialNumber = Source.FSerialNumber;
		FSubjectKeyIdentifier = Source.FSubjectKeyIdentifier;
	}

	public TSBPKCS7IssuerType getIssuerType()
	{
		return FIssuerType;
	}

	public TElRelativeDistinguishedName getIssuer()
	{
		return FIssuer;
	}

	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}

	public byte[] getSubjectKeyIdentifier()
	{
		return FSubjectKeyIdentifier;
	}
}
