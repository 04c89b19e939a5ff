/*
 * Carries the handler being loaded into the static certificate-loading helper.
 */
package ObnoRix.PDF;

public class SignatureLoadFrame {

    public TElPDFPublicKeySecurityHandler owner;

    public SignatureLoadFrame() {
    }
}
