package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner starts null; nothing in this class assigns it.
 */
final class NestedVars1465 extends FpcBaseRecordType {
    public TElPDFDocument $self;

        public NestedVars1465 () {}

}
