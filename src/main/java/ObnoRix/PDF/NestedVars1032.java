/*
 * Record type holding only a TElPDFSecurityHandler reference in $self.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars1032 extends FpcBaseRecordType {
    public TElPDFSecurityHandler $self;

        public NestedVars1032 () {}

}
