/*
 * Record type with a TElStream f and a TElPDFFile $self. The eof and c fields each have a
 * same-typed $hidden twin.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseRecordType;

final class Read1ObjVars extends FpcBaseRecordType {
    public boolean eof;
    public byte[] c;
    public TElStream f;
    public TElPDFFile $self;
    public boolean $hiddeneof;
    public byte[] $hiddenc;

        public Read1ObjVars () {}

}
