package ObnoRix.PDF;

import ObnoRix.Base.TByteArrayConst;

/**
 * Constants of PDF signatures.
 */
public final class SBPDFSecurity
{
	/** The adbe-revocationInfoArchival signed attribute, 1.2.840.113583.1.1.8 (its DER content bytes). */
	public static final TByteArrayConst SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL = TByteArrayConst.assign(new byte[] {
		(byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x2F, (byte)0x01, (byte)0x01, (byte)0x08 });
}
