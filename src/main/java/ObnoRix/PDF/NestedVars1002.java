package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Holds no fields of its own; an instance carries only what FpcBaseRecordType supplies.
 */
final class NestedVars1002 extends FpcBaseRecordType {


        public NestedVars1002 () {}

}
