/*
 * Record type for reading state. The fields n, value, di, di_sp, n1 and n2 each have a same-typed
 * $hidden twin, while mode and the TElPDFArray a have none.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class ReadObjsVars extends FpcBaseRecordType {
    public int mode;
    public byte[] di_sp;
    public TElPDFArray a;
    public String di;
    public boolean value;
    public int n;
    public TElPDFReal n1;
    public TElPDFReal n2;
    public TElPDFReal $hiddenN1;
    public TElPDFReal $hiddenN2;
    public int $hiddenN;
    public boolean $hiddenValue;
    public String $hiddenDi;
    public byte[] $hiddenDi_sp;

        public ReadObjsVars () {}

}
