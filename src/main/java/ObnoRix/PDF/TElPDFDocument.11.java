package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import java.util.Date;

public class TElPDFDocument extends TSBBaseObject {

    /**
     * Builds the appearance content stream for a signature widget. TemplateBegin takes the
     * background and scale values, TemplateMainText the default caption block, TemplateCustomText
     * each custom text item, and TemplateEnd closes the stream. Vertical layout uses CurPos as a
     * baseline that only moves downward.
     */
    public static final String $preCalculateSignatures$3913$insertCustomSignatureStrings($SBPDF$$_fpc_nestedvars$1464 nestedVars, TElPDFSignature Sig, String TemplateBegin, String TemplateEnd, String TemplateMainText, String TemplateCustomText) {
        String result = "";
        String Header = "";
        String TimestampPart = "";
        String SignerInfo = "";
        String FormSignerInfo = "";
        String Alg = "";
        String temp = "";
        String Background = "";
        String SignerCaption = "";
        String AlgorithmCaption = "";
        String TitlePart = "";
        String TimestampTm = "";
        String SignerTitleTm = "";
        String SignerTextTm = "";
        String AlgorithmTitleTm = "";
        String AlgorithmTextTm = "";
        String tt = "";
        double TitleFontSize = 0.0;
        double TimestampFontSize = 0.0;
        double SectionTitleFontSize = 0.0;
        double SectionTextFontSize = 0.0;
        int CurPos = 0;
        int CurWidth = 0;
        int TemplW = 0;
        int TemplH = 0;
        int i = 0;
        int count = 0;
        double sx = 0.0;
        double sy = 0.0;
        double bx = 0.0;
        double by = 0.0;
        double fx = 0.0;
        double fy = 0.0;
        TElPDFSignatureWidgetText data = null;
        Date st = null;
        result = SBStrUtils.EmptyString;
        try {

            // For a rotation of 90 or 270 the widget's width and height are swapped, so the layout
            // is computed in the unrotated frame.
            if ((Sig.getWidgetProps().getRotate() % 180) != 90) {
                TemplW = nestedVars.WidgetWidth;
                TemplH = nestedVars.WidgetHeight;
            } else {
                TemplW = nestedVars.WidgetHeight;
                TemplH = nestedVars.WidgetWidth;
            }


            if (!Sig.getWidgetProps().getAutoText()) {
                Header = Sig.getWidgetProps().getHeader();
                SignerInfo = Sig.getWidgetProps().getSignerInfo();
                Alg = Sig.getWidgetProps().getAlgorithmInfo();
            } else {
                if (Sig.getHandler() != null) {
                    // The single-element arrays act as out-parameters; their contents are copied
                    // back after the call.
                    String[] headerArr = new String[]{Header};
                    String[] signerInfoArr = new String[]{SignerInfo};
                    String[] algArr = new String[]{Alg};
                    boolean signatureInfo = Sig.getHandler().getSignatureInfo(headerArr, signerInfoArr, algArr);
                    Header = headerArr[0];
                    SignerInfo = signerInfoArr[0];
                    Alg = algArr[0];
                    // On failure the fallback captions replace whatever the handler wrote into the
                    // arrays.
                    if (!signatureInfo) {
                        Header = "UNKNOWN SIGNER";
                        SignerInfo = "Not available";
                        Alg = "Unknown";
                    }
                } else {
                    Header = "UNKNOWN SIGNER";
                    SignerInfo = "Not available";
                    Alg = "Unknown";
                }
            }


            // With explicit font sizes the text is not scaled (sx = sy = 1). Positions are instead
            // derived from the widget size against a 70-unit base.
            if (!Sig.getWidgetProps().getAutoFontSize()) {
                TitleFontSize = Sig.getWidgetProps().getTitleFontSize();
                TimestampFontSize = Sig.getWidgetProps().getTimestampFontSize();
                SectionTitleFontSize = Sig.getWidgetProps().getSectionTitleFontSize();
                SectionTextFontSize = Sig.getWidgetProps().getSectionTextFontSize();

                sx = 1.0;
                sy = 1.0;
                if (!Sig.getWidgetProps().getAutoStretchBackground()) {
                    bx = (Sig.getWidgetProps().getStretchX()) / 70.0;
                    by = (Sig.getWidgetProps().getStretchY()) / 70.0;
                } else {
                    // For example, TemplW = 140 gives bx = 2.0.
                    bx = 1.0f * TemplW / 70.0f;
                    by = 1.0f * TemplH / 70.0f;
                }
                // For example, TemplW = 140 gives fx = 132.0.
                fx = 66.0f * TemplW / 70.0f;
                fy = 66.0f * TemplH / 70.0f;

                // For example, TemplW = 140 and TemplH = 70 give CurWidth = 136 and CurPos = 66.
                CurWidth = new Double(Math.floor(68.0f * TemplW / 70.0f)).intValue();
                CurPos = new Double(Math.floor(66.0f * TemplH / 70.0f)).intValue();

            } else {
                // Fixed sizes for a 70-unit layout; sx and sy scale it to the widget.
                TitleFontSize = 8.77;
                TimestampFontSize = 4.89;
                SectionTitleFontSize = 7;
                SectionTextFontSize = 5;


                if (!Sig.getWidgetProps().getAutoSize()) {
                    // For example, TemplW = 134 and TemplH = 140 give sx = 2.0 and sy = 2.0.
                    sx = 1.0f * TemplW / 67.0f;
                    sy = 1.0f * TemplH / 70.0f;
                } else {
                    sx = 1.0;
                    sy = 1.0;
                }

                if (!Sig.getWidgetProps().getAutoStretchBackground()) {
                    bx = (Sig.getWidgetProps().getStretchX()) / 70.0;
                    by = (Sig.getWidgetProps().getStretchY()) / 70.0;
                } else {
                    bx = sx;
                    by = sy;
                }

                fx = 66;
                fy = 66;

                CurWidth = 70;
                CurPos = 70;
            }


            // The title line takes ceil(size) + 1 units. In the auto case this is 70 - 9 - 1 = 60.
            CurPos = CurPos - new Double(Math.ceil(TitleFontSize)).intValue() - 1;
            TitlePart = SBPDF.formatTransformationMatrix(TitleFontSize, TitleFontSize, 1.0, CurPos);


            if (!Sig.getWidgetProps().getShowTimestamp()) {
                TimestampPart = SBStrUtils.EmptyString;
                // The placeholder still gets a matrix, so the template's argument count stays the
                // same.
                TimestampTm = "0 0 0 0 0 0";
            } else {

                // The widget's own signing time overrides the signature's time unless it is empty.
                if (!SBUtils.isEmptyDateTime(Sig.getWidgetProps().getSigningTime())) {
                    st = Sig.getWidgetProps().getSigningTime();
                } else {
                    st = Sig.getSigningTime();
                }

                String dateCaptionFormat = Sig.getWidgetProps().getDateCaptionFormat();
                int dateCaptionFormatLen;
                if (dateCaptionFormat == null) {
                    dateCaptionFormatLen = 0;
                } else {
                    dateCaptionFormatLen = dateCaptionFormat.length();
                }
                // A null or empty format falls back to encodeWidgetDate.
                if (dateCaptionFormatLen != 0) {
                    String[] timestampArr = new String[]{TimestampPart};
                    SBUtils.dateTimeToString(timestampArr, 
                        Sig.getWidgetProps().getDateCaptionFormat(), st);
                    TimestampPart = timestampArr[0];
                } else {
                    TimestampPart = $preCalculateSignatures$3913$encodeWidgetDate(nestedVars, st);
                }


                // The timestamp is right-aligned by width and sits just below the title. In the
                // auto case x = 70 - 48.9 = 21.1 and y = 60 - 4.89 - 1.1 = 54.01.
                TimestampTm = SBPDF.formatTransformationMatrix(TimestampFontSize, TimestampFontSize, CurWidth - 10 * TimestampFontSize, CurPos - TimestampFontSize - 1.1);


            }

            int i1 = 0;

            i1 = new Double(Math.ceil(SectionTitleFontSize)).intValue();

            // The title height is subtracted again here, together with the section title. In the
            // auto case this gives 60 - 9 - 7 - 1 = 43.
            CurPos = CurPos - new Double(Math.ceil(TitleFontSize)).intValue() - i1 - 1;
            SignerTitleTm = SBPDF.formatTransformationMatrix(SectionTitleFontSize, SectionTitleFontSize, 1, CurPos);

            CurPos -= 2;

            SignerTextTm = SBPDF.formatTransformationMatrix(SectionTextFontSize, SectionTextFontSize, SectionTextFontSize, CurPos);

            FormSignerInfo = SBStrUtils.EmptyString;
            int i2 = 0;
            count = 0;

            // at most four CRLF-separated lines of signer info are shown
            while (true) {
                int signerInfoLen;
                if (SignerInfo == null) {
                    signerInfoLen = 0;
                } else {
                    signerInfoLen = SignerInfo.length();
                }
                if ((signerInfoLen > 0)) {
                    // The substring arithmetic treats positions as 1-based. For "ab\r\ncd", i2 is
                    // 3, temp becomes "ab" and the remainder is "cd". If no CRLF is found, the
                    // rest of the text becomes the last line.
                    i2 = SBStrUtils.stringIndexOf(SignerInfo, "\r\n");
                    int stringSubstringLen;
                    if (null == SignerInfo) {
                        stringSubstringLen = 0;
                    } else {
                        stringSubstringLen = SignerInfo.length();
                    }
                    if (i2 < 1) {
                        temp = SignerInfo;
                        SignerInfo = SBStrUtils.EmptyString;
                    } else {
                        temp = SBStrUtils.stringSubstring(SignerInfo, 1, i2 - 1);
                        SignerInfo = SBStrUtils.stringSubstring(SignerInfo, i2 + 2, stringSubstringLen - i2 - 1);
                    }

                    // Parentheses delimit PDF literal strings, so they are escaped before
                    // conversion.
                    temp = SBStrUtils.stringReplace(temp, "(", "\\(");
                    temp = SBStrUtils.stringReplace(temp, ")", "\\)");
                    FormSignerInfo = FormSignerInfo
                        + $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, temp, Sig.getWidgetProps()) + "Tj\r\n";

                    // Any text after the fourth line is dropped.
                    count++;
                    if (count == 4) {
                        break;
                    }

                    int signerInfoLen1;
                    if (SignerInfo == null) {
                        signerInfoLen1 = 0;
                    } else {
                        signerInfoLen1 = SignerInfo.length();
                    }

                    if ((signerInfoLen1 == 0)) {
                        break;
                    }

                    // T* moves to the next text line. It goes only between lines, never after the
                    // last one.
                    FormSignerInfo = FormSignerInfo + "T*\r\n";
                } else {
                    break;
                }
            }


            // Styles 0 and anything unrecognised get the same built-in vector background. Style 1
            // has no background. Style 2 uses a custom stream or an image.
            switch (Sig.getWidgetProps().getBackgroundStyle().fpcOrdinal()) {
                case 0:


                    Background = "q\r\n1.5 1 66.001 66.001 re\r\nW* n\r\nq\r\n" +

                    "0.6666718 0 0 0.6666718 1.4997559 0.3330841 cm\r\n" +

                    "0.83 0.9 0.9 rg\r\n" +

                    "0 i\r\n" +

                    "48.0 1.0 m\r\n" +

                    "96.0 48.0 l\r\n" +

                    "48.0 96.0 l\r\n" +

                    "1.0 48.0 l\r\n" +

                    "48.0 1.0 l\r\n" +

                    "55.0 16.0 m\r\n" +

                    "87.0 48.0 l\r\n" +

                    "55.0 80.0 l\r\n" +

                    "24.0 48.0 l\r\n" +

                    "55.0 16.0 l\r\n" +

                    "h\r\n" +

                    "f*\r\n" +

                    "55.0 26.0 m\r\n" +

                    "77.0 48.0 l\r\n" +

                    "55.0 70.0 l\r\n" +

                    "47.0 62.0 l\r\n" +

                    "61.5 48.0 l\r\n" +

                    "47.0 34.0 l\r\n" +

                    "55.0 26.0 l\r\n" +

                    "h\r\n" +

                    "f\r\n" +

                    "Q\r\n" +

                    "Q\r\n" +

                    "\r\n";

                    break;
                case 1:
                    Background = "";
                    break;
                case 2:


                    if (!((Sig.getWidgetProps().getCustomBackgroundContentStream() == null ? 0 : Sig.getWidgetProps().getCustomBackgroundContentStream().length()) > 0)) {
                        // With no custom content stream, the XObject resource named SBBgImg is
                        // drawn, scaled to 66 x 66.
                        Background = "q 66 0 0 66 0 0 cm /SBBgImg Do Q\r\n";
                    } else {
                        Background = Sig.getWidgetProps().getCustomBackgroundContentStream();
                    }

                    break;

                default:

                    Background = "q\r\n1.5 1 66.001 66.001 re\r\nW* n\r\nq\r\n" +

                    "0.6666718 0 0 0.6666718 1.4997559 0.3330841 cm\r\n" +

                    "0.83 0.9 0.9 rg\r\n" +

                    "0 i\r\n" +

                    "48.0 1.0 m\r\n" +

                    "96.0 48.0 l\r\n" +

                    "48.0 96.0 l\r\n" +

                    "1.0 48.0 l\r\n" +

                    "48.0 1.0 l\r\n" +

                    "55.0 16.0 m\r\n" +

                    "87.0 48.0 l\r\n" +

                    "55.0 80.0 l\r\n" +

                    "24.0 48.0 l\r\n" +

                    "55.0 16.0 l\r\n" +

                    "h\r\n" +

                    "f*\r\n" +

                    "55.0 26.0 m\r\n" +

                    "77.0 48.0 l\r\n" +

                    "55.0 70.0 l\r\n" +

                    "47.0 62.0 l\r\n" +

                    "61.5 48.0 l\r\n" +

                    "47.0 34.0 l\r\n" +

                    "55.0 26.0 l\r\n" +

                    "h\r\n" +

                    "f\r\n" +

                    "Q\r\n" +

                    "Q\r\n" +

                    "\r\n";
                    break;
            }


            AlgorithmCaption = Sig.getWidgetProps().getAlgorithmCaption();
            SignerCaption = Sig.getWidgetProps().getSignerCaption();

            AlgorithmCaption = SBStrUtils.stringReplace(AlgorithmCaption, "(", "\\(");
            AlgorithmCaption = SBStrUtils.stringReplace(AlgorithmCaption, ")", "\\)");

            SignerCaption = SBStrUtils.stringReplace(SignerCaption, "(", "\\(");
            SignerCaption = SBStrUtils.stringReplace(SignerCaption, ")", "\\)");


            i1 = new Double(Math.ceil(SectionTitleFontSize)).intValue();
            // Five section-text lines are reserved below the signer title: four for signer info
            // plus one spare. In the auto case this gives 41 - 25 - 7 - 1 = 8.
            CurPos = CurPos - (new Double(Math.ceil(SectionTextFontSize) * 5)).intValue() - i1 - 1;
            AlgorithmTitleTm = SBPDF.formatTransformationMatrix(SectionTitleFontSize, SectionTitleFontSize, 1, CurPos);


            // In the auto case this leaves 8 - 5 - 2 = 1 as the algorithm text baseline.
            CurPos -= (new Double(Math.ceil(SectionTextFontSize)).intValue()) + 2;

            AlgorithmTextTm = SBPDF.formatTransformationMatrix(SectionTextFontSize, SectionTextFontSize, SectionTextFontSize, CurPos);


            // The argument order must match TemplateBegin's placeholders. fx and fy are passed
            // twice.
            result = SBStrUtils.format(TemplateBegin, new Object[]{bx, by, Background, sx, sy, fx, fy, fx, fy});

            if (!Sig.getWidgetProps().getHideDefaultText()) {

                // The argument order must match TemplateMainText. FormSignerInfo is not converted
                // here because each of its lines was already converted.
                result = result + SBStrUtils.format(TemplateMainText, new Object[]{TitlePart, $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, Header, Sig.getWidgetProps()), TimestampTm, $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, TimestampPart, Sig.getWidgetProps()), SignerTitleTm, $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, SignerCaption, Sig.getWidgetProps()), SignerTextTm, FormSignerInfo, AlgorithmTitleTm, $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, AlgorithmCaption, Sig.getWidgetProps()), AlgorithmTextTm, $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, Alg, Sig.getWidgetProps())});
            }


            // i holds the last index, so an empty list skips the loop.
            for (i2 = 0, 
                i = Sig.getWidgetProps().getCustomText().getCount() - 1; i2 <= i; i2++) {
                data = Sig.getWidgetProps().getCustomText().tElPDFSignatureWidgetTextList$TextData$public$getter$552(i2);
                int dataCustomDataLen;
                String dataCustomData = data.getCustomData();
                if (dataCustomData == null) {
                    dataCustomDataLen = 0;
                } else {
                    dataCustomDataLen = dataCustomData.length();
                }
                if ((dataCustomDataLen > 0)) {
                    // Custom data is appended as raw content-stream text, with no escaping or
                    // conversion.
                    result = result + data.getCustomData();
                }

                int dataTextLen;
                String dataText = data.getText();
                if (dataText == null) {
                    dataTextLen = 0;
                } else {
                    dataTextLen = dataText.length();
                }
                if ((dataTextLen > 0)) {
                    tt = SBStrUtils.stringReplace(data.getText(), "(", "\\(");
                    tt = SBStrUtils.stringReplace(tt, ")", "\\)");

                    result = result + SBStrUtils.format(TemplateCustomText, new Object[]{data.getFontResourceName(), SBPDF.formatTransformationMatrix(data.getFontSizeX(), data.getFontSizeY(), data.getX(), data.getY()), $preCalculateSignatures$3913$convertTextToPDFString(nestedVars, tt, Sig.getWidgetProps())});
                }
            }

            // TemplateEnd is appended even when the default text is hidden.
            result = result + TemplateEnd;
        } finally {
            // These calls run even when an exception escapes. The returned result is not among
            // them.
            SBUtils.releaseString(new String[]{Header});
            SBUtils.releaseString(new String[]{TimestampPart});
            SBUtils.releaseString(new String[]{SignerInfo});
            SBUtils.releaseString(new String[]{FormSignerInfo});
            SBUtils.releaseString(new String[]{Alg});
            SBUtils.releaseString(new String[]{Background});
            SBUtils.releaseString(new String[]{SignerCaption});
            SBUtils.releaseString(new String[]{AlgorithmCaption});
            SBUtils.releaseString(new String[]{TitlePart});
            SBUtils.releaseString(new String[]{TimestampTm});
            SBUtils.releaseString(new String[]{SignerTitleTm});
            SBUtils.releaseString(new String[]{SignerTextTm});
            SBUtils.releaseString(new String[]{AlgorithmTitleTm});
            SBUtils.releaseString(new String[]{AlgorithmTextTm});
            SBUtils.releaseString(new String[]{temp});
            SBUtils.releaseString(new String[]{tt});
        }
        return result;
    }

}
