/*
 * Record type with a TElPDFDocument $self plus Processed, Removed and Changed. Each of those three
 * is paired with a same-typed $hidden-prefixed twin.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars1462 extends FpcBaseRecordType {
    public ArrayList Processed;
    public TElPDFDocument $self;
    public ArrayList Removed;
    public boolean Changed;
    public ArrayList $hiddenProcessed;
    public ArrayList $hiddenRemoved;
    public boolean $hiddenChanged;

        public NestedVars1462 () {}

}
