package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Declares no fields; instances carry only the base record state.
 */
final class NestedVars1471 extends FpcBaseRecordType {


        public NestedVars1471 () {}

}
