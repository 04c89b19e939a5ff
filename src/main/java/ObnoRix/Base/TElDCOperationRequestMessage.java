package ObnoRix.Base;

/**
 * A request to sign elsewhere: the operation (1 a PKCS#1 signature of a hash, 2 a PKCS#7
 * signature whose message digest is the hash), the hash and its algorithm, the requester's
 * additional data, the operation's parameters, its transaction ID and whether the hash of a
 * PKCS#1 signature is already wrapped in a DigestInfo.
 */
public class TElDCOperationRequestMessage extends TElDCBaseMessage
{
	public static final int OP_PKCS1_SIGN = 1;
	public static final int OP_PKCS7_SIGN = 2;

	protected int FOperation;
	protected int FHashAlgorithm;
	protected byte[] FSource = new byte[0];
	protected byte[] FAdditionalData = new byte[0];
	protected byte[] FParameters = new byte[0];
	protected String FTransactionID = "";
	protected boolean FHashIsDigestInfo;

	public int getOperation()
	{
		return FOperation;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	/** The hash to sign. */
	public byte[] getSource()
	{
		return FSource;
	}

	/** Whether the hash is already a DigestInfo, which the signer signs as it is. */
	public boolean getHashIsDigestInfo()
	{
		return FHashIsDigestInfo;
	}

	@Override
	protected int kind()
	{
		return 1;
	}

	@Override
	protected void save(TElASN1ConstrainedTag Seq)
	{
		addInt(Seq, FOperation);
		addInt(Seq, FHashAlgorithm);
		add(Seq, (byte)4, FSource);
		add(Seq, (byte)4, FAdditionalData);
		add(Seq, (byte)4, FParameters);
		add(Seq, (byte)0x0C, FTransactionID.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		addInt(Seq, FHashIsDigestInfo ? 1 : 0);
	}

	@Override
	protected void load(TElASN1ConstrainedTag Seq)
	{
		FOperation = getInt(Seq, 2);
		FHashAlgorithm = getInt(Seq, 3);
		FSource = get(Seq, 4);
		FAdditionalData = get(Seq, 5);
		FParameters = get(Seq, 6);
		FTransactionID = new String(get(Seq, 7), java.nio.charset.StandardCharsets.UTF_8);
		FHashIsDigestInfo = getInt(Seq, 8) != 0;
	}
}
