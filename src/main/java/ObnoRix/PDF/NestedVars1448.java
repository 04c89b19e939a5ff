package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner starts null; it must be assigned before anything reads through it.
 */
final class NestedVars1448 extends FpcBaseRecordType {
    public TElPDFDocument $self;

        public NestedVars1448 () {}

}
