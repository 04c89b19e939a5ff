/*
 * Record type with no fields; only a no-argument constructor is declared.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class GenerateStreamEncryptionKeyVars extends FpcBaseRecordType {


        public GenerateStreamEncryptionKeyVars () {}

}
