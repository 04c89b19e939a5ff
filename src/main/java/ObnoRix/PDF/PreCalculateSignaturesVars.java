/*
 * Record type holding a TElPDFDocument $self plus widget size, encoding and object fields.
 * AcroForm, Page, WidgetWidth, WidgetHeight, EncodingCount, FirstChar and EncodingDiff each have a
 * same-typed $hidden twin.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class PreCalculateSignaturesVars extends FpcBaseRecordType {
    public TElPDFDocument $self;
    public int EncodingCount;
    /**
     * The array fields start as null and the int fields start at zero until assigned.
     */
    public int[] EncodingDiff;
    public int FirstChar;
    public int WidgetHeight;
    public int WidgetWidth;
    public TElPDFObject AcroForm;
    public TElPDFObject Page;
    public TElPDFObject $hiddenAcroForm;
    public TElPDFObject $hiddenPage;
    public int $hiddenWidgetWidth;
    public int $hiddenWidgetHeight;
    public int $hiddenEncodingCount;
    public int $hiddenFirstChar;
    public int[] $hiddenEncodingDiff;

        public PreCalculateSignaturesVars () {}

}
