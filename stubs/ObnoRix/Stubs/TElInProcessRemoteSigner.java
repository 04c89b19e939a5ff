/*
 * Stand-in for the remote signer of asynchronous (DC) signing, a server that holds the signing
 * key elsewhere and cannot be reached here: it reads the sign request of a state and answers it
 * in-process with an RSA key and certificate it is given.
 */
package ObnoRix.Stubs;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElMessageSigner;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A remote signer that answers sign requests: a PKCS#1 v1.5 signature of the hash (wrapped in a
 * DigestInfo unless it is one already), or a PKCS#7 SignedData whose message digest is the hash.
 */
public class TElInProcessRemoteSigner
{
	private final PrivateKey FKey;
	private final X509Certificate FCertificate;

	public TElInProcessRemoteSigner(PrivateKey Key, X509Certificate Certificate)
	{
		FKey = Key;
		FCertificate = Certificate;
	}

	/** Adds the answer to the state's request. */
	public void answer(TElDCAsyncState State)
	{
		try
		{
			TElDCOperationRequestMessage request = (TElDCOperationRequestMessage)State.findMessageByType(TElDCOperationRequestMessage.class);
			ASN1ObjectIdentifier digest = TElMessageSigner.digestOID(request.getHashAlgorithm());
			byte[] result;
			if (request.getOperation() == TElDCOperationRequestMessage.OP_PKCS1_SIGN)
			{
				Signature s = Signature.getInstance("NONEwithRSA");
				s.initSign(FKey);
				s.update(request.getHashIsDigestInfo() ? request.getSource()
					: new DigestInfo(new AlgorithmIdentifier(digest, DERNull.INSTANCE), request.getSource()).getEncoded("DER"));
				result = s.sign();
			}
			else
			{
				ASN1EncodableVector attrs = new ASN1EncodableVector();
				attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(request.getSource()))));
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)))
					.build(new JcaContentSignerBuilder(new DefaultAlgorithmNameFinder().getAlgorithmName(digest) + "withRSA").build(FKey), FCertificate));
				gen.addCertificates(new JcaCertStore(java.util.Collections.singletonList(FCertificate)));
				result = gen.generate(new CMSAbsentContent(), false).getEncoded("DER");
			}
			State.addMessage(new TElDCOperationResponseMessage(request.getName(), result));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
