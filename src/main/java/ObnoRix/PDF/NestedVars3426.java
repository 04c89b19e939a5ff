package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * parentFrame links to a NestedVars1464 record; reads through it throw NullPointerException while
 * it is null.
 */
final class NestedVars3426 extends FpcBaseRecordType {
    public NestedVars1464 $parentfp;

        public NestedVars3426 () {}

}
