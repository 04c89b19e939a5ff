package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner is null until assigned, so reads through it fail until then.
 */
final class NestedVars1516 extends FpcBaseRecordType {
    public TElPDFDocument $self;

        public NestedVars1516 () {}

}
