package ObnoRix.PDF;

/**
 * The kind of a certificate signature: a PKCS#1 signature (adbe.x509.rsa_sha1) or a PKCS#7 one
 * (adbe.pkcs7.detached and adbe.pkcs7.sha1).
 */
public enum TSBPDFPublicKeySignatureType
{
	pstX509RSASHA1,
	pstPKCS7SHA1;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
