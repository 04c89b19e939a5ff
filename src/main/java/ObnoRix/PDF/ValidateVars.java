/*
 * Record type holding only a TElPDFSignature reference in $self, null until set.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class ValidateVars extends FpcBaseRecordType {
    public TElPDFSignature $self;

        public ValidateVars () {}

}
