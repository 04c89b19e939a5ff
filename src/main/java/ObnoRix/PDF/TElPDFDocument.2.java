package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Collections;

public class TElPDFDocument extends TSBBaseObject {
    /**
     * Populates FSignatureEntries with signed fields and the usage-rights signature,
     * FEmptySigFields with unsigned signature fields, and FUsedSignatureNames with every non-empty
     * signature field name. Nothing but the DSS step and the final sort runs unless the trailer's
     * Root is a reference that resolves to a dictionary.
     */
    protected final void extractFileSignatureInformation()
    {
        $SBPDF$$_fpc_nestedvars$1448 nestedVars = new $SBPDF$$_fpc_nestedvars$1448();
        String SigName = "";
        String ObjType = "";
        String s = "";
        String AlgName = "";
        int I1 = 0;
        int J = 0;
        int K = 0;
        int N = 0;
        TElPDFObject Obj = null;
        TElPDFObject Tp = null;
        TElPDFObject Perms = null;
        TElPDFObject SigDict = null;
        TElPDFObject KidObj = null;
        TElPDFArray FieldArr = null;
        TElPDFSignature SigEntry = null;
        ArrayList Fields = null;
        ArrayList PageLst = null;
        TElPDFObject FieldObj = null;
        TElPDFSignatureInfo SigInfo = null;
        TElPDFDictionary SVDict = null;
        TElPDFDictionary TSDict = null;
        TElPDFDictionary LockDict = null;
        int Ff = 0;
        TElPDFArray Arr = null;
        TElPDFObject TmpObj = null;
        int AlgCode = 0;
        int Cnt = 0;
        TElPDFDictionary Dict = null;
        TElPDFDictionary SigWidget = null;
        TElPDFDictionary PageObj = null;
        TSignatureSortFunc SignatureSortFunc = null;
        nestedVars.$self = this;
        // This runs before any signature is read, and also when the catalog cannot be resolved.
        nestedVars.$self.extractRevocationInfoFromDSS(nestedVars.$self.FDSSRevocationInfo);
        Obj = nestedVars.$self.FPDFFile.getTrailer().getItemByName("Root");
        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null &&
            ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary)
        {
            Perms = ((TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj()).getItemByName("Perms");
            if (Perms instanceof TElPDFRef && ((TElPDFRef)Perms).getObj() != null)
                Perms = ((TElPDFRef)Perms).getObj().getObj();

            if (Perms != null && Perms instanceof TElPDFDictionary)
            {
                // The usage-rights signature lives in Perms/UR3 rather than in a form field, so it
                // is read with no field dictionary.
                SigDict = ((TElPDFDictionary)Perms).getItemByName("UR3");
                if (SigDict instanceof TElPDFRef && ((TElPDFRef)SigDict).getObj() != null)
                    SigDict = ((TElPDFRef)SigDict).getObj().getObj();

                if (SigDict instanceof TElPDFDictionary)
                {
                    SigEntry = new TElPDFSignature(nestedVars.$self);
                    try
                    {
                        nestedVars.$self.extractSignatureInformation((TElPDFDictionary)SigDict, null, SigEntry);
                        SigEntry.FCalculated = true;
                        SigEntry.FObject = SigDict;
                        // This entry has no field name of its own, so one is built from a fixed
                        // prefix and a number from SBRandom.
                        SigEntry.FSignatureName = "UsageRightsSignature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(1000000000) & 0xffffffffL);
                        nestedVars.$self.FSignatureEntries.add(SigEntry);
                    }
                    catch (Exception e)
                    {
                        // The shared handler decides whether the error propagates. If it does not,
                        // the half-built entry is freed and this signature is skipped, leaving the
                        // list as it was.
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            Object[] sigEntryRef = { SigEntry };
                            SBUtils.freeAndNil(sigEntryRef);
                            SigEntry = (TElPDFSignature)sigEntryRef[0];
                        }
                    }
                }
            }

            // Fields may hold the same dictionary more than once, because AcroForm fields and page
            // annotations are merged without a check.
            Fields = new ArrayList();
            try
            {
                Dict = (TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj();
                Obj = Dict.getItemByName("AcroForm");
                if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                    Obj = ((TElPDFRef)Obj).getObj().getObj();

                if (Obj != null && Obj instanceof TElPDFDictionary)
                {
                    Obj = ((TElPDFDictionary)Obj).getItemByName("Fields");
                    if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                        Obj = ((TElPDFRef)Obj).getObj().getObj();

                    if (Obj instanceof TElPDFArray)
                    {
                        FieldArr = (TElPDFArray)Obj;
                        // Entries that are not dictionaries, or are references with no resolved
                        // object, are skipped.
                        for (I1 = 0; I1 <= FieldArr.getCount() - 1; I1++)
                        {
                            if (!(FieldArr.getItems(I1) instanceof TElPDFRef))
                                Obj = FieldArr.getItems(I1);
                            else if (((TElPDFRef)FieldArr.getItems(I1)).getObj() == null)
                                Obj = null;
                            else
                                Obj = ((TElPDFRef)FieldArr.getItems(I1)).getObj().getObj();

                            if (Obj instanceof TElPDFDictionary)
                                Fields.add((TElPDFDictionary)Obj);
                        }
                    }
                }

                if (nestedVars.$self.FExtractSignaturesFromPages)
                {
                    // With page scanning on, signature widgets reachable from page annotations are
                    // picked up even when the AcroForm does not list them.
                    Dict = nestedVars.$self.getDocumentCatalog();
                    if (Dict != null)
                        Obj = Dict.getItemByName("Pages");

                    if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                        Obj = ((TElPDFRef)Obj).getObj().getObj();

                    if (Obj instanceof TElPDFDictionary)
                    {
                        PageLst = new ArrayList();
                        try
                        {
                            // The page tree is walked here only when no page infos were built.
                            // Otherwise the already known page objects are used and the tree is
                            // not read again.
                            if (nestedVars.$self.FPageInfos.getCount() <= 0)
                            {
                                PageLst.add(Obj);
                                I1 = 0;
                                try
                                {
                                    // "Pages" nodes are replaced in place by their kids, other nodes are kept
                                    while (PageLst.getCount() > I1)
                                    {
                                        PageObj = (TElPDFDictionary)PageLst.getItem(I1);
                                        // A node with no Type defaults to "Pages", so an untyped
                                        // node is expanded like an intermediate node rather than
                                        // kept as a page.
                                        ObjType = SBPDFCore.getNameObjectFromDictionary(PageObj, "Type", "Pages", false);
                                        if (SBUtils.compareStr(ObjType, "Pages") == 0)
                                        {
                                            Obj = SBPDFCore.getArrayObjectFromDictionary(PageObj, "Kids", false);
                                            if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();

                                            if (Obj instanceof TElPDFArray)
                                            {
                                                // Kids are inserted right after the Pages node, in
                                                // their own order, and the node is then removed at
                                                // I1 without advancing. The kids take its place and
                                                // document order is kept. For example, [A(Pages: p1,
                                                // p2), B] becomes [A, p1, p2, B] and then [p1, p2,
                                                // B], and p1 is examined next.
                                                K = I1 + 1;
                                                for (J = 0; J <= ((TElPDFArray)Obj).getCount() - 1; J++)
                                                {
                                                    KidObj = ((TElPDFArray)Obj).getItems(J);
                                                    if (KidObj instanceof TElPDFRef &&
                                                            ((TElPDFRef)KidObj).getObj() != null)
                                                        KidObj = ((TElPDFRef)KidObj).getObj().getObj();

                                                    if (KidObj instanceof TElPDFDictionary)
                                                    {
                                                        PageLst.insert(K, KidObj);
                                                        K++;
                                                    }
                                                }
                                            }

                                            // A Pages node whose Kids is missing or not an array
                                            // is dropped here without adding anything.
                                            PageLst.removeAt(I1);
                                        }
                                        else
                                            I1++;
                                    }
                                }
                                finally
                                {
                                    // These release calls sit in finally blocks so temporary
                                    // strings are released even when parsing throws.
                                    String[] objTypeRef = { ObjType };
                                    SBUtils.releaseString(objTypeRef);
                                    ObjType = objTypeRef[0];
                                }
                            }
                            else
                            {
                                for (I1 = 0; I1 <= nestedVars.$self.FPageInfos.getCount() - 1; I1++)
                                    PageLst.add(((TElPDFPageInfo)nestedVars.$self.FPageInfos.getItem(I1)).getPageObject());
                            }

                            for (K = 0; K <= PageLst.getCount() - 1; K++)
                            {
                                PageObj = (TElPDFDictionary)PageLst.getItem(K);
                                Obj = PageObj.getItemByName("Annots");
                                if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                                    Obj = ((TElPDFRef)Obj).getObj().getObj();

                                if (Obj instanceof TElPDFArray)
                                {
                                    FieldArr = (TElPDFArray)Obj;
                                    for (I1 = 0; I1 <= FieldArr.getCount() - 1; I1++)
                                    {
                                        Obj = FieldArr.getItems(I1);
                                        if (Obj instanceof TElPDFRef)
                                        {
                                            if (((TElPDFRef)Obj).getObj() == null)
                                                Obj = null;
                                            else
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();
                                        }

                                        // An annotation is kept when it has any Kids entry, or
                                        // when FT is Sig, compared case-insensitively.
                                        if (Obj instanceof TElPDFDictionary)
                                        {
                                            Tp = ((TElPDFDictionary)Obj).getItemByName("Kids");
                                            if (Tp == null)
                                            {
                                                Tp = ((TElPDFDictionary)Obj).getItemByName("FT");
                                                if (Tp instanceof TElPDFName && "sig".equals(SBStrUtils.stringToLowerInvariant(((TElPDFName)Tp).getName())))
                                                    Fields.add((TElPDFDictionary)Obj);
                                            }
                                            else
                                                Fields.add((TElPDFDictionary)Obj);
                                        }
                                    }
                                }
                            }
                        }
                        finally
                        {
                            Object[] pageLstRef = { PageLst };
                            SBUtils.freeAndNil(pageLstRef);
                            PageLst = (ArrayList)pageLstRef[0];
                        }
                    }
                }

                $extractFileSignatureInformation$3856$expandFields(nestedVars, Fields);

                for (I1 = 0; I1 <= Fields.getCount() - 1; I1++)
                {
                    FieldObj = (TElPDFObject)Fields.getItem(I1);
                    if (FieldObj instanceof TElPDFRef && ((TElPDFRef)FieldObj).getObj() != null)
                        FieldObj = ((TElPDFRef)FieldObj).getObj().getObj();

                    if (FieldObj instanceof TElPDFDictionary)
                    {
                        Tp = ((TElPDFDictionary)FieldObj).getItemByName("FT");
                        // FT is compared case-insensitively, so Sig and sig both match.
                        if (Tp instanceof TElPDFName && "sig".equals(SBStrUtils.stringToLowerInvariant(((TElPDFName)Tp).getName())))
                        {
                            // A missing T gives the name produced by decoding the default, which
                            // is also what FFieldName receives below.
                            SigName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)FieldObj, "T", false));
                            try
                            {
                                // Every signature field name is recorded, signed or not, but empty
                                // names are not.
                                if (SigName != null && SigName.length() > 0)
                                    nestedVars.$self.FUsedSignatureNames.add(SigName);

                                Obj = ((TElPDFDictionary)FieldObj).getItemByName("V");
                                // V must be a reference that resolves to a dictionary. A field
                                // whose V is present in any other form is treated as neither
                                // signed nor empty and produces no entry.
                                if ((Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj() != null && (((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary))
                                    // extract the signature
                                {
                                    SigDict = ((TElPDFRef)Obj).getObj().getObj();
                                    // check if the signature has already been processed
                                    if (!$extractFileSignatureInformation$3856$isSignatureProcessed(nestedVars, SigDict))
                                    {
                                        SigEntry = new TElPDFSignature(nestedVars.$self);
                                        try
                                        {
                                            nestedVars.$self.extractSignatureInformation((TElPDFDictionary)SigDict, (TElPDFDictionary)FieldObj, SigEntry);
                                            SigEntry.FCalculated = true;
                                            SigEntry.FObject = SigDict;
                                            SigEntry.FSignatureName = SigName;
                                            FSignatureEntries.add(SigEntry);
                                        }
                                        catch (Exception e)
                                        {
                                            // As with the usage-rights entry, a signature that
                                            // fails to parse is either rethrown or freed and left
                                            // out of FSignatureEntries.
                                            if (SBUtils.defaultExceptionHandler(e))
                                                throw e;
                                            else
                                            {
                                                Object[] sigEntryRef = { SigEntry };
                                                SBUtils.freeAndNil(sigEntryRef);
                                                SigEntry = (TElPDFSignature)sigEntryRef[0];
                                            }
                                        }
                                    }
                                }
                                else if (Obj == null)
                                {
                                    // No V means the field has not been signed yet. Its
                                    // requirements are collected for later signing.
                                    SigInfo = new TElPDFSignatureInfo();
                                    SigInfo.FFieldName = SigName;
                                    SigInfo.FMappingName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary((TElPDFDictionary)FieldObj, "TM", false));
                                    SigInfo.FAlternateName = SBPDFCore.decodeTextString(SBPDFCore.getStringObjectFromDictionary(
                                        (TElPDFDictionary)FieldObj, "TU", false));
                                    SigInfo.FAnnotObject = FieldObj;

                                    // Only the three lowest bits of Ff are copied and the rest are
                                    // dropped. For example, Ff = 0x0D gives 0x05.
                                    SigInfo.FFieldFlags = 0;
                                    Ff = SBPDFCore.getIntObjectFromDictionary((TElPDFDictionary)FieldObj, "Ff", 0, false);
                                    if ((Ff & 1) == 1)
                                        SigInfo.FFieldFlags |= (int)1;

                                    if ((Ff & 2) == 2)
                                        SigInfo.FFieldFlags |= (int)2;

                                    if ((Ff & 4) == 4)
                                        SigInfo.FFieldFlags |= (int)4;

                                    // Bits 0x1 through 0x100 of the SV Ff value are copied one by
                                    // one, and higher bits are ignored. All SV-derived fields keep
                                    // their defaults when SV is absent.
                                    SigInfo.FRequiredConstraints = 0;
                                    SVDict = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary)FieldObj, "SV", false);
                                    if (SVDict != null)
                                    {
                                        // Filling constraints from SV dictionary
                                        Ff = SBPDFCore.getIntObjectFromDictionary(SVDict, "Ff", 0, false);
                                        if ((Ff & 1) == 1)
                                            SigInfo.FRequiredConstraints |= (int)1;

                                        if ((Ff & 2) == 2)
                                            SigInfo.FRequiredConstraints |= (int)2;

                                        if ((Ff & 4) == 4)
                                            SigInfo.FRequiredConstraints |= (int)4;

                                        if ((Ff & 8) == 8)
                                            SigInfo.FRequiredConstraints |= (int)8;

                                        if ((Ff & 0x10) == 0x10)
                                            SigInfo.FRequiredConstraints |= (int)0x10;

                                        if ((Ff & 0x20) == 0x20)
                                            SigInfo.FRequiredConstraints |= (int)0x20;

                                        if ((Ff & 0x40) == 0x40)
                                            SigInfo.FRequiredConstraints |= (int)0x40;

                                        if ((Ff & 0x80) == 0x80)
                                            SigInfo.FRequiredConstraints |= (int)0x80;

                                        if ((Ff & 0x100) == 0x100)
                                            SigInfo.FRequiredConstraints |= (int)0x100;

                                        SigInfo.FRequiredFilter = SBPDFCore.getNameObjectFromDictionary(SVDict, "Filter", "", false);
                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "SubFilter", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFName)
                                                    SigInfo.FRequiredSubfilters.add(((TElPDFName)TmpObj).getName());
                                            }
                                        }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "DigestMethod", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFName)
                                                {
                                                    AlgName = ((TElPDFName)TmpObj).getName();
                                                    try
                                                    {
                                                        if ("SHA1".equals(AlgName))
                                                            AlgCode = 28929;
                                                        else if ("SHA256".equals(AlgName))
                                                            AlgCode = 28932;
                                                        else if ("SHA384".equals(AlgName))
                                                            AlgCode = 28933;
                                                        else if ("SHA512".equals(AlgName))
                                                            AlgCode = 28934;
                                                        else if ("RIPEMD160".equals(AlgName))
                                                            AlgCode = 28937;
                                                        else
                                                            AlgCode = 32767; // unknown digest algorithm
                                                    }
                                                    finally
                                                    {
                                                        String[] algNameRef = { AlgName };
                                                        SBUtils.releaseString(algNameRef);
                                                        AlgName = algNameRef[0];
                                                    }

                                                    // Only the five listed names are kept, in
                                                    // DigestMethod order. The array grows by one slot
                                                    // per recognised name, so for [SHA256, MD5, SHA1] it
                                                    // ends with two entries.
                                                    if (AlgCode != 32767)
                                                    {
                                                        Cnt = SigInfo.FRequiredDigestAlgorithms != null ? SigInfo.FRequiredDigestAlgorithms.length : 0;
                                                        int[][] digestAlgsRef = { SigInfo.FRequiredDigestAlgorithms };
                                                        SBUtils.setLength(digestAlgsRef, Cnt + 1);
                                                        SigInfo.FRequiredDigestAlgorithms = digestAlgsRef[0];
                                                        SigInfo.FRequiredDigestAlgorithms[Cnt] = AlgCode;
                                                    }
                                                }

                                            }
                                        }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "Reasons", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFString)
                                                    SigInfo.FRequiredReasons.add(((TElPDFString)TmpObj).getStr());
                                            }
                                        }

                                        TSDict = SBPDFCore.getDictionaryObjectFromDictionary(SVDict, "TimeStamp", false);
                                        // FTSPURL is cleared first, so it stays empty when SV has
                                        // no TimeStamp dictionary.
                                        SigInfo.FTSPURL = SBStrUtils.EmptyString;
                                        if (TSDict == null)
                                            SigInfo.FTimestampRequired = false;
                                        else
                                        {
                                            SigInfo.FTSPURL = SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(TSDict, "URL", false));
                                            // Ff must equal 1 exactly, not just have bit 1 set.
                                            // For example, Ff = 3 gives false.
                                            SigInfo.FTimestampRequired = SBPDFCore.getIntObjectFromDictionary(TSDict, "Ff", 0, false) == 1;
                                        }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SVDict, "LegalAttestation", false);
                                        if (Arr != null)
                                        {
                                            for (K = 0; K <= Arr.getCount() - 1; K++)
                                            {
                                                TmpObj = Arr.getItems(K);
                                                if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                    TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                if (TmpObj instanceof TElPDFName)
                                                    SigInfo.FLegalAttestations.add(((TElPDFName)TmpObj).getName());
                                            }
                                        }

                                        SigInfo.FAddRevInfo = SBPDFCore.getBooleanObjectFromDictionary(SVDict, "AddRevInfo", false, false);
                                    }

                                    // 255 is left in place when Lock is absent, when Action is
                                    // empty, or when Action names none of All, Include or Exclude.
                                    SigInfo.FRequiredLockAction = 255;
                                    LockDict = SBPDFCore.getDictionaryObjectFromDictionary((TElPDFDictionary)FieldObj, "Lock", false);
                                    if (LockDict != null)
                                    {
                                        // P maps 3 to 3, 2 to 1, and everything else to 0,
                                        // including a missing P (default -1) and 1. This value is
                                        // set only when a Lock dictionary exists.
                                        K = SBPDFCore.getIntObjectFromDictionary(LockDict, "P", -1, false);
                                        if (K == 3)
                                            SigInfo.FRequiredAllowedChanges = 3;
                                        else if (K == 2)
                                            SigInfo.FRequiredAllowedChanges = 1;
                                        else
                                            SigInfo.FRequiredAllowedChanges = 0;

                                        s = SBPDFCore.getNameObjectFromDictionary(LockDict, "Action", "", false);
                                        if (s != null && s.length() > 0)
                                        {
                                            if (s.equals("All"))
                                                SigInfo.FRequiredLockAction = 1;
                                            else if (s.equals("Include"))
                                                SigInfo.FRequiredLockAction = 2;
                                            else if (s.equals("Exclude"))
                                                SigInfo.FRequiredLockAction = 3;

                                            // The lock field list is read only when Action is a
                                            // non-empty name.
                                            Arr = SBPDFCore.getArrayObjectFromDictionary(LockDict, "Fields", false);
                                            if (Arr != null)
                                            {
                                                for (K = 0; K <= Arr.getCount() - 1; K++)
                                                {
                                                    TmpObj = Arr.getItems(K);
                                                    if (TmpObj instanceof TElPDFRef && ((TElPDFRef)TmpObj).getObj() != null)
                                                        TmpObj = ((TElPDFRef)TmpObj).getObj().getObj();

                                                    if (TmpObj instanceof TElPDFString)
                                                        SigInfo.FRequiredLockFields.add(((TElPDFString)TmpObj).getStr());
                                                }
                                            }
                                        }

                                    }


                                    // A field can be its own widget (Type Annot) or hold its
                                    // widgets in Kids. In the second case the first kid with Type
                                    // Annot is used. When neither applies, SigWidget ends null and
                                    // visibility, page and rectangle keep their defaults.
                                    SigWidget = (TElPDFDictionary)FieldObj;
                                    if (SigWidget != null)
                                    {
                                        if (!"Annot".equals(SBPDFCore.getNameObjectFromDictionary(SigWidget, "Type", "", false)))
                                        {
                                            Obj = SBPDFCore.getArrayObjectFromDictionary(SigWidget, "Kids", false);
                                            SigWidget = null;
                                            if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                                                Obj = ((TElPDFRef)Obj).getObj().getObj();

                                            if (Obj instanceof TElPDFArray)
                                            {
                                                for (J = 0; J <= ((TElPDFArray)Obj).getCount() - 1; J++)
                                                {
                                                    KidObj = ((TElPDFArray)Obj).getItems(J);
                                                    if (KidObj instanceof TElPDFRef && ((TElPDFRef)KidObj).getObj() != null)
                                                        KidObj = ((TElPDFRef)KidObj).getObj().getObj();

                                                    if ((KidObj instanceof TElPDFDictionary) &&
                                                            "Annot".equals(SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)KidObj, "Type", "", false)))
                                                    {
                                                        SigWidget = (TElPDFDictionary)KidObj;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (SigWidget != null)
                                    {
                                        Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget, "AP", false);
                                        // A widget without an appearance dictionary counts as
                                        // invisible.
                                        SigInfo.FInvisible = (Dict == null);
                                        Dict = SBPDFCore.getDictionaryObjectFromDictionary(SigWidget, "P", false);
                                        // The page is matched by object identity against
                                        // FPageInfos. If no page info holds the widget's P
                                        // dictionary, FPage is left unchanged.
                                        for (N = 0; N <= FPageInfos.getCount() - 1; N++)
                                            if (((TElPDFPageInfo)FPageInfos.getItem(N)).FPageObj == Dict)
                                            {
                                                SigInfo.FPage = N;
                                                break;
                                            }

                                        Arr = SBPDFCore.getArrayObjectFromDictionary(SigWidget, "Rect", false);
                                        // Rect is used only when all four entries are TElPDFReal
                                        // objects. Otherwise the offset and size keep their
                                        // defaults.
                                        if ( Arr != null && Arr.getCount() == 4  &&
                                                Arr.getItems(0) instanceof TElPDFReal &&
                                                Arr.getItems(1) instanceof TElPDFReal &&
                                                Arr.getItems(2) instanceof TElPDFReal &&
                                                Arr.getItems(3) instanceof TElPDFReal)
                                        {
                                            SigInfo.FOffsetX = (int)((TElPDFReal)Arr.getItems(0)).getIntValue();
                                            SigInfo.FOffsetY = (int)((TElPDFReal)Arr.getItems(1)).getIntValue();
                                            // Width and height are upper-right minus lower-left.
                                            // For example, Rect [100 50 300 110] gives offset
                                            // (100, 50), width 200 and height 60.
                                            SigInfo.FWidth = (int)(((TElPDFReal)Arr.getItems(2)).getIntValue() -  SigInfo.getOffsetX());
                                            SigInfo.FHeight = (int)(((TElPDFReal)Arr.getItems(3)).getIntValue() -  SigInfo.getOffsetY());
                                            // A zero width or height marks the field invisible
                                            // even if it has an appearance. Negative sizes are
                                            // kept as computed.
                                            if (SigInfo.getWidth() == 0 || SigInfo.getHeight() == 0)
                                                SigInfo.FInvisible = true;
                                        }

                                    }

                                    FEmptySigFields.add(SigInfo);
                                }
                            }
                            finally
                            {
                                String[] sigNameRef = { SigName };
                                SBUtils.releaseString(sigNameRef);
                                SigName = sigNameRef[0];
                                String[] sRef = { s };
                                SBUtils.releaseString(sRef);
                                s = sRef[0];
                            }
                        }

                    }
                }
            }
            finally
            {
                // Only the list is freed here. The dictionaries it holds belong to the document.
                Object[] fieldsRef = { Fields };
                SBUtils.freeAndNil(fieldsRef);
                Fields = (ArrayList)fieldsRef[0];
            }
        }

        // After sorting, entries follow TSignatureSortFunc's order rather than the order they were
        // found in. A list of zero or one entry is left as is.
        if (FSignatureEntries.getCount() > 1)
        {
            SignatureSortFunc = new TSignatureSortFunc();
            Collections.sort(FSignatureEntries, SignatureSortFunc);
        }
    }
}
