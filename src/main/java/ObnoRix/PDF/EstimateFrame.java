/*
 * Carries the owning handler into the static revocation-size measurement helper.
 */
package ObnoRix.PDF;

public class EstimateFrame {

    public TElPDFPublicKeySecurityHandler owner;

    public EstimateFrame() {
    }
}
