/*
 * Record type whose only state is a TElPDFDocument reference held in $self.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class ExtractFileSignatureInformationVars extends FpcBaseRecordType {
    public TElPDFDocument $self;

        public ExtractFileSignatureInformationVars () {}

}
