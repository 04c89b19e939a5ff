/*
 * Tests signing where the private key is held by a remote signer. prepare adds an invisible PKCS#7
 * signature to a sample document, starts an async operation and keeps the half-written file. The
 * test then answers the saved state with the in-process signer. Last, completeAsyncOperation
 * finishes that file using only the file, the answered state and a fresh handler. Other tests
 * check that unanswered or mismatched states are refused and that a ready-made DigestInfo is
 * signed without change.
 */
package ObnoRix.PDF;

import static ObnoRix.PDF.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TSBString;
import ObnoRix.Stubs.TElInProcessRemoteSigner;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.Test;

class AsyncSigningTest
{
	private static final KeyPair KEYS = TestCerts.keyPair();
	private static final X509Certificate CERT = TestCerts.certificate("CN=Remote Signer", KEYS, null, null, false);
	private static final TElInProcessRemoteSigner REMOTE = new TElInProcessRemoteSigner(KEYS.getPrivate(), CERT);

	private TElMemoryStream prepared;
	/**
	 * Each prepare moves the signing time on by a minute, so no two prepared files carry the same
	 * signing time.
	 */
	private long time = System.currentTimeMillis();

	/** Prepares a signature whose key is elsewhere; answers the state, with the file in prepared. */
	private TElDCAsyncState prepare(TSBDCAsyncSignMethod Method) throws Exception
	{
		TElX509Certificate cert = new TElX509Certificate(null);
		cert.loadFromBuffer(CERT.getEncoded());
		TElMemoryCertStorage storage = new TElMemoryCertStorage();
		storage.add(cert, false);
		TElPDFDocument doc = TestDoc.open(classic(bodies(), ""));
		TElPDFSignature sig = doc.getSignatureEntry(doc.addSignature());
		sig.setHandler(SignatureTest.handler(TSBPDFPublicKeySignatureType.pstPKCS7SHA1, true, 28932, storage));
		sig.setSignatureType((short)1);
		sig.setInvisible(true);
		sig.setSigningTime(new Date(time += 60000));
		// Keeps the stream the document writes into, for later completion. The cast holds only if
		// the opened document writes into a memory stream.
		prepared = (TElMemoryStream)doc.FRealStream;
		return TestDoc.initiateAsyncOperation(doc, Method, bytes("user data"));
	}

	private static TElPDFPublicKeySecurityHandler completer()
	{
		TElPDFPublicKeySecurityHandler h = new TElPDFPublicKeySecurityHandler();
		h.setSignatureType(TSBPDFPublicKeySignatureType.pstPKCS7SHA1);
		return h;
	}

	@Test
	void signsElsewhereWithEachMethod() throws Exception
	{
		for (TSBDCAsyncSignMethod method : TSBDCAsyncSignMethod.values())
		{
			TElDCAsyncState travelled = new TElDCAsyncState();
			// The state goes through saveToBuffer and loadFromBuffer into a new object, as if sent
			// elsewhere, so only its serialised form reaches the signer.
			travelled.loadFromBuffer(prepare(method).saveToBuffer());
			REMOTE.answer(travelled);
			assertEquals("user data", text(TElPDFDocument.extractAdditionalDataFromAsyncState(completer(), travelled)));
			// A new, empty document completes the signature, so nothing from the preparing
			// document is needed.
			new TElPDFDocument().completeAsyncOperation(prepared, travelled, completer());
			// The method name is the failure message, showing which sign method broke.
			assertTrue(TestDoc.validate(TestDoc.open(TestPdf.content(prepared)).getSignatureEntry(0), false), method.toString());
		}
	}

	@Test
	void refusesUnansweredOrForeignState() throws Exception
	{
		TElDCAsyncState unanswered = prepare(TSBDCAsyncSignMethod.asmPKCS1);
		assertThrows(EElPDFError.class, () -> new TElPDFDocument().completeAsyncOperation(prepared, unanswered, completer()));
		TElDCAsyncState foreign = prepare(TSBDCAsyncSignMethod.asmPKCS1);
		REMOTE.answer(foreign);
		// This prepare replaces the prepared file, so the answered state now belongs to a
		// different file and must be refused.
		prepare(TSBDCAsyncSignMethod.asmPKCS1);
		assertThrows(EElPDFError.class, () -> new TElPDFDocument().completeAsyncOperation(prepared, foreign, completer()));
	}

	@Test
	void signsAHashAlreadyInADigestInfoAsItIs() throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes("data"));
		byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded("DER");
		TElDCAsyncState travelled = new TElDCAsyncState();
		travelled.loadFromBuffer(SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", digestInfo, 28932, true,
			null, null, new TSBString()).saveToBuffer());
		REMOTE.answer(travelled);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KEYS.getPublic());
		verifier.update(bytes("data"));
		// The check verifies SHA256withRSA over the raw data. It passes only if the signer signed
		// the given DigestInfo as is, without wrapping it again.
		assertTrue(verifier.verify(((TElDCOperationResponseMessage)travelled.findMessageByType(TElDCOperationResponseMessage.class)).getOperationResult()));
	}
}
