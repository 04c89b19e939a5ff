package ObnoRix.PDF;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElX509Certificate;
import org.freepascal.rtl.TObject;

/**
 * A group of recipients of a certificate-encrypted document (ISO 32000-1, 7.6.4): their
 * certificates, the permissions they get, and the enveloped data (the recipient blob) that holds
 * the seed for them. Read from a document, a group can decrypt its seed with a recipient's key.
 */
public class TElPDFPublicKeyRecipientGroup extends TObject
{
	protected java.util.ArrayList<TElX509Certificate> FRecipients = new java.util.ArrayList<TElX509Certificate>();
	protected TElPDFPermissions FPermissions = new TElPDFPermissions();
	protected int FKeyEncryptionAlgorithm = 28679;
	protected byte[] FRecipientBlob = new byte[0];
	protected byte[] FDecryptionSeed = new byte[0];
	protected TElPKCS7Message FMessage;

	public TElPDFPublicKeyRecipientGroup()
	{
	}

	/** The group that the enveloped data of a document describes. */
	public TElPDFPublicKeyRecipientGroup(TElPKCS7Message Message, TElPDFPublicKeySecurityHandler Owner)
	{
		FMessage = Message;
	}

	/** Adds a recipient; answers its index. */
	public int addRecipient(TElX509Certificate Certificate)
	{
		FRecipients.add(Certificate);
		return FRecipients.size() - 1;
	}

	public int getRecipientCount()
	{
		return FRecipients.size();
	}

	public TElX509Certificate getRecipient(int Index)
	{
		return FRecipients.get(Index);
	}

	public TElPDFPermissions getPermissions()
	{
		return FPermissions;
	}

	/** The content encryption algorithm code of the enveloped data (AES-256 by default). */
	public int getKeyEncryptionAlgorithm()
	{
		return FKeyEncryptionAlgorithm;
	}

	public void setRecipientBlob(byte[] Value)
	{
		FRecipientBlob = Value;
	}

	/** The seed decrypted by decryptSessionKey (without the permissions after it), or an empty array. */
	public byte[] getDecryptionSeed()
	{
		return FDecryptionSeed;
	}

	/** Tells whether a certificate of the storage that has a private key is a recipient. */
	public boolean recipientCertificatePresent(TElCustomCertStorage Storage)
	{
		return FMessage != null && TElMessageDecryptor.findRecipient(FMessage, Storage) != null;
	}

	/**
	 * Decrypts the seed with the key of a recipient in the storage; the four bytes after it are
	 * the permissions, low-order byte first. Answers whether it could.
	 */
	public boolean decryptSessionKey(TElCustomCertStorage Storage)
	{
		byte[] seed = TElMessageDecryptor.decrypt(FMessage, Storage);
		if (seed == null || seed.length < 4)
			return false;
		FDecryptionSeed = java.util.Arrays.copyOf(seed, seed.length - 4);
		FPermissions.load((seed[seed.length - 4] & 0xFF) | (seed[seed.length - 3] & 0xFF) << 8
			| (seed[seed.length - 2] & 0xFF) << 16 | (seed[seed.length - 1] & 0xFF) << 24, 3);
		return true;
	}
}
