package ObnoRix.Base;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Byte constants, hexadecimal digits, and the object identifiers the library compares: each
 * OID is held as the content bytes of its DER encoding (no tag, no length).
 */
public final class SBConstants
{
	public static final char[] HexChars = "0123456789ABCDEF".toCharArray();
	public static final TByteArrayConst CRByteArray = TByteArrayConst.assign(new byte[] { 13 });
	public static final TByteArrayConst CRLFByteArray = TByteArrayConst.assign(new byte[] { 13, 10 });

	public static final TByteArrayConst SB_OID_MD2 = oid("1.2.840.113549.2.2");
	public static final TByteArrayConst SB_OID_MD5 = oid("1.2.840.113549.2.5");
	public static final TByteArrayConst SB_OID_SHA1 = oid("1.3.14.3.2.26");
	public static final TByteArrayConst SB_OID_SHA256 = oid("2.16.840.1.101.3.4.2.1");
	public static final TByteArrayConst SB_OID_SHA384 = oid("2.16.840.1.101.3.4.2.2");
	public static final TByteArrayConst SB_OID_SHA512 = oid("2.16.840.1.101.3.4.2.3");
	public static final TByteArrayConst SB_OID_RIPEMD160 = oid("1.3.36.3.2.1");
	public static final TByteArrayConst SB_OID_SHA1_RSAENCRYPTION = oid("1.2.840.113549.1.1.5");
	public static final TByteArrayConst SB_OID_SHA1_RSAENCRYPTION2 = oid("1.3.14.3.2.29");
	public static final TByteArrayConst SB_OID_SHA256_RSAENCRYPTION = oid("1.2.840.113549.1.1.11");
	public static final TByteArrayConst SB_OID_SHA384_RSAENCRYPTION = oid("1.2.840.113549.1.1.12");
	public static final TByteArrayConst SB_OID_SHA512_RSAENCRYPTION = oid("1.2.840.113549.1.1.13");
	public static final TByteArrayConst SB_OID_PKCS7_DATA = oid("1.2.840.113549.1.7.1");
	public static final TByteArrayConst SB_OID_CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
	public static final TByteArrayConst SB_OID_MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
	public static final TByteArrayConst SB_CERT_OID_COMMON_NAME = oid("2.5.4.3");
	public static final TByteArrayConst SB_CERT_OID_COUNTRY = oid("2.5.4.6");
	public static final TByteArrayConst SB_CERT_OID_ORGANIZATION = oid("2.5.4.10");
	public static final TByteArrayConst SB_CERT_OID_EMAIL = oid("1.2.840.113549.1.9.1");

	private static final int[] HASH_ALGORITHMS = { 28929, 28930, 28931, 28932, 28933, 28934, 28937 };
	private static final TByteArrayConst[] HASH_OIDS = { SB_OID_SHA1, SB_OID_MD5, SB_OID_MD2, SB_OID_SHA256,
		SB_OID_SHA384, SB_OID_SHA512, SB_OID_RIPEMD160 };

	/** The hash algorithm code of an OID's content bytes, or 32767 for an unknown one. */
	public static int getHashAlgorithmByOID(byte[] OID)
	{
		for (int i = 0; i < HASH_OIDS.length; i++)
			if (SBUtils.compareContent(OID, TByteArrayConst.assign(HASH_OIDS[i])))
				return HASH_ALGORITHMS[i];
		return 32767;
	}

	/** The OID content bytes of a hash algorithm code, or null for an unknown one. */
	static byte[] getOIDByHashAlgorithm(int Algorithm)
	{
		for (int i = 0; i < HASH_ALGORITHMS.length; i++)
			if (HASH_ALGORITHMS[i] == Algorithm)
				return TByteArrayConst.assign(HASH_OIDS[i]);
		return null;
	}

	/** The DER content bytes of a dotted OID. */
	static TByteArrayConst oid(String Dotted)
	{
		try
		{
			byte[] der = new ASN1ObjectIdentifier(Dotted).getEncoded();
			return TByteArrayConst.assign(Arrays.copyOfRange(der, 2, der.length));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
