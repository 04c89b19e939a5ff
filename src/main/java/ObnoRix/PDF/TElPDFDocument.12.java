package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFDocument extends TSBBaseObject {
  protected TElPDFFile FPDFFile;

  /**
   * Builds the signature widget's appearance. V's AP/N stream draws the FRM form. FRM draws the
   * layers n0 and n2, plus n1 and n3 only when ShowVisualStatus is set. The real content goes into
   * n2. ObjNum and GenNum are reused for every indirect object, so each createReference must
   * directly follow its own createIndirectObject.
   */
  public static final void $preCalculateSignatures$3913$createSignatureWidgetAppearance($SBPDF$$_fpc_nestedvars$1464 parentFrame, TElPDFSignature Sig, TElPDFDictionary V) {
    // Gives the helper streams access to the parent frame, which holds the widget size and the
    // encoding state.
    $SBPDF$$_fpc_nestedvars$3426 nestedVars = new $SBPDF$$_fpc_nestedvars$3426();
    String header = "";
    String signerInfo = "";
    String alg = "";
    String matrixText = "";
    TElPDFDictionary AP = null;
    TElPDFDictionary SubDict = null;
    TElPDFDictionary Resources = null;
    TElPDFDictionary Font = null;
    TElPDFStream AppStream = null;
    TElPDFStream FrmStream = null;
    TElPDFStream N0Stream = null;
    TElPDFStream N1Stream = null;
    TElPDFStream N2Stream = null;
    TElPDFStream N3Stream = null;
    int ObjNum = 0;
    int GenNum = 0;
    int i = 0;
    int last = 0;
    // out-parameter holders for createIndirectObject
    int[] objNumRef = new int[1];
    int[] genNumRef = new int[1];
    TElPDFArray Matrix = null;
    TElPDFArray BBox = null;
    TElPDFArray ProcSet = null;
    TElPDFIndirect BGXObj = null;
    TElPDFDictionary XObjDict = null;
    TElPDFCustomFont CustomFont = null;
    TElPDFSimpleFont SimpleFont = null;
    TElPDFEncoding EncodingObject = null;
    TElPDFImage Img = null;
    boolean Found = false;

    nestedVars.$parentfp = parentFrame;

    ObjNum = 0;

    GenNum = 0;

    Found = false;

    try {
      AP = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      AP.setRender(true);

      // Drops any earlier AP, so a repeated call leaves one AP entry instead of a duplicate key.
      if (V.getItemByName("AP") != null) V.removeItemByName("AP");

      V.add(SBUtils.bytesOfString("AP"),AP);

      // create appearance stream

      AppStream = SBPDFCore.createStream(nestedVars.$parentfp.$self.FPDFFile);

      // createIndirectObject overwrites both holders. Copying back before createReference makes /N
      // point at this stream and not at a previously created object.
      objNumRef[0] = ObjNum;
      genNumRef[0] = GenNum;
      nestedVars.$parentfp.$self.createIndirectObject(AppStream, objNumRef, genNumRef);
      ObjNum = objNumRef[0];
      GenNum = genNumRef[0];

      AP.add(SBUtils.bytesOfString("N"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

      SBPDFCore.addNameObjectToDictionary(AppStream.getDict(),"Subtype","Form");

      Matrix = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      // Identity matrix [1 0 0 1 0 0], so the form is drawn unscaled at the widget origin.
      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      AppStream.getDict().add(SBUtils.bytesOfString("Matrix"),Matrix);

      SBPDFCore.addNameObjectToDictionary(AppStream.getDict(),"Type","XObject");

      BBox = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addRealObjectToArray(BBox,0);

      SBPDFCore.addRealObjectToArray(BBox,0);

      // BBox [0 0 WidgetWidth WidgetHeight] covers the whole widget, for example [0 0 200 50].
      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth);

      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight);

      AppStream.getDict().add(SBUtils.bytesOfString("BBox"),BBox);

      SBPDFCore.addIntObjectToDictionary(AppStream.getDict(),"FormType",1);

      // additional resources

      Resources = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      Resources.setRender(true);

      AppStream.getDict().add(SBUtils.bytesOfString("Resources"),Resources);

      // subdictionary

      SubDict = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      // frm stream

      FrmStream = SBPDFCore.createStream(nestedVars.$parentfp.$self.FPDFFile);

      objNumRef[0] = ObjNum;
      genNumRef[0] = GenNum;
      nestedVars.$parentfp.$self.createIndirectObject(FrmStream, objNumRef, genNumRef);
      ObjNum = objNumRef[0];
      GenNum = genNumRef[0];

      SubDict.add(SBUtils.bytesOfString("FRM"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

      SubDict.setRender(true);

      Resources.add(SBUtils.bytesOfString("XObject"),SubDict);

      ProcSet = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addNameObjectToArray(ProcSet,"PDF");

      Resources.add(SBUtils.bytesOfString("ProcSet"),ProcSet);

      // The top-level stream only draws FRM with an identity transform, and FRM composes the
      // layers.
      AppStream.setStream(SBUtils.bytesOfString("q 1 0 0 1 0 0 cm /FRM Do Q\r\n"));

      SBPDFCore.addNameObjectToDictionary(FrmStream.getDict(),"Subtype","Form");

      Matrix = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,1);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      SBPDFCore.addRealObjectToArray(Matrix,0);

      FrmStream.getDict().add(SBUtils.bytesOfString("Matrix"),Matrix);

      SBPDFCore.addNameObjectToDictionary(FrmStream.getDict(),"Type","XObject");

      BBox = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

      SBPDFCore.addRealObjectToArray(BBox,0);

      SBPDFCore.addRealObjectToArray(BBox,0);

      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth);

      SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight);

      FrmStream.getDict().add(SBUtils.bytesOfString("BBox"),BBox);

      SBPDFCore.addIntObjectToDictionary(FrmStream.getDict(),"FormType",1);

      // additional resources

      Resources = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      // Resources now names FRM's resource dictionary. The variable is reassigned again for n2
      // further down, so each add must stay in its own block.
      Resources.setRender(true);

      FrmStream.getDict().add(SBUtils.bytesOfString("Resources"),Resources);

      // subdictionary

      SubDict = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

      {
        // n0 stream

        N0Stream = $createSignatureWidgetAppearance$5497$$createSignatureWidgetAppearance$5497$createNStream(nestedVars);

        objNumRef[0] = ObjNum;
        genNumRef[0] = GenNum;
        nestedVars.$parentfp.$self.createIndirectObject(N0Stream, objNumRef, genNumRef);
        ObjNum = objNumRef[0];
        GenNum = genNumRef[0];

        SubDict.add(SBUtils.bytesOfString("n0"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

        if (Sig.getWidgetProps().getShowVisualStatus()) {
          // n1 stream

          N1Stream = $createSignatureWidgetAppearance$5497$$createSignatureWidgetAppearance$5497$createNStream(nestedVars);

          objNumRef[0] = ObjNum;
          genNumRef[0] = GenNum;
          nestedVars.$parentfp.$self.createIndirectObject(N1Stream, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];

          SubDict.add(SBUtils.bytesOfString("n1"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

          // The n1 content is only a comment line, so the layer draws nothing.
          N1Stream.setStream(SBUtils.bytesOfString("% DSBlank\r\n\r\n"));
        }

        // n2 stream

        N2Stream = SBPDFCore.createStream(nestedVars.$parentfp.$self.FPDFFile);

        objNumRef[0] = ObjNum;
        genNumRef[0] = GenNum;
        nestedVars.$parentfp.$self.createIndirectObject(N2Stream, objNumRef, genNumRef);
        ObjNum = objNumRef[0];
        GenNum = genNumRef[0];

        SubDict.add(SBUtils.bytesOfString("n2"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

        if (Sig.getWidgetProps().getShowVisualStatus()) {
          // n3 stream

          N3Stream = $createSignatureWidgetAppearance$5497$$createSignatureWidgetAppearance$5497$createNStream(nestedVars);

          objNumRef[0] = ObjNum;
          genNumRef[0] = GenNum;
          nestedVars.$parentfp.$self.createIndirectObject(N3Stream, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];

          SubDict.add(SBUtils.bytesOfString("n3"),nestedVars.$parentfp.$self.createReference(ObjNum,GenNum));

          N3Stream.setStream(SBUtils.bytesOfString("% DSUnknown\r\n\r\n"));
        }

        SubDict.setRender(true);

        Resources.add(SBUtils.bytesOfString("XObject"),SubDict);

        ProcSet = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        SBPDFCore.addNameObjectToArray(ProcSet,"PDF");

        Resources.add(SBUtils.bytesOfString("ProcSet"),ProcSet);

        // Without visual status, only n0 and n2 exist. Naming /n1 or /n3 here would reference
        // XObjects that were never added.
        if (!(Sig.getWidgetProps().getShowVisualStatus())) FrmStream.setStream(SBUtils.bytesOfString("q 1 0 0 1 0 0 cm /n0 Do Q\r\nq 1 0 0 1 0 0 cm /n2 Do Q\r\n\r\n"));
        else {
          // A null or empty custom matrix falls back to quarter scale at the origin. Custom text
          // is inserted verbatim into the content stream, so it must be six numbers in PDF syntax.
          if ((Sig.getWidgetProps().getCustomVisualStatusMatrix() == null ? 0 : Sig.getWidgetProps().getCustomVisualStatusMatrix().length()) <= 0) matrixText = "0.25 0 0 0.25 0 0";
          else matrixText = Sig.getWidgetProps().getCustomVisualStatusMatrix();

          {
            String joinedText = "";

            // With the default matrix, the status layers are drawn as "q 0.25 0 0 0.25 0 0 cm /n1
            // Do Q". n0 and n2 stay at identity.
            joinedText = "q 1 0 0 1 0 0 cm /n0 Do Q\r\nq " + matrixText + " cm /n1 Do Q\r\n" + "q 1 0 0 1 0 0 cm /n2 Do Q\r\n" + "q " + matrixText + " cm /n3 Do Q\r\n\r\n";

            FrmStream.setStream(SBUtils.bytesOfString(joinedText));
          }

        }

        N0Stream.setStream(SBUtils.bytesOfString("% DSBlank\r\n\r\n"));

        SBPDFCore.addNameObjectToDictionary(N2Stream.getDict(),"Subtype","Form");

        Matrix = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        // Rotates n2 into the widget, with x' = a*x + c*y + e and y' = b*x + d*y + f. For 90, [0
        // -1 1 0 0 H] maps (0,0) to (0,H). Any Rotate other than exactly 90, 180 or 270 gets the
        // identity.
        if (Sig.getWidgetProps().getRotate() == 90) {
          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetHeight);
        } else if (Sig.getWidgetProps().getRotate() == 180) {
          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetWidth);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetHeight);
        } else if (Sig.getWidgetProps().getRotate() == 270) {
          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,-1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,nestedVars.$parentfp.WidgetWidth);

          SBPDFCore.addRealObjectToArray(Matrix,0);
        } else {
          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,1);

          SBPDFCore.addRealObjectToArray(Matrix,0);

          SBPDFCore.addRealObjectToArray(Matrix,0);
        }

        N2Stream.getDict().add(SBUtils.bytesOfString("Matrix"),Matrix);

        SBPDFCore.addNameObjectToDictionary(N2Stream.getDict(),"Type","XObject");

        BBox = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        // The n2 BBox is inset by 1 on every side. For W=200 and H=50 it is [1 1 199 49]
        // unrotated, or [1 1 49 199] when Rotate%180 is exactly 90. Width and height swap because
        // the rotated content's axes are exchanged.
        SBPDFCore.addRealObjectToArray(BBox,1);

        SBPDFCore.addRealObjectToArray(BBox,1);

        if (Sig.getWidgetProps().getRotate()%180 != 90) {
          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth - 1);

          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight - 1);
        } else {
          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetHeight - 1);

          SBPDFCore.addRealObjectToArray(BBox,nestedVars.$parentfp.WidgetWidth - 1);
        }

        N2Stream.getDict().add(SBUtils.bytesOfString("BBox"),BBox);

        SBPDFCore.addIntObjectToDictionary(N2Stream.getDict(),"FormType",1);

        // additional resources

        Resources = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

        Resources.setRender(true);

        N2Stream.getDict().add(SBUtils.bytesOfString("Resources"),Resources);

        // Resetting FObjNum to 0 forces every font and font object to be added to the document
        // again for this widget, because the later loops add only entries whose FObjNum is 0.
        last = Sig.getWidgetProps().FFontObjectList.getCount()-1;

        for (i = 0; i <= last; i++) ((TElPDFCustomFontObject)Sig.getWidgetProps().FFontObjectList.getItem(i)).FObjNum = 0;

        last = Sig.getWidgetProps().FFontList.getCount()-1;

        for (i = 0; i <= last; i++) ((TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(i)).FObjNum = 0;

        // Guarantees at least one font, since FFontList.getItem(0) is read unconditionally below.
        if (Sig.getWidgetProps().FFontList.getCount() == 0) {
          SimpleFont = new TElPDFSimpleFont();

          SimpleFont.setBaseFont("Helvetica");

          Sig.getWidgetProps().addFont(SimpleFont);
        }

        // auto adjust encoding?

        if (Sig.getWidgetProps().getAutoAdjustEncoding() && ((TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(0) instanceof TElPDFSimpleFont) && (((TElPDFSimpleFont)Sig.getWidgetProps().FFontList.getItem(0)).getEncodingObject() == null)) {
          // Reset before collecting, so the characters counted here come only from this widget's
          // strings.
          nestedVars.$parentfp.EncodingCount = 0;

          $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getSignerCaption());

          $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getAlgorithmCaption());

          if (!Sig.getWidgetProps().getAutoText()) {
            $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getHeader());

            // CRLF pairs are line breaks in the signer info, not text to encode.
            $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, SBStrUtils.stringReplace(Sig.getWidgetProps().getSignerInfo(), "\r\n", ""));

            $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getAlgorithmInfo());
          } else {
            if (Sig.getHandler() != null) {
              // Single-element arrays act as out-parameters for getSignatureInfo.
              String[] headerRef = { header };
              String[] signerInfoRef = { signerInfo };
              String[] algRef = { alg };

              boolean infoFound = Sig.getHandler().getSignatureInfo(headerRef, signerInfoRef, algRef);

              header = headerRef[0];
              signerInfo = signerInfoRef[0];
              alg = algRef[0];

              // When the handler reports no info, these strings add no characters.
              if (infoFound) {
                $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, header);

                $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, SBStrUtils.stringReplace(signerInfo, "\r\n", ""));

                $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, alg);
              }

            }

          }

          last = Sig.getWidgetProps().getCustomText().getCount()-1;

          for (i = 0; i <= last; i++) $preCalculateSignatures$3913$prepareEncoding(nestedVars.$parentfp, Sig.getWidgetProps().getCustomText().tElPDFSignatureWidgetTextList$TextData$public$getter$552(i).getText());

          // An encoding object is created only if at least one character was collected. Otherwise
          // the font keeps no encoding object.
          if (nestedVars.$parentfp.EncodingCount > 0) {

            SimpleFont = (TElPDFSimpleFont)Sig.getWidgetProps().FFontList.getItem(0);

            EncodingObject = new TElPDFEncoding();

            SimpleFont.setEncodingObject(EncodingObject);

            Sig.getWidgetProps().addFontObject(EncodingObject);

            // Collected characters go into the differences starting at code 128. With 3 collected
            // characters, they take codes 128, 129 and 130.
            EncodingObject.setBaseEncoding("WinAnsiEncoding");

            // Glyph names come from the lookup event only when a handler is assigned.
            if (((TSBPDFLookupGlyphNameEvent)Sig.getWidgetProps().FOnLookupGlyphName).method.code != null) {
              last = nestedVars.$parentfp.EncodingCount-1;

              for (i = 0; i <= last; i++) EncodingObject.setDifference(i + 128, ((TSBPDFLookupGlyphNameEvent)Sig.getWidgetProps().FOnLookupGlyphName).invoke(nestedVars.$parentfp.$self, nestedVars.$parentfp.EncodingDiff[i]));
            }

            last = nestedVars.$parentfp.EncodingCount-1;

            // Any code still without a name gets "uni" plus 4 hex digits. A collected value of
            // 0x401 gives "uni0401".
            for (i = 0; i <= last; i++) if ((EncodingObject.getDifference(i + 128) == null ? 0 : EncodingObject.getDifference(i + 128).length()) == 0) EncodingObject.setDifference(i + 128, "uni" + SBUtils.intToHex(nestedVars.$parentfp.EncodingDiff[i], 4));

            // Widths are generated after all differences are set, so they cover the final
            // encoding.
            $preCalculateSignatures$3913$generateSimpleFontGlyphWidths(nestedVars.$parentfp, Sig, SimpleFont);

          }

        } else {
          Sig.getWidgetProps().setAutoAdjustEncoding(false);
        }

        // add font objects

        last = Sig.getWidgetProps().FFontObjectList.getCount()-1;

        // Runs after the encoding object was registered with addFontObject, so it is written to
        // the document before the fonts that use it.
        for (i = 0; i <= last; i++) {
          if (((TElPDFCustomFontObject)Sig.getWidgetProps().FFontObjectList.getItem(i)).FObjNum == 0) ((TElPDFCustomFontObject)Sig.getWidgetProps().FFontObjectList.getItem(i)).addToDocument(nestedVars.$parentfp.$self);

        }

        // fonts

        Font = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

        Font.setRender(true);

        Found = false;

        // add font to PDF

        last = Sig.getWidgetProps().FFontList.getCount()-1;

        for (i = 0; i <= last; i++) {
          CustomFont = (TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(i);

          // add to document

          if (CustomFont.FObjNum == 0) CustomFont.addToDocument(nestedVars.$parentfp.$self);

          if (CustomFont instanceof TElPDFCIDFont) {
            // CID fonts raise the file version to at least 130. A higher existing version is never
            // lowered.
            nestedVars.$parentfp.$self.FPDFFile.setVersion((int)SBUtils.max(nestedVars.$parentfp.$self.FPDFFile.getVersion(),130L));
          }

          // Only fonts with a resource name are listed in the Font dictionary.
          if ((CustomFont.FResourceName == null ? 0 : CustomFont.FResourceName.length()) > 0) {
            SBPDFCore.addReferenceToDictionary(Font,CustomFont.getResourceName(),nestedVars.$parentfp.$self.createReference(CustomFont.FObjNum,CustomFont.FGenNum));

            Found = true;
          }

        }

        // If no font had a name, the first font becomes T1_0. This is the name the generated text
        // blocks select with "/T1_0 1 Tf".
        if (!Found) {
          CustomFont = (TElPDFCustomFont)Sig.getWidgetProps().FFontList.getItem(0);

          CustomFont.FResourceName = "T1_0";

          SBPDFCore.addReferenceToDictionary(Font,CustomFont.getResourceName(),nestedVars.$parentfp.$self.createReference(CustomFont.FObjNum,CustomFont.FGenNum));

        }

        Resources.add(SBUtils.bytesOfString("Font"),Font);

        ProcSet = new TElPDFArray(nestedVars.$parentfp.$self.FPDFFile);

        SBPDFCore.addNameObjectToArray(ProcSet,"PDF");

        SBPDFCore.addNameObjectToArray(ProcSet,"Text");

        Resources.add(SBUtils.bytesOfString("ProcSet"),ProcSet);

        // add images to document

        if ((Sig.getWidgetProps().FImageList.getCount() > 0) || (Sig.getWidgetProps().getBackgroundStyle().fpcOrdinal() == 2)) {
          XObjDict = new TElPDFDictionary(nestedVars.$parentfp.$self.FPDFFile);

          if (Sig.getWidgetProps().getBackgroundStyle().fpcOrdinal() == 2) {
            BGXObj = Sig.getWidgetProps().getBackground().addToDocument(nestedVars.$parentfp.$self);

            SBPDFCore.addReferenceToDictionary(XObjDict,"SBBgImg",nestedVars.$parentfp.$self.createReference(BGXObj.getObjNumber(),BGXObj.getGenNumber()));

          }

          last = Sig.getWidgetProps().FImageList.getCount()-1;

          for (i = 0; i <= last; i++) {
            Img = (TElPDFImage)Sig.getWidgetProps().FImageList.getItem(i);

            Img.addToDocument(nestedVars.$parentfp.$self);

            // Images without a resource name are still added to the document but cannot be
            // referenced from the content stream.
            if ((Img.getResourceName() == null ? 0 : Img.getResourceName().length()) > 0) SBPDFCore.addReferenceToDictionary(XObjDict,Img.getResourceName(),nestedVars.$parentfp.$self.createReference(Img.FObjNum,Img.FGenNum));

          }

          XObjDict.setRender(true);

          // Without a custom appearance, the n2 content comes from the template below.
          // insertCustomSignatureStrings fills its %f/%s placeholders. A non-empty custom
          // appearance is used byte for byte instead, and n2 is compressed only when
          // CompressWidgetData is set.
          Resources.add(SBUtils.bytesOfString("XObject"),XObjDict);

        }

        // widget content: custom appearance or generated text

        if ((Sig.getWidgetProps().getCustomAppearance() == null ? 0 : Sig.getWidgetProps().getCustomAppearance().length) != 0) N2Stream.setStream(Sig.getWidgetProps().getCustomAppearance());
        else {
          // default text
          N2Stream.setStream(SBUtils.bytesOfString($preCalculateSignatures$3913$insertCustomSignatureStrings(nestedVars.$parentfp, Sig, "q\r\n" +
  "%f 0 0 %f 1 1 cm\r\n" +
  "%sQ\r\n" +
  "q\r\n" +
  "%f 0 0 %f 1 1 cm\r\n" +
  "1 1 %f %f re\r\n" +
  "W* n\r\n" +
  "q\r\n" +
  "1 0 0 1 1 1 cm\r\n" +
  "0 0 %f %f re\r\n" +
  "W n\r\n" +
  "1 0 0 1 -1 -1 cm\r\n" +
  "0 g\r\n" +
  "1 i\r\n", "Q\r\n" +
  "Q\r\n" +
  "\r\n", "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "0 -1.2 TD\r\n" +
  "%sET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "q\r\n" +
  "BT\r\n" +
  "/T1_0 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "", "q\r\n" +
  "BT\r\n" +
  "/%s 1 Tf\r\n" +
  "0 Tc 0 Tw 0 Ts 100 Tz 0 Tr %s Tm\r\n" +
  "%sTj\r\n" +
  "ET\r\n" +
  "Q\r\n" +
  "")));
        }

        // compress if needed

        if (Sig.getWidgetProps().getCompressWidgetData()) SBPDFCore.compressStream(N2Stream, false);

      }

    } finally {
      // Releases the strings filled by getSignatureInfo. This runs on both success and exception.
      String[] releaseRef = { header };
      SBUtils.releaseString(releaseRef);
      header = releaseRef[0];

      releaseRef = new String[] { signerInfo };
      SBUtils.releaseString(releaseRef);
      signerInfo = releaseRef[0];

      releaseRef = new String[] { alg };
      SBUtils.releaseString(releaseRef);
      alg = releaseRef[0];

    }

  }

}
