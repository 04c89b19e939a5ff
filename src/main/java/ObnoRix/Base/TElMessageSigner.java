package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import ObnoRix.DC.TElDCParameters;
import org.freepascal.rtl.TObject;

/**
 * Makes CMS SignedData (RFC 5652) with RSA: the signer is the first certificate of the storage
 * that has a private key. Signed attributes are those set, with the content type, signing time
 * and message digest added where missing; with a TSP client the signature gets a time-stamp
 * token (RFC 3161, appendix A). Output goes into a buffer whose size is passed by reference: a
 * buffer too small gets the size needed, with the extra space added (and room for a token).
 */
public class TElMessageSigner extends TObject
{
	/** Signing option: a failure of the time-stamping authority does not end the signing. */
	public static final short SO_IGNORE_TIMESTAMP_FAILURE = 2;
	/** The room that sizing keeps for a time-stamp token. */
	static final int TIMESTAMP_RESERVE = 8192;

	protected TElCustomCertStorage FCertStorage;
	protected boolean FIncludeCertificates = true;
	protected int FHashAlgorithm = 28932;
	protected short FSigningOptions;
	protected int FExtraSpace;
	protected TElCustomTSPClient FTSPClient;
	protected TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
	protected String FErrorInfo = "";

	public TElMessageSigner(Object Owner)
	{
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
	}

