package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * parentFrame links to a PreCalculateSignaturesVars record; reads through it throw NullPointerException while
 * it is null.
 */
final class CreateSignatureWidgetAppearanceVars extends FpcBaseRecordType {
    public PreCalculateSignaturesVars $parentfp;

        public CreateSignatureWidgetAppearanceVars () {}

}
