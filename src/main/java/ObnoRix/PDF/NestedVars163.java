/*
 * Record type holding only a TElPDFPublicKeySecurityHandler reference in $self.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars163 extends FpcBaseRecordType {
    public TElPDFPublicKeySecurityHandler $self;

        public NestedVars163 () {}

}
