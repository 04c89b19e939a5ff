/*
 * Record type holding only a TElPDFXRefs reference in $self, null until set.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars479 extends FpcBaseRecordType {
    public TElPDFXRefs $self;

        public NestedVars479 () {}

}
