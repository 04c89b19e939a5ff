/*
 * Bundles the validating handler with its message verifier so static helpers can read both.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElMessageVerifier;

public class HashValidationFrame {

    public TElPDFPublicKeySecurityHandler owner;
    public TElMessageVerifier verifier;
    public TElMessageVerifier hiddenVerifier;

    public HashValidationFrame() {
    }
}
