/*
 * Record type holding two boolean flags, both false until set, plus a TElPDFDocument $self.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars1460 extends FpcBaseRecordType {
    public boolean IncludeStrings;
    public boolean IncludeStreams;
    public TElPDFDocument $self;

        public NestedVars1460 () {}

}
