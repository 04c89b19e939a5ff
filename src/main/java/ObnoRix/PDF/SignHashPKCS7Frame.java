/*
 * Bundles the signing handler with its message signer for static attribute-building helpers.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElMessageSigner;

public class SignHashPKCS7Frame {

    public TElPDFPublicKeySecurityHandler owner;
    public TElMessageSigner signer;
    public TElMessageSigner hiddenSigner;

    public SignHashPKCS7Frame() {
    }
}