	/** Only definite lengths are written, so the setting changes nothing. */
	public void setUseUndefSize(boolean Value)
	{
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public void setIncludeCertificates(boolean Value)
	{
		FIncludeCertificates = Value;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public short getSigningOptions()
	{
		return FSigningOptions;
	}

	public void setSigningOptions(short Value)
	{
		FSigningOptions = Value;
	}

	public void setExtraSpace(int Value)
	{
		FExtraSpace = Value;
	}

	public void setTSPClient(TElCustomTSPClient Value)
	{
		FTSPClient = Value;
	}

	public TElPKCS7Attributes getAuthenticatedAttributes()
	{
		return FAuthenticatedAttributes;
	}

	/** What went wrong in the last call. */
	public String getErrorInfo()
	{
		return FErrorInfo;
	}

	/** The OID of a hash algorithm code; an unknown code is refused. */
	public static ASN1ObjectIdentifier digestOID(int HashAlgorithm)
	{
		byte[] oid = SBConstants.getOIDByHashAlgorithm(HashAlgorithm);
		if (oid == null)
			throw new EObnoRixError(HashAlgorithm, "Unsupported hash algorithm %d", HashAlgorithm);
		return TElPKCS7Attributes.oid(oid);
	}

	private static String digestName(int HashAlgorithm)
	{
		return new DefaultAlgorithmNameFinder().getAlgorithmName(digestOID(HashAlgorithm));
	}

	/**
	 * Signs Data into OutBuffer: Data is left out of the message when Detached is set. Answers 0,
	 * or a nonzero code (OutSize then holds the size needed where the buffer was too small).
	 */
	public int sign(byte[] Data, byte[] OutBuffer, TSBInteger OutSize, boolean Detached)
	{
		try
		{
			TElX509Certificate cert = signingCertificate();
			CMSSignedData data = generate(Data, Detached,
				new JcaContentSignerBuilder(digestName(FHashAlgorithm) + "withRSA").build(cert.FPrivateKey), cert);
			byte[] der = data.getEncoded("DER");
			// Sizing asks no time-stamp of the authority, it reserves room for the token instead.
			if (FTSPClient == null)
				return output(der, OutBuffer, 0, OutSize);
			if (OutBuffer == null || OutSize.value < der.length || OutBuffer.length < der.length)
				return output(new byte[der.length + TIMESTAMP_RESERVE], OutBuffer, 0, OutSize);
			return output(addTimestamps(data).getEncoded("DER"), OutBuffer, 0, OutSize);
		}
		catch (Exception e)
		{
			FErrorInfo = String.valueOf(e.getMessage());
			return 1;
		}
	}

	/**
	 * Adds a signature time-stamp to each signer of the SignedData in Count bytes at StartIndex,
	 * and writes the result as sign does.
	 */
	public int timestamp(byte[] Buffer, int StartIndex, int Count, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		try
		{
			CMSSignedData data = new CMSSignedData(java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Count));
			return output(addTimestamps(data).getEncoded("DER"), OutBuffer, OutStartIndex, OutSize);
		}
		catch (Exception e)
		{
			FErrorInfo = String.valueOf(e.getMessage());
			return 1;
		}
	}

	/**
	 * Starts a signature made elsewhere: writes the SignedData with a zero signature of the
	 * right size, and puts in State[0].value the state that asks for the signature (PKCS#1 of the
	 * signed attributes' hash, or a whole PKCS#7 signature whose message digest is the data's).
	 * Answers as sign does.
	 */
	public int initiateAsyncSign(byte[] Data, int StartIndex, int Count, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize,
		boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod Method, byte[] AdditionalData, TSBObject State)
	{
		try
		{
			byte[] data = java.util.Arrays.copyOfRange(Data, StartIndex, StartIndex + Count);
			TElX509Certificate cert = FCertStorage.getCertificate(0);
			PlaceholderSigner placeholder = new PlaceholderSigner(digestName(FHashAlgorithm), (cert.getPublicKeySize() + 7) / 8);
			CMSSignedData signed = generate(data, Detached, placeholder, cert);
			byte[] source;
			int operation;
			if (Method == TSBDCAsyncSignMethod.asmPKCS7)
			{
				operation = TElDCOperationRequestMessage.OP_PKCS7_SIGN;
				source = messageDigest(signed.getSignerInfos().getSigners().iterator().next());
			}
			else
			{
				operation = TElDCOperationRequestMessage.OP_PKCS1_SIGN;
				TElHashFunction hash = new TElHashFunction(FHashAlgorithm, null);
				hash.update(placeholder.FToSign.toByteArray());
				source = hash.finish();
			}
			State.value = SBDCDef.defaultDCRequestFactory().createRequest(operation, "MainOperation", source, FHashAlgorithm,
				false, AdditionalData == null ? new byte[0] : AdditionalData, Pars, new TSBString());
			return output(signed.getEncoded("DER"), OutBuffer, OutStartIndex, OutSize);
		}
		catch (Exception e)
		{
			FErrorInfo = String.valueOf(e.getMessage());
			return 1;
		}
	}

	public int initiateAsyncSign(byte[] Data, int StartIndex, int Count, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize,
		boolean Detached, TSBObject State)
	{
		return initiateAsyncSign(Data, StartIndex, Count, OutBuffer, OutStartIndex, OutSize, Detached, null,
			TSBDCAsyncSignMethod.asmPKCS1, new byte[0], State);
	}

	/**
	 * Finishes a signature made elsewhere from the state's answer: a PKCS#1 signature goes into
	 * the SignedData written by initiateAsyncSign (PreSig), a PKCS#7 one replaces it. The answer
	 * must be a valid signature of the request; a time-stamp is added with a TSP client. Answers as
	 * sign does.
	 */
	public int completeAsyncSign(byte[] PreSig, int StartIndex, int Count, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize,
		TElDCAsyncState State)
	{
		try
		{
			TElDCOperationRequestMessage request = (TElDCOperationRequestMessage)State.findMessageByType(TElDCOperationRequestMessage.class);
			TElDCOperationResponseMessage response = (TElDCOperationResponseMessage)State.findMessageByType(TElDCOperationResponseMessage.class);
			if (request == null || response == null)
				throw new EObnoRixError(0, "Bad asynchronous operation state");
			TElASN1ConstrainedTag first = TElASN1ConstrainedTag.createInstance();
			byte[] preSig = java.util.Arrays.copyOfRange(PreSig, StartIndex, StartIndex + Count);
			CMSSignedData pre = new CMSSignedData(java.util.Arrays.copyOf(preSig, Math.max(first.loadFromBufferSingle(preSig), 0)));
			SignerInformation preSigner = pre.getSignerInfos().getSigners().iterator().next();
			// The request must be the one made for this signature: the hash of its signed attributes
			// (PKCS#1), or its message digest (PKCS#7).
			TElHashFunction attrsHash = new TElHashFunction(request.FHashAlgorithm, null);
			attrsHash.update(preSigner.getEncodedSignedAttributes());
			if (!java.util.Arrays.equals(request.FSource, request.FOperation == TElDCOperationRequestMessage.OP_PKCS7_SIGN
				? messageDigest(preSigner) : attrsHash.finish()))
				throw new EObnoRixError(0, "The asynchronous state does not belong to this signature");
			CMSSignedData signed;
			if (request.FOperation == TElDCOperationRequestMessage.OP_PKCS7_SIGN)
			{
				signed = new CMSSignedData(response.getOperationResult());
				SignerInformation s = signed.getSignerInfos().getSigners().iterator().next();
				X509CertificateHolder cert = (X509CertificateHolder)signed.getCertificates().getMatches(s.getSID()).iterator().next();
				TElMessageVerifier v = new TElMessageVerifier(null);
				v.setInputIsDigest(true);
				if (v.verifyDetached(request.FSource, response.getOperationResult()) != 0 || cert == null
					|| !java.util.Arrays.equals(request.FSource, messageDigest(s)))
					throw new EObnoRixError(0, "The remote signature does not match the request");
			}
			else
			{
				signed = pre;
				SignerInformation s = preSigner;
				X509CertificateHolder cert = (X509CertificateHolder)signed.getCertificates().getMatches(s.getSID()).iterator().next();
				TElX509Certificate c = new TElX509Certificate(null);
				c.loadFromBuffer(cert.getEncoded());
				TElRSAPublicKeyCrypto rsa = new TElRSAPublicKeyCrypto(0, null, null);
				rsa.setKeyMaterial(c.getKeyMaterial());
				rsa.setHashAlgorithm(request.FHashAlgorithm);
				byte[] sig = response.getOperationResult();
				if (rsa.verifyDetached(request.FSource, 0, request.FSource.length, sig, 0, sig.length) != TSBPublicKeyVerificationResult.pkvrSuccess)
					throw new EObnoRixError(0, "The remote signature does not match the request");
				SignerInfo info = s.toASN1Structure();
				info = new SignerInfo(info.getSID(), info.getDigestAlgorithm(), info.getAuthenticatedAttributes(),
					info.getDigestEncryptionAlgorithm(), new DEROctetString(sig), info.getUnauthenticatedAttributes());
				signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(new SignerInformation(s, info) {}));
			}
			if (FTSPClient != null)
				signed = addTimestamps(signed);
			return output(signed.getEncoded("DER"), OutBuffer, OutStartIndex, OutSize);
		}
		catch (Exception e)
		{
			FErrorInfo = String.valueOf(e.getMessage());
			return 1;
		}
	}

