/*
 * Record type whose only state is a TElPDFDocument reference held in $self.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class InsertActualSignatureInformationVars extends FpcBaseRecordType {
    public TElPDFDocument $self;

        public InsertActualSignatureInformationVars () {}

}
