package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Declares no fields, so any instance carries only the FpcBaseRecordType base state.
 */
final class NestedVars1013 extends FpcBaseRecordType {


        public NestedVars1013 () {}

}
