/*
 * Record type holding a TElPDFPublicKeySecurityHandler $self and Verifier, which has a same-typed
 * twin, $hiddenVerifier.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElMessageVerifier;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars149 extends FpcBaseRecordType {
    public TElMessageVerifier Verifier;
    public TElPDFPublicKeySecurityHandler $self;
    public TElMessageVerifier $hiddenVerifier;

        public NestedVars149 () {}

}
