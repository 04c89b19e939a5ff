package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject {

    /**
     * Builds a PDF string literal in one of three ways, checked in this order: auto-adjusted
     * encoding, hex UTF-16, or plain text passed through the ANSI conversion handler if one is
     * set.
     */
    public static final String $preCalculateSignatures$3913$convertTextToPDFString($SBPDF$$_fpc_nestedvars$1464 parentFp, String str, TElPDFSignatureWidgetProps p) {
        String result = "";
        String s = "";
        int i = 0;
        int k = 0;
        int enc_unicode = 0;
        result = SBStrUtils.EmptyString;
        if (p.getAutoAdjustEncoding()) {
            s = str;
            i = 1;
            // The loop also ends once EncodingCount is no longer below the EncodingDiff length, so
            // any remaining characters are not written.
            while (i <= (s == null ? 0 : (s.length()))
                    && (parentFp.EncodingDiff != null ? parentFp.EncodingDiff.length : 0) > parentFp.EncodingCount) {
                // The index goes in as a one-element array because only the callee moves i
                // forward; the loop never increments it, so the callee must advance it every time.
                int[] index = new int[] {i};
                enc_unicode = $preCalculateSignatures$3913$utf16ToUCS(parentFp, s, index);
                i = index[0];
                // characters decoded as 65535 are dropped
                if (enc_unicode != 65535) {
                    // The unsigned compare sends negative values to the encoding-difference
                    // branch, not the literal branch.
                    if (Integer.compareUnsigned(enc_unicode, 128) < 0) {
                        result = (result) + ((char) (enc_unicode));
                    } else {
                        // characters above 127 are written as their position in the encoding differences
                        for (k = 0; k <= parentFp.EncodingCount - 1; k++) {
                            if (parentFp.EncodingDiff[k] == enc_unicode) {
                                // Code = position + 128, e.g. a match at EncodingDiff[2] writes
                                // char 130. There is no break, so a value listed twice writes one
                                // code per match.
                                result = (result) + ((char) (k + 128));
                            }
                        }
                    }
                }
            }
            result = "(" + (result) + ")";
            return result;
        }
        if (p.FSaveStringsInUnicodeEncoding) {
            s = str;
            for (i = 1; i <= (s == null ? 0 : (s.length())); i++) {
                // Each UTF-16 unit becomes four hex digits, e.g. 'A' gives "0041". A surrogate
                // pair gives two groups.
                result = (result) + (SBUtils.intToHex(s.charAt(i - 1), 4));
            }
            result = "<" + (result) + ">";
            return result;
        }
        if (((TSBPDFConvertStringToAnsiEvent) p.FOnConvertStringToAnsi).method.code == null) {
            // With no handler set, the text is used unchanged.
            result = str;
        } else {
            result = SBUtils.stringOfBytes(((TSBPDFConvertStringToAnsiEvent) p.FOnConvertStringToAnsi).invoke(parentFp.$self, str));
        }
        result = "(" + (result) + ")";
        return result;
    }

    /**
     * Generates width information for simple font
     *
     * @param sig        The signature
     * @param simpleFont Simple  font to generate width info for
     */
    public static final void $preCalculateSignatures$3913$generateSimpleFontGlyphWidths($SBPDF$$_fpc_nestedvars$1464 parentFp, TElPDFSignature sig, TElPDFSimpleFont simpleFont) {
        TSBInteger glyphWidth = new TSBInteger();
        int[] glyphWidths = new int[0];
        short[] Widths = new short[0];
        TSBPDFStandardType1Font s = TSBPDFStandardType1Font.psfUnknown;
        int i = 0;
        s = SBPDF.getPDFStandardType1Font(((TElPDFCustomFont) simpleFont).getBaseFont());
        int[][] lengthHolder;
        // For ordinals 0, 13 and 14, widths come only from the handler. Without one, the font's
        // widths are left as they are.
        switch (s.fpcOrdinal()) {
        case 0:
        case 13:
        case 14:
            if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code == null) {
                return;
            }
            simpleFont.setFirstChar(parentFp.FirstChar);
            simpleFont.setLastChar((128 + (parentFp.EncodingCount - 1)));
            lengthHolder = new int[][] {glyphWidths};
            // Length = 128 + EncodingCount - FirstChar, e.g. FirstChar 32 and EncodingCount 3 give
            // 99 entries and LastChar 130. Codes FirstChar..127 fill the front, and the difference
            // entries fill from index 128 - FirstChar. This needs FirstChar to be at most 128.
            SBUtils.setLength(lengthHolder, (128 + ((parentFp.EncodingCount - 1))) - (parentFp.FirstChar) + 1);
            glyphWidths = lengthHolder[0];
            for (i = parentFp.FirstChar; i <= 127; i++) {
                // Reset to 0 before each call, so a handler that sets nothing leaves a width of 0.
                TSBInteger.assign(0).fpcDeepCopy(glyphWidth);
                ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, i, glyphWidth);
                glyphWidths[i - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
            }
            for (i = 0; i <= parentFp.EncodingCount - 1; i++) {
                TSBInteger.assign(0).fpcDeepCopy(glyphWidth);
                ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, parentFp.EncodingDiff[i], glyphWidth);
                glyphWidths[i + 128 - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
            }
            simpleFont.setWidths(glyphWidths);

            break;
        default:
            simpleFont.setFirstChar(parentFp.FirstChar);
            simpleFont.setLastChar((128 + (parentFp.EncodingCount - 1)));
            lengthHolder = new int[][] {glyphWidths};
            SBUtils.setLength(lengthHolder, (128 + ((parentFp.EncodingCount - 1))) - (parentFp.FirstChar) + 1);
            glyphWidths = lengthHolder[0];
            if (!system.fpc_enumset_from_string(TSBPDFStandardType1Font.psfUnknown, "\u1248").contains(s)) {
                switch (s.fpcOrdinal()) {
                case 1:
                    Widths = (short[]) SBPDF.Helvetica_FontGlyphWidths;
                    break;
                case 2:
                    Widths = (short[]) SBPDF.TimesRoman_FontGlyphWidths;
                    break;
                case 4:
                    Widths = (short[]) SBPDF.HelveticaBold_FontGlyphWidths;
                    break;
                case 5:
                    Widths = (short[]) SBPDF.TimesBold_FontGlyphWidths;
                    break;
                case 7:
                    Widths = (short[]) SBPDF.HelveticaOblique_FontGlyphWidths;
                    break;
                case 8:
                    Widths = (short[]) SBPDF.TimesItalic_FontGlyphWidths;
                    break;
                case 10:
                    Widths = (short[]) SBPDF.HelveticaBoldOblique_FontGlyphWidths;
                    break;
                case 11:
                    Widths = (short[]) SBPDF.TimesBoldItalic_FontGlyphWidths;
                    break;
                default:
                    Widths = new short[0];
                    break;
                }
                for (i = parentFp.FirstChar; i <= 127; i++) {
                    // The table width is the default, and the handler may overwrite it. The &
                    // 0xffff reads the short as unsigned.
                    TSBInteger.assign(SBPDF.getFontGlyphWidth(Widths, i) & 0xffff).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)  ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, i, glyphWidth);
                    glyphWidths[i - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
                for (i = 0; i <= parentFp.EncodingCount - 1; i++) {
                    // Width is looked up by the EncodingDiff value, not by its code 128 + i.
                    TSBInteger.assign(SBPDF.getFontGlyphWidth(Widths, parentFp.EncodingDiff[i]) & 0xffff).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)  ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, parentFp.EncodingDiff[i], glyphWidth);
                    glyphWidths[i + 128 - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
            } else {
                // every glyph of these fonts gets the same width of 600
                for (i = parentFp.FirstChar; i <= 127; i++) {
                    TSBInteger.assign(600).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)   ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, i, glyphWidth);
                    glyphWidths[i - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
                for (i = 0; i <= parentFp.EncodingCount - 1; i++) {
                    TSBInteger.assign(600).fpcDeepCopy(glyphWidth);
                    if (((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).method.code != null)  ((TSBPDFLookupGlyphWidthEvent) sig.getWidgetProps().FOnLookupGlyphWidth).invoke(parentFp.$self, parentFp.EncodingDiff[i], glyphWidth);
                    glyphWidths[i + 128 - parentFp.FirstChar] = TSBInteger.assign(glyphWidth);
                }
            }
            simpleFont.setWidths(glyphWidths);

            break;
        }
    }

}
