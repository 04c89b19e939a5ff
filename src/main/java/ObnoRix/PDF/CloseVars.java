/*
 * Record type holding only a TElPDFDocument reference in $self, null until assigned.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class CloseVars extends FpcBaseRecordType {
    public TElPDFDocument $self;

        public CloseVars () {}

}
