/*
 * Record type holding a TElPDFPublicKeySecurityHandler $self and Signer, which has a same-typed
 * twin, $hiddenSigner.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElMessageSigner;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars151 extends FpcBaseRecordType {
    public TElPDFPublicKeySecurityHandler $self;
    public TElMessageSigner Signer;
    public TElMessageSigner $hiddenSigner;

        public NestedVars151 () {}

}
