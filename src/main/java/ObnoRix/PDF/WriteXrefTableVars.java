/*
 * Record type holding an ArrayList ar and a TElStream f, with no $self reference.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseRecordType;

final class WriteXrefTableVars extends FpcBaseRecordType {
    public ArrayList ar;
    public TElStream f;

        public WriteXrefTableVars () {}

}