	private static byte[] messageDigest(SignerInformation Signer)
	{
		return ASN1OctetString.getInstance(Signer.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)
			.getAttrValues().getObjectAt(0)).getOctets();
	}

	/** The additional data that the requester put in the state (a class method). */
	public static byte[] extractAdditionalDataFromAsyncState(Class<?> Cls, TElDCAsyncState State)
	{
		TElDCOperationRequestMessage request = (TElDCOperationRequestMessage)State.findMessageByType(TElDCOperationRequestMessage.class);
		return request == null ? new byte[0] : request.FAdditionalData;
	}

	/** Signs with the content signer, for the certificate; the data is left out when detached. */
	private CMSSignedData generate(byte[] Data, boolean Detached, ContentSigner Signer, TElX509Certificate Cert) throws Exception
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
		builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(FAuthenticatedAttributes.toTable()));
		gen.addSignerInfoGenerator(builder.build(Signer, Cert.FCertificate));
		if (FIncludeCertificates)
		{
			List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
			for (int i = 0; i < FCertStorage.getCount(); i++)
				certs.add(FCertStorage.getCertificate(i).FCertificate);
			gen.addCertificates(new CollectionStore<X509CertificateHolder>(certs));
		}
		return gen.generate(new CMSProcessableByteArray(Data), !Detached);
	}

	/** A content signer that keeps what it is to sign and gives a zero signature of the key's size. */
	private static final class PlaceholderSigner implements ContentSigner
	{
		final ByteArrayOutputStream FToSign = new ByteArrayOutputStream();
		final AlgorithmIdentifier FAlgorithm;
		final int FSize;

		PlaceholderSigner(String Digest, int Size)
		{
			FAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(Digest + "withRSA");
			FSize = Size;
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier()
		{
			return FAlgorithm;
		}

		@Override
		public java.io.OutputStream getOutputStream()
		{
			return FToSign;
		}

		@Override
		public byte[] getSignature()
		{
			return new byte[FSize];
		}
	}

	private TElX509Certificate signingCertificate()
	{
		for (int i = 0; FCertStorage != null && i < FCertStorage.getCount(); i++)
			if (FCertStorage.getCertificate(i).getPrivateKeyExists())
				return FCertStorage.getCertificate(i);
		throw new EObnoRixError(0, "No signing certificate found");
	}

	/** Each signer gets the token of its signature value as an unsigned attribute. */
	private CMSSignedData addTimestamps(CMSSignedData Data) throws Exception
	{
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation s : Data.getSignerInfos().getSigners())
		{
			TElHashFunction hash = new TElHashFunction(FTSPClient.getHashAlgorithm(), null);
			hash.update(s.getSignature());
			byte[][] token = { new byte[0] };
			int r = FTSPClient.timestamp(hash.finish(), token);
			if (r != 0)
			{
				if ((FSigningOptions & SO_IGNORE_TIMESTAMP_FAILURE) != 0)
				{
					signers.add(s);
					continue;
				}
				throw new EObnoRixError(r, "Timestamping failed (error %d)", r);
			}
			ASN1EncodableVector attrs = s.getUnsignedAttributes() == null ? new ASN1EncodableVector()
				: s.getUnsignedAttributes().toASN1EncodableVector();
			attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token[0]))));
			signers.add(SignerInformation.replaceUnsignedAttributes(s, new AttributeTable(attrs)));
		}
		return CMSSignedData.replaceSigners(Data, new SignerInformationStore(signers));
	}

	private int output(byte[] Der, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		if (OutBuffer == null || OutSize.value < Der.length || OutBuffer.length < OutStartIndex + Der.length)
		{
			OutSize.value = Der.length + FExtraSpace;
			FErrorInfo = "Buffer too small";
			return TElMessageVerifier.ERROR_BUFFER_TOO_SMALL;
		}
		System.arraycopy(Der, 0, OutBuffer, OutStartIndex, Der.length);
		OutSize.value = Der.length;
		FErrorInfo = "";
		return 0;
	}
}
