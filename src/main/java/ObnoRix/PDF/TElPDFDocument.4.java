package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject {
    protected ArrayList FDocumentRequirements;
    protected ArrayList FPageInfos;
    protected ArrayList FAttachedFiles;

    public static final TElPDFDictionary $extractSignatureInformation$3858$findSignatureWidget($SBPDF$$_fpc_nestedvars$1449 $parentfp) {
        TElPDFDictionary result = null;
        TElPDFObject Root = null;
        TElPDFObject AcroForm = null;
        TElPDFObject Fields = null;
        int i = 0;
        Root = $parentfp.$self.FPDFFile.getTrailer().getItemByName("Root");
        if ((Root instanceof TElPDFRef) && ((TElPDFRef)Root).getObj() != null && (((TElPDFRef)Root).getObj().getObj() instanceof TElPDFDictionary)) {
            Root = ((TElPDFRef)Root).getObj().getObj();
            AcroForm = ((TElPDFDictionary)Root).getItemByName("AcroForm");
            if ((AcroForm instanceof TElPDFRef) && ((TElPDFRef)AcroForm).getObj() != null && (((TElPDFRef)AcroForm).getObj().getObj() instanceof TElPDFDictionary)) {
                AcroForm = ((TElPDFRef)AcroForm).getObj().getObj();
            }
            else if (!(AcroForm instanceof TElPDFDictionary)) {
                return result;
            }

            Fields = ((TElPDFDictionary)AcroForm).getItemByName("Fields");
            if ((Fields instanceof TElPDFRef) && ((TElPDFRef)Fields).getObj() != null && (((TElPDFRef)Fields).getObj().getObj() instanceof TElPDFArray)) {
                Fields = ((TElPDFRef)Fields).getObj().getObj();
            }
            else if (!(Fields instanceof TElPDFArray)) {
                return result;
            }

            $parentfp.Processed = new ArrayList();
            try {
                // Fields are searched from the last one backwards until a widget is found
                for (i = (int)(((TElPDFArray)Fields).getCount() - 1); (i >= 0) && (result == null); i--) {
                    result = $extractSignatureInformation$3858$processFields($parentfp, ((TElPDFArray)Fields).getItems(i), ((TElPDFArray)Fields));
                }
            } finally {
                Object[] Processed_1 = 
                new Object[1];
                Processed_1[0] = $parentfp.Processed;
                SBUtils.freeAndNil(Processed_1);
                $parentfp.Processed = ((ArrayList)Processed_1[0]);
            }

        }

        return result;
    }

    protected final void extractRequirementsInformation() {
        String s = "";
        TElPDFArray Arr = null;
        TElPDFArray Reqs = null;
        TElPDFObject Obj = null;
        TElPDFRequirement Req = null;
        TElPDFRequirementHandler ReqHandler = null;
        int i = 0;
        int j = 0;
        clearDocumentRequirements();
        Reqs = this.getDocumentRequirementsArray();
        if (Reqs != null) {
            try {
                for (i = 0; (i <= (int)(Reqs.getCount() - 1)); i++) {
                    Obj = Reqs.getItems(i);
                    if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                        Obj = ((TElPDFRef)Obj).getObj().getObj();
                    }

                    if (Obj instanceof TElPDFDictionary) {
                        s = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "S", "", false);
                        if (((s == null) ? 0 : s.length()) > 0) {
                            Req = new TElPDFRequirement();
                            Req.FReqType = s;
                            this.FDocumentRequirements.add(Req);
                            Arr = SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)Obj, "RH", false);
                            if (Arr != null) {
                                for (j = 0; (j <= (int)(Arr.getCount() - 1)); j++) {
                                    Obj = Arr.getItems(j);
                                    if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                                        Obj = ((TElPDFRef)Obj).getObj().getObj();
                                    }

                                    if (Obj instanceof TElPDFDictionary) {
                                        ReqHandler = new TElPDFRequirementHandler();
                                        ReqHandler.FHandlerType = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "S", "", false);
                                        ReqHandler.FScriptName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)Obj, "Script", false));
                                        Req.FReqHandlers.add(ReqHandler);
                                    }

                                }
                            }
                        }
                    }

                }
            } finally {
                String[] s_1 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(s_1, 0);
                s_1[0] = s;
                SBUtils.releaseString(s_1);
                s = s_1[0];
            }

        }

    }

    protected final void extractAttachedFilesInformation() {
        String FName = "";
        String FUName = "";
        String ObjType = "";
        String Desc = "";
        String AFRelationship = "";
        String S = "";
        ArrayList Expanded = null;
        TElPDFDictionary NameDict = null;
        TElPDFObject Obj = null;
        TElPDFObject ObjFile = null;
        TElPDFObject ObjStrm = null;
        TElPDFArray Names = null;
        TElPDFDictionary EFObj = null;
        TElPDFFileAttachment Att = null;
        TElPDFDictionary Params = null;
        int I = 0;
        int J = 0;
        NameDict = this.getDocumentNameDictionary();
        if (NameDict != null) {
            try {
                Obj = NameDict.getItemByName("EmbeddedFiles");
                if (Obj != null) {
                    while (Obj instanceof TElPDFRef) {
                        if (((TElPDFRef)Obj).getObj() != null) {
                            Obj = ((TElPDFRef)Obj).getObj().getObj();
                        }
                        else {
                            break;
                        }

                    }
                    if (Obj instanceof TElPDFDictionary) {
                        Expanded = this.expandKids(Obj);
                        try {
                            for (J = 0; (J <= (int)(Expanded.getCount() - 1)); J++) {
                                Names = SBPDFCore.getArrayObjectFromDictionary(((TElPDFDictionary)Expanded.getItem(J)), "Names", false);
                                if (Names != null) {
                                    // The Names array holds (name, file specification) pairs
                                    for (I = 0; (I <= (int)((Names.getCount() >>> 1) - 1)); I++) {
                                        Obj = Names.getItems((I << 1));
                                        ObjFile = Names.getItems(((I << 1) + 1));
                                        while (ObjFile instanceof TElPDFRef) {
                                            if (((TElPDFRef)ObjFile).getObj() != null) {
                                                ObjFile = ((TElPDFRef)ObjFile).getObj().getObj();
                                            }
                                            else {
                                                break;
                                            }

                                        }
                                        if (ObjFile instanceof TElPDFDictionary) {
                                            ObjType = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)ObjFile, "Type", "", false);
                                            if ((SBUtils.compareStr(ObjType, "Filespec") == 0) || (SBUtils.compareStr(ObjType, "F") == 0)) {
                                                FName = SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)ObjFile, "F", false));
                                                FUName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)ObjFile, "UF", false));
                                                EFObj = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary)ObjFile, "EF", false);
                                                Desc = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)ObjFile, "Desc", false));
                                                AFRelationship = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)ObjFile, "AFRelationship", "", false);
                                                ObjStrm = (EFObj == null) ? null : EFObj.getItemByName("F");
                                                if (ObjStrm != null) {
                                                    while (ObjStrm instanceof TElPDFRef) {
                                                        if (((TElPDFRef)ObjStrm).getObj() != null) {
                                                            ObjStrm = ((TElPDFRef)ObjStrm).getObj().getObj();
                                                        }
                                                        else {
                                                            break;
                                                        }

                                                    }
                                                    if (ObjStrm instanceof TElPDFStream) {
                                                        Att = new TElPDFFileAttachment();
                                                        if (!(Obj instanceof TElPDFString)) {
                                                            Att.FObjectName = SBStrUtils.EmptyString;
                                                        }
                                                        else {
                                                            Att.FObjectName = SBPDFCore.decodeTextString(SBUtils.bytesOfString(((TElPDFString)Obj).getStr()));
                                                        }

                                                        Att.FFilename = FName;
                                                        Att.FUnicodeFilename = FUName;
                                                        Att.FDescription = Desc;
                                                        Att.FStreamObj = ((TElPDFStream)ObjStrm);
                                                        Att.FAttObj = ((TElPDFDictionary)ObjFile);
                                                        Att.FAssociatedFileRelationshipName = AFRelationship;
                                                        if ((((AFRelationship == null) ? 0 : AFRelationship.length()) != 0)) {
                                                            if (system.fpc_unicodestr_compare_equal(AFRelationship, "Source") == 0) {
                                                                Att.FAssociatedFileRelationship = 1;
                                                            }
                                                            else if (system.fpc_unicodestr_compare_equal(AFRelationship, "Data") == 0) {
                                                                Att.FAssociatedFileRelationship = 2;
                                                            }
                                                            else if (system.fpc_unicodestr_compare_equal(AFRelationship, "Alternative") == 0) {
                                                                Att.FAssociatedFileRelationship = 3;
                                                            }
                                                            else if (system.fpc_unicodestr_compare_equal(AFRelationship, "Supplement") == 0) {
                                                                Att.FAssociatedFileRelationship = 4;
                                                            }
                                                            else {
                                                                Att.FAssociatedFileRelationship = 5;
                                                            }

                                                        }
                                                        else {
                                                            Att.FAssociatedFileRelationship = 0;
                                                        }

                                                        Att.FNamesObj = Names;
                                                        Att.FSubType = SBPDFCore.getNameObjectFromDictionary(((TElPDFStream)ObjStrm).getDict(), "Subtype", "", false);
                                                        Params = SBPDFCore.getDictionaryObjectFromDictionary(((TElPDFStream)ObjStrm).getDict(), "Params", false);
                                                        if (Params == null) {
                                                            Att.FSize = -1L;
                                                            Att.FCreationDate = SBUtils.emptyDateTime();
                                                            Att.FModificationDate = Att.FCreationDate;
                                                        }
                                                        else {
                                                            Att.FSize = SBPDFCore.getIntObjectFromDictionary(Params, "Size", -1, false);
                                                            S = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Params, "CreationDate", false));
                                                            if (((S == null) ? 0 : S.length()) <= 0) {
                                                                Att.FCreationDate = SBUtils.emptyDateTime();
                                                            }
                                                            else {
                                                                Att.FCreationDate = SBPDFCore.decodePDFDate(S);
                                                            }

                                                            S = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(Params, "ModDate", false));
                                                            if (((S == null) ? 0 : S.length()) <= 0) {
                                                                Att.FModificationDate = SBUtils.emptyDateTime();
                                                            }
                                                            else {
                                                                Att.FModificationDate = SBPDFCore.decodePDFDate(S);
                                                            }

                                                            Att.FMD5Checksum = SBPDFCore.getStringObjectFromDictionary(Params, "CheckSum", false);
                                                        }

                                                        this.FAttachedFiles.add(Att);
                                                    }

                                                }

                                            }

                                        }

                                    }
                                }

                            }
                        } finally {
                            Object[] Expanded_1 = 
                            new Object[1];
                            Expanded_1[0] = Expanded;
                            SBUtils.freeAndNil(Expanded_1);
                            Expanded = ((ArrayList)Expanded_1[0]);
                        }

                    }

                }

            } finally {
                String[] FName_2 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(FName_2, 0);
                FName_2[0] = FName;
                SBUtils.releaseString(FName_2);
                FName = FName_2[0];
                String[] FUName_3 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(FUName_3, 0);
                FUName_3[0] = FUName;
                SBUtils.releaseString(FUName_3);
                FUName = FUName_3[0];
                String[] ObjType_4 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(ObjType_4, 0);
                ObjType_4[0] = ObjType;
                SBUtils.releaseString(ObjType_4);
                ObjType = ObjType_4[0];
                String[] Desc_5 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(Desc_5, 0);
                Desc_5[0] = Desc;
                SBUtils.releaseString(Desc_5);
                Desc = Desc_5[0];
                String[] AFRelationship_6 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(AFRelationship_6, 0);
                AFRelationship_6[0] = AFRelationship;
                SBUtils.releaseString(AFRelationship_6);
                AFRelationship = AFRelationship_6[0];
                String[] S_7 = 
                new String[1];
                system.fpc_initialize_array_unicodestring(S_7, 0);
                S_7[0] = S;
                SBUtils.releaseString(S_7);
                S = S_7[0];
            }

        }

    }

    protected final void extractPagesInformation() {
        String ObjType = "";
        TElPDFDictionary Cat = null;
        TElPDFObject Obj = null;
        TElPDFObject KidObj = null;
        ArrayList Lst = null;
        TElPDFDictionary PageObj = null;
        TElPDFPageInfo PageInfo = null;
        TElPDFArray MediaBox = null;
        TElPDFArray CropBox = null;
        int I = 0;
        int J = 0;
        int Index = 0;
        int Rotate = 0;
        clearPageInfos();
        Cat = this.getDocumentCatalog();
        if (Cat != null) {
            Obj = Cat.getItemByName("Pages");
            if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                Obj = ((TElPDFRef)Obj).getObj().getObj();
            }

            if (Obj instanceof TElPDFDictionary) {
                Lst = new ArrayList();
                try {
                    Lst.add(Obj);
                    I = 0;
                    // Each Pages node is replaced in place by its kids, leaving the pages in document order
                    while ((Lst.getCount() > I)) {
                        PageObj = ((TElPDFDictionary)Lst.getItem(I));
                        ObjType = SBPDFCore.getNameObjectFromDictionary(PageObj, "Type", "Pages", false);
                        if (SBUtils.compareStr(ObjType, "Pages") == 0) {
                            Obj = SBPDFCore.getArrayObjectFromDictionary(PageObj, "Kids", false);
                            if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                            }

                            if (Obj instanceof TElPDFArray) {
                                Index = I + 1;
                                for (J = 0; (J <= (int)(((TElPDFArray)Obj).getCount() - 1)); J++) {
                                    KidObj = ((TElPDFArray)Obj).getItems(J);
                                    if ((KidObj instanceof TElPDFRef) && ((TElPDFRef)KidObj).getObj() != null) {
                                        KidObj = ((TElPDFRef)KidObj).getObj().getObj();
                                    }

                                    if (KidObj instanceof TElPDFDictionary) {
                                        Lst.insert(Index, KidObj);
                                        Index++;
                                    }

                                }
                            }

                            Lst.removeAt(I);
                        }
                        else {
                            I++;
                        }

                    }

                    for (I = 0; (I <= (int)(Lst.getCount() - 1)); I++) {
                        PageInfo = new TElPDFPageInfo();
                        PageInfo.FPageObj = ((TElPDFDictionary)Lst.getItem(I));
                        Obj = ((TElPDFObject)Lst.getItem(I));
                        MediaBox = null;
                        CropBox = null;
                        Rotate = 0;
                        // A missing MediaBox is inherited from the parent nodes
                        while (Obj != null) {
                            if (Obj instanceof TElPDFDictionary) {
                                ObjType = SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary)Obj), "Type", "", false);
                                MediaBox = SBPDFCore.getArrayObjectFromDictionary(((TElPDFDictionary)Obj), "MediaBox", false);
                                CropBox = SBPDFCore.getArrayObjectFromDictionary(((TElPDFDictionary)Obj), "CropBox", false);
                                Rotate = SBPDFCore.getIntObjectFromDictionary(((TElPDFDictionary)Obj), "Rotate", 0, false);
                                if ((MediaBox == null) && ((SBUtils.compareStr(ObjType, "Page") == 0) || (SBUtils.compareStr(ObjType, "Pages") == 0))) {
                                    Obj = ((TElPDFDictionary)Obj).getItemByName("Parent");
                                }
                                else {
                                    break;
                                }

                            }
                            else if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null) {
                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                            }
                            else {
                                break;
                            }

                        }
                        if ((MediaBox != null) && (MediaBox.getCount() == 4) && (MediaBox.getItems(0) instanceof TElPDFReal) && (MediaBox.getItems(1) instanceof TElPDFReal) && (MediaBox.getItems(2) instanceof TElPDFReal) && (MediaBox.getItems(3) instanceof TElPDFReal)) {
                            PageInfo.FMediaLLX = ((TElPDFReal)MediaBox.getItems(0)).getRealValue();
                            PageInfo.FMediaLLY = ((TElPDFReal)MediaBox.getItems(1)).getRealValue();
                            PageInfo.FMediaURX = ((TElPDFReal)MediaBox.getItems(2)).getRealValue();
                            PageInfo.FMediaURY = ((TElPDFReal)MediaBox.getItems(3)).getRealValue();
                            PageInfo.FWidth = (int)(((TElPDFReal)MediaBox.getItems(2)).getIntValue() - ((TElPDFReal)MediaBox.getItems(0)).getIntValue());
                            PageInfo.FHeight = (int)(((TElPDFReal)MediaBox.getItems(3)).getIntValue() - ((TElPDFReal)MediaBox.getItems(1)).getIntValue());
                            PageInfo.FRotate = Rotate;
                        }

                        if ((CropBox != null) && (CropBox.getCount() == 4) && (CropBox.getItems(0) instanceof TElPDFReal) && (CropBox.getItems(1) instanceof TElPDFReal) && (CropBox.getItems(2) instanceof TElPDFReal) && (CropBox.getItems(3) instanceof TElPDFReal)) {
                            PageInfo.FCropLLX = ((TElPDFReal)CropBox.getItems(0)).getRealValue();
                            PageInfo.FCropLLY = ((TElPDFReal)CropBox.getItems(1)).getRealValue();
                            PageInfo.FCropURX = ((TElPDFReal)CropBox.getItems(2)).getRealValue();
                            PageInfo.FCropURY = ((TElPDFReal)CropBox.getItems(3)).getRealValue();
                        }

                        this.FPageInfos.add(PageInfo);
                    }

                } finally {
                    Object[] Lst_1 = 
                    new Object[1];
                    Lst_1[0] = Lst;
                    SBUtils.freeAndNil(Lst_1);
                    Lst = ((ArrayList)Lst_1[0]);
                    String[] ObjType_2 = 
                    new String[1];
                    system.fpc_initialize_array_unicodestring(ObjType_2, 0);
                    ObjType_2[0] = ObjType;
                    SBUtils.releaseString(ObjType_2);
                    ObjType = ObjType_2[0];
                }

            }

        }

    }

}
