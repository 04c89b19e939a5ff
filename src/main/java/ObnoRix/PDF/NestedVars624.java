/*
 * Holds one java.util.Date in D. Date is mutable, so anyone sharing the reference sees its
 * changes.
 */
package ObnoRix.PDF;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars624 extends FpcBaseRecordType {
    public Date D;

        public NestedVars624 () {}

}
