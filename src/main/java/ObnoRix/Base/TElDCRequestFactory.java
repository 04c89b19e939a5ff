package ObnoRix.Base;

import ObnoRix.DC.TElDCParameters;
import org.freepascal.rtl.TObject;

/**
 * Makes the states that carry requests to sign elsewhere.
 */
public class TElDCRequestFactory extends TObject
{
	/**
	 * A state with a request for a PKCS#1 signature of Hash, made with the hash algorithm; the
	 * signer wraps the hash in a DigestInfo unless HashIsDigestInfo is set.
	 */
	public TElDCAsyncState createPKCS1SignRequest(String Name, byte[] Hash, int HashAlgorithm, boolean HashIsDigestInfo,
		byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID)
	{
		return createRequest(TElDCOperationRequestMessage.OP_PKCS1_SIGN, Name, Hash, HashAlgorithm, HashIsDigestInfo, AdditionalData, Pars, TransactionID);
	}

	TElDCAsyncState createRequest(int Operation, String Name, byte[] Hash, int HashAlgorithm, boolean HashIsDigestInfo,
		byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID)
	{
		TElDCOperationRequestMessage request = new TElDCOperationRequestMessage();
		request.FName = Name;
		request.FOperation = Operation;
		request.FHashAlgorithm = HashAlgorithm;
		request.FHashIsDigestInfo = HashIsDigestInfo;
		request.FSource = SBUtils.cloneArray(Hash);
		request.FAdditionalData = SBUtils.cloneArray(AdditionalData);
		request.FParameters = Pars == null ? new byte[0] : Pars.saveToBuffer();
		if (TransactionID.value.isEmpty())
			TransactionID.value = java.util.UUID.randomUUID().toString();
		request.FTransactionID = TransactionID.value;
		TElDCAsyncState result = new TElDCAsyncState();
		result.addMessage(request);
		return result;
	}
}
