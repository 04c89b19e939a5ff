/*
 * Record type holding Processed, Dictionary and a TElPDFDocument $self. Processed has a same-typed
 * twin, $hiddenProcessed, while Dictionary has none.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseRecordType;

final class ExtractSignatureInformationVars extends FpcBaseRecordType {
    public ArrayList Processed;
    public TElPDFDictionary Dictionary;
    public TElPDFDocument $self;
    public ArrayList $hiddenProcessed;

        public ExtractSignatureInformationVars () {}

}
