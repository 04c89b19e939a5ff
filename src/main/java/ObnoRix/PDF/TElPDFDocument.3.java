package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFDocument extends TSBBaseObject {

    /**
     * Matches by object identity against FSignatureEntries. An empty list gives false.
     */
    public static final boolean $extractFileSignatureInformation$3856$isSignatureProcessed($SBPDF$$_fpc_nestedvars$1448 state,
            TElPDFObject SigObj) {
        boolean result = false;
        int K = 0;
        result = false;
        
        for (int i = 0, stop = state.$self.FSignatureEntries.getCount() - 1; i <= stop; i++)
        {
            K = i;
            if (((TElPDFSignature)(state.$self.FSignatureEntries.getItem(K))).FObject == SigObj)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    // Flattens the field tree: every field is followed by its "Kids" descendants
    public static final void $extractFileSignatureInformation$3856$expandFields($SBPDF$$_fpc_nestedvars$1448 state,
            ArrayList F) {
        ArrayList Expanded = null;
        TElPDFObject Obj = null;
        TElPDFObject ObjCh = null;
        int I = 0;
        int k = 0;
        Expanded = new ArrayList();
        try {
            for (int i = 0, stop = F.getCount() - 1; i <= stop; i++)
            {
                I = i;
                Expanded.add((Object) F.getItem(I));
            }
            ((java.util.ArrayList) F).clear();
            k = 0;
            while (Expanded.getCount() > k) {
                Obj = ((TElPDFDictionary)(Expanded.getItem(k))).getItemByName("Kids");
                if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                    Obj = ((TElPDFRef)(Obj)).getObj().getObj();
                }
                if (Obj instanceof TElPDFArray) {
                    for (int i1 = 0, stop1 = (int)(((TElPDFArray)(Obj)).getCount() - 1L); i1 <= stop1; i1++)
                    {
                        I = i1;
                        ObjCh = ((TElPDFArray)(Obj)).getItems(I);
                        if ((ObjCh instanceof TElPDFRef) && (((TElPDFRef)(ObjCh)).getObj() != null)) {
                            ObjCh = ((TElPDFRef)(ObjCh)).getObj().getObj();
                        }
                        // A kid is queued only if F doesn't already hold it. Each field is added
                        // to F before any of its kids are visited, so a Kids link back to an
                        // ancestor is skipped and the walk ends.
                        if ((ObjCh instanceof TElPDFDictionary) && (((java.util.ArrayList) F).indexOf(ObjCh) < 0)) {
                            // Kids go right after their parent in array order, so F ends up with
                            // each field followed by its descendants. Index k+I+1 is used while it
                            // is still a valid insert position; past the end, the kid is appended.
                            if ((I + 1) <= (Expanded.getCount() - k)) {
                                Expanded.insert(k + I + 1, ObjCh);
                            } else {
                                Expanded.add(ObjCh);
                            }
                        }
                    }
                }
                if (((java.util.ArrayList) F).indexOf(Expanded.getItem(k)) < 0) {
                    F.add((Object) Expanded.getItem(k));
                }
                k++;
            }
        } finally {
            // Expanded is freed even when a cast or lookup throws.
            Object[] tempRef_Expanded = new Object[]{Expanded};
            SBUtils.freeAndNil(tempRef_Expanded);
            Expanded = (ArrayList)(tempRef_Expanded[0]);
        }
    }

    /**
     * Fills Entry from a signature dictionary and its widget. Filter, Contents and ByteRange are
     * read with the required flag set. A malformed Contents, Reference or ByteRange throws
     * EElPDFDocumentError 721186.
     */
    protected final void extractSignatureInformation(TElPDFDictionary Dictionary, TElPDFDictionary SigWidget, TElPDFSignature Entry) {
        $SBPDF$$_fpc_nestedvars$1449 state = new $SBPDF$$_fpc_nestedvars$1449();
        String SigTypeF = "";
        String SigFilter = "";
        String SigSubFilter = "";
        byte[] SigContents;
        SigContents = new byte[0];
        byte[] SigName;
        SigName = new byte[0];
        byte[] SigLocation;
        SigLocation = new byte[0];
        byte[] SigReason;
        SigReason = new byte[0];
        byte[] SigContactInfo;
        SigContactInfo = new byte[0];
        byte[] SigSingleCert;
        SigSingleCert = new byte[0];
        state.$hiddenProcessed = null;
        TElPDFArray SigByteRange = null;
        boolean CertRequired = false;
        TElPDFSecurityHandler Handler = null;
        int I = 0;
        TElPDFObject ObjStart = null;
        TElPDFObject ObjLen = null;
        TElPDFObject Obj = null;
        short SigType = 0;
        TElPDFDictionary Dict = null;
        TElPDFArray Arr = null;
        int SigPage = 0;
        boolean SigInvis = false;
        int FieldMDPIndex = 0;
        int DocMDPIndex = 0;
        state.$self = this;
        state.Dictionary = Dictionary;
        try {
            SigTypeF = SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"Type", "Sig", false);
            SigFilter = SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"Filter", "", true);
            SigSubFilter = SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"SubFilter", "", false);
            SigContents = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Contents", true);
            Obj = state.Dictionary.getItemByName("Contents");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            // Contents must resolve to a string object, directly or through a reference, or the
            // signature fails with 721186.
            if (Obj instanceof TElPDFString) {
                Entry.FContentsObj = ((TElPDFString)(Obj));
            } else {
                throw new EElPDFDocumentError(721186, "Invalid signature information");
            }
            // Cert is required only for the adbe.x509.rsa_sha1 subfilter. When Cert is not a
            // non-empty string, it is checked as an array under that rule.
            if (!"adbe.x509.rsa_sha1".equals(SigSubFilter)) {
                CertRequired = false;
            } else {
                CertRequired = true;
            }
            SigSingleCert = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Cert", false);
            if ((SigSingleCert != null ? SigSingleCert.length : 0) == 0) {
                SBPDFCore.getArrayObjectFromDictionary(state.Dictionary,"Cert", CertRequired);
            }
            SigByteRange = SBPDFCore.getArrayObjectFromDictionary(state.Dictionary,"ByteRange", true);
            Obj = state.Dictionary.getItemByName("Reference");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            if (Obj instanceof TElPDFArray) {
                $extractSignatureInformation$3858$extractSignatureReferenceInformation(state, ((TElPDFArray)(Obj)), Entry);
            }
            // When no widget is passed in, the form field tree is searched for one.
            if (SigWidget == null) {
                SigWidget = $extractSignatureInformation$3858$findSignatureWidget(state);
            }
            // Signature type is derived from the transform method of the first reference entry
            if (Entry.getSigRefEntryCount() != 0) {
                switch (Entry.getSigRefEntries(0).FTransformMethod) {
                    case 1:
                    case 3:
                        SigType = 2;
                        break;
                    case 2:
                    case 5:
                        SigType = 3;
                        break;
                    case 4:
                        SigType = 4;
                        break;
                    default:
                        SigType = 255;
                        break;
                }
            } else {
                // A signature without reference entries gets type 1.
                SigType = 1;
            }
            Entry.FExplicitElementSignature = false;
            if (SigType == 2) {
                FieldMDPIndex =  -1;
                DocMDPIndex =  -1;
                
                // The loop doesn't break, so with repeated transform methods the last index of
                // each is kept.
                for (int i = 0, stop = Entry.getSigRefEntryCount() - 1; i <= stop; i++)
                {
                    I = i;
                    if (Entry.getSigRefEntries(I).FTransformMethod == 3) {
                        FieldMDPIndex = I;
                    } else if (Entry.getSigRefEntries(I).FTransformMethod == 1) {
                        DocMDPIndex = I;
                    }
                }
                // This runs only when a transform-3 reference exists and no transform-1 reference
                // does. The signature then counts as an explicit element signature with type 1,
                // taking its element, lock action and lock fields from the transform-3 reference.
                if ((FieldMDPIndex >= 0) && (DocMDPIndex ==  -1)) {
                    Entry.FExplicitElementSignature = true;
                    Entry.FExplicitElement = Entry.getSigRefEntries(FieldMDPIndex).FData;
                    Entry.setLockAction(Entry.getSigRefEntries(FieldMDPIndex).getFieldMDPAction());
                    Entry.getLockFields().setText(Entry.getSigRefEntries(FieldMDPIndex).getFieldMDPFields().getText());
                    SigType = 1;
                    if (SigWidget != null) {
                        Obj = SigWidget.getItemByName("Lock");
                        if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                            Obj = ((TElPDFRef)(Obj)).getObj().getObj();
                        }
                        if (Obj instanceof TElPDFDictionary) {
                            // A Lock dictionary without P counts as 3.
                            Entry.setLockAllowedChanges($extractSignatureInformation$3858$signatureAllowedChangesFromInt(state, SBPDFCore.getIntObjectFromDictionary(((TElPDFDictionary)(Obj)),"P", 3, false)));
                        }
                    }
                }
            }
            SBPDFCore.getArrayObjectFromDictionary(state.Dictionary,"Changes", false);
            SigName = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Name", false);
            // M is decoded as a text string, then as a PDF date.
            Entry.FSigningTime = SBPDFCore.decodePDFDate(SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"M", false)));
            SigLocation = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Location", false);
            SigReason = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"Reason", false);
            SigContactInfo = SBPDFCore.getStringObjectFromDictionary(state.Dictionary,"ContactInfo", false);
            // Custom data is read under the key held in FSignatureCustomDataName.
            Entry.setCustomData(SBPDFCore.getStringObjectFromDictionary(state.Dictionary,state.$self.FSignatureCustomDataName, false));
            SBPDFCore.getIntObjectFromDictionary(state.Dictionary,"R", 0, false);
            SBPDFCore.getIntObjectFromDictionary(state.Dictionary,"V", 0, false);
            SBPDFCore.getDictionaryObjectFromDictionary(state.Dictionary,"Prop_Build", false);
            SBPDFCore.getIntObjectFromDictionary(state.Dictionary,"Prop_AuthTime", 0, false);
            SBPDFCore.getNameObjectFromDictionary(state.Dictionary,"Prop_AuthType", "", false);
            // Without a widget, the page stays -1 and the signature is invisible. The page also
            // stays -1 when the widget's P matches no page.
            SigPage =  -1;
            SigInvis = true;
            if (SigWidget != null) {
                Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget,"AP", false);
                if (Dict != null) {
                    SigInvis = false;
                } else {
                    SigInvis = true;
                }
                Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget,"P", false);
                
                for (int i1 = 0, stop1 = state.$self.FPageInfos.getCount() - 1; i1 <= stop1; i1++)
                {
                    I = i1;
                    // Pages are matched by object identity; the page number is the index in
                    // FPageInfos.
                    if (((TElPDFPageInfo)(state.$self.FPageInfos.getItem(I))).FPageObj == Dict) {
                        SigPage = I;
                        break;
                    }
                }
                Arr = SBPDFCore.getArrayObjectFromDictionary(SigWidget,"Rect", false);
                // Rect is used only with exactly four numeric items. Width and height are corner
                // differences: [100 200 300 250] gives offset (100,200), width 200 and height 50,
                // each read through getIntValue.
                if ((Arr != null) && (Arr.getCount() == 4) && (Arr.getItems(0) instanceof TElPDFReal) && (Arr.getItems(1) instanceof TElPDFReal) && (Arr.getItems(2) instanceof TElPDFReal) && (Arr.getItems(3) instanceof TElPDFReal)) {
                    Entry.getWidgetProps().setAutoSize(false);
                    Entry.getWidgetProps().setAutoPos(false);
                    Entry.getWidgetProps().setOffsetX((int)(((TElPDFReal)(Arr.getItems(0))).getIntValue()));
                    Entry.getWidgetProps().setOffsetY((int)(((TElPDFReal)(Arr.getItems(1))).getIntValue()));
                    TElPDFSignatureWidgetProps tempVar_getWidgetProps = Entry.getWidgetProps();
                    long offsetX = Entry.getWidgetProps().getOffsetX();
                    tempVar_getWidgetProps.setWidth((int)((((TElPDFReal)(Arr.getItems(2))).getIntValue() - offsetX)));
                    TElPDFSignatureWidgetProps tempVar_getWidgetProps2 = Entry.getWidgetProps();
                    long offsetY = Entry.getWidgetProps().getOffsetY();
                    tempVar_getWidgetProps2.setHeight((int)((((TElPDFReal)(Arr.getItems(3))).getIntValue() - offsetY)));
                    // A zero width or height marks the signature invisible even when the widget
                    // has an appearance dictionary.
                    if ((Entry.getWidgetProps().getWidth() == 0) || (Entry.getWidgetProps().getHeight() == 0)) {
                        SigInvis = true;
                    }
                }
            }
            Entry.FAuthorName = SBPDFCore.decodeTextString(SigName);
            Entry.FContactInfo = SBPDFCore.decodeTextString(SigContactInfo);
            Entry.FLocation = SBPDFCore.decodeTextString(SigLocation);
            Entry.FReason = SBPDFCore.decodeTextString(SigReason);
            Entry.FSignatureType = SigType;
            Entry.FInvisible = SigInvis;
            Entry.setPage(SigPage);
            // ByteRange holds (offset, length) pairs
            if ((SigByteRange.getCount() % 2) == 0) {
                I = 0;
                while (I < SigByteRange.getCount()) {
                    ObjStart = SigByteRange.getItems(I);
                    ObjLen = SigByteRange.getItems(I + 1);
                    if (!(ObjStart instanceof TElPDFReal) || !(ObjLen instanceof TElPDFReal)) {
                        throw new EElPDFDocumentError(721186, "Invalid signature information");
                    }
                    Entry.addByteRange((int)(((TElPDFReal)(ObjStart)).getIntValue()), (int)(((TElPDFReal)(ObjLen)).getIntValue()));
                    I += 2;
                }
            } else {
                throw new EElPDFDocumentError(721186, "Invalid signature information");
            }
            // With handlers off, the entry gets no handler and the method returns here. The
            // finally block still releases the locals.
            if (!state.$self.FActivateSecurityHandlers) {
                Entry.setHandler((TElPDFSecurityHandler)null);
                return;
            }
            try {
                Handler = SBPDF.getSignatureSecurityHandler(SigFilter, SigSubFilter);
                if (Handler != null) {
                    // Every handler created is recorded in FActivatedSecurityHandlers before it is
                    // attached to the entry.
                    state.$self.FActivatedSecurityHandlers.add(Handler);
                }
            } catch (Exception e) { 
                if (SBUtils.defaultExceptionHandler(e)) throw e;
                Handler = null; 
            }
            Entry.setHandler(Handler);
            if (Handler == null) {
                return;
            }
            Handler.FDocument = state.$self;
            try {
                Handler.loadBaseSignatureProps(state.Dictionary, SigType);
                Handler.loadCustomSignatureProps(state.Dictionary, SigType);
            } catch (Exception e) { 
                if (SBUtils.defaultExceptionHandler(e)) throw e; 
            }
        } finally {
            String[] tempRef_SigTypeF = new String[]{SigTypeF};
            SBUtils.releaseString(tempRef_SigTypeF);
            SigTypeF = tempRef_SigTypeF[0];
            String[] tempRef_SigFilter = new String[]{SigFilter};
            SBUtils.releaseString(tempRef_SigFilter);
            SigFilter = tempRef_SigFilter[0];
            String[] tempRef_SigSubFilter = new String[]{SigSubFilter};
            SBUtils.releaseString(tempRef_SigSubFilter);
            SigSubFilter = tempRef_SigSubFilter[0];
            byte[][] tempRef_SigContents = new byte[][]{SigContents};
            SBUtils.releaseArray(tempRef_SigContents);
            SigContents = tempRef_SigContents[0];
            byte[][] tempRef_SigName = new byte[][]{SigName};
            SBUtils.releaseArray(tempRef_SigName);
            SigName = tempRef_SigName[0];
            byte[][] tempRef_SigLocation = new byte[][]{SigLocation};
            SBUtils.releaseArray(tempRef_SigLocation);
            SigLocation = tempRef_SigLocation[0];
            byte[][] tempRef_SigReason = new byte[][]{SigReason};
            SBUtils.releaseArray(tempRef_SigReason);
            SigReason = tempRef_SigReason[0];
            byte[][] tempRef_SigContactInfo = new byte[][]{SigContactInfo};
            SBUtils.releaseArray(tempRef_SigContactInfo);
            SigContactInfo = tempRef_SigContactInfo[0];
            byte[][] tempRef_SigSingleCert = new byte[][]{SigSingleCert};
            SBUtils.releaseArray(tempRef_SigSingleCert);
            SigSingleCert = tempRef_SigSingleCert[0];
        }
    }

    public static final short $extractSignatureInformation$3858$signatureAllowedChangesFromInt($SBPDF$$_fpc_nestedvars$1449 state,
            int P) {
        short result = 0;
        // 3 maps to 3 and 2 maps to 1. Every other value, including 1, gives 0.
        switch (P) {
            case 3:
                result = 3;
                break;
            case 2:
                result = 1;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public static final void $extractSignatureInformation$3858$extractSignatureReferenceInformation($SBPDF$$_fpc_nestedvars$1449 state,
            TElPDFArray References, TElPDFSignature Entry) {
        TElPDFObject Obj = null;
        TElPDFSigRefEntry SigRef = null;
        int J = 0;
        for (int i = 0, stop = (int)(References.getCount() - 1); i <= stop; i++)
        {
            J = i;
            Obj = References.getItems(J);
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            // A reference entry that does not resolve to a dictionary fails the whole signature
            // with error 721186.
            if (!(Obj instanceof TElPDFDictionary)) {
                throw new EElPDFDocumentError(721186, "Invalid signature information");
            }
            SigRef = Entry.addEntry();
            SigRef.loadFromDictionary(((TElPDFDictionary)(Obj)));
            // This is overwritten for each reference, so the last reference's digest method is
            // kept. Allowed changes likewise come from the last transform-1 reference.
            Entry.FMDPHashAlgorithm = SigRef.getDigestMethod();
            if (SigRef.getTransformMethod() == 1) {
                Entry.setAllowedChanges($extractSignatureInformation$3858$signatureAllowedChangesFromInt(state, SigRef.FP));
            }
        }
    }

    // Searches the field tree (depth first, kids in reverse order) for the field whose value is the signature dictionary
    public static final TElPDFDictionary $extractSignatureInformation$3858$processFields($SBPDF$$_fpc_nestedvars$1449 state, 
            TElPDFObject FieldRef, 
            TElPDFArray FieldArray) {
        TElPDFDictionary result = null;
        TElPDFObject V = null;
        TElPDFObject Field = null;
        TElPDFObject Obj = null;
        int i = 0;
        result = null;
        if (!(FieldRef instanceof TElPDFRef)) {
            Field = FieldRef;
        } else if (((TElPDFRef)(FieldRef)).getObj() == null) {
            // A reference whose target is null yields no field and so no match.
            Field = null;
        } else {
            Field = ((TElPDFRef)(FieldRef)).getObj().getObj();
        }
        // Processed stops a field from being visited twice, so cyclic Kids links end.
        if ((Field instanceof TElPDFDictionary) && (((java.util.ArrayList) state.Processed).indexOf(Field) < 0)) {
            state.Processed.add(Field);
            Obj = ((TElPDFDictionary)(Field)).getItemByName("Kids");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef)(Obj)).getObj() != null)) {
                Obj = ((TElPDFRef)(Obj)).getObj().getObj();
            }
            if (Obj instanceof TElPDFArray) {
                for (i = (int)(((TElPDFArray)(Obj)).getCount() - 1); i >= 0; i--)
                {
                    result = $extractSignatureInformation$3858$processFields(state, ((TElPDFArray)(Obj)).getItems(i), ((TElPDFArray)(Obj)));
                    if (result != null) {
                        return result;
                    }
                }
            }
            // Kids are searched before the field's own V, so a matching descendant is returned
            // first. V must be the very same object as state.Dictionary.
            V = ((TElPDFDictionary)(Field)).getItemByName("V");
            if ((V instanceof TElPDFRef) && (((TElPDFRef)(V)).getObj() != null)) {
                V = ((TElPDFRef)(V)).getObj().getObj();
            }
            if ((V instanceof TElPDFDictionary) && (state.Dictionary == V)) {
                result = ((TElPDFDictionary)(Field));
            }
        }
        return result;
    }
}
