package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Shared base for PDF security handlers. It reads the common encryption, crypt filter and
 * signature entries and collects objects in FIgnoredObjects.
 */
public class TElPDFSecurityHandler extends TSBBaseObject
{
    ArrayList FIgnoredObjects;
    TSBPDFSecurityHandlerEncryptionMethod FStreamEncryptionMethod;
    TSBPDFSecurityHandlerEncryptionMethod FStringEncryptionMethod;
    String FCustomName;
    protected TElPDFDocument FDocument;
    protected TElPDFStream FMetadata;
    protected ArrayList FSigContents;
    protected int FStreamEncryptionAlgorithm;
    protected int FStringEncryptionAlgorithm;
    protected int FStreamEncryptionKeyBits;
    protected int FStringEncryptionKeyBits;
    /**
     * These defaults hold until loadBaseEncryptionProps reads V and Length.
     */
    protected int FFilterV = 2;
    protected int FFilterLength = 128;

    /**
     * Fills List with Dict and every dictionary reachable through Kids. List is cleared first, so
     * anything it held before is lost.
     */
    final void expandNameTree(TElPDFDictionary Dict, ArrayList List)
    {
        ArrayList Expanded = null;
        TElPDFObject Obj = null;
        TElPDFObject ObjCh = null;
        int I = 0;
        Expanded = new ArrayList();
        try
        {
            Expanded.add(Dict);
            List.clear();
            while (Expanded.getCount() > 0)
            {
                // Only dictionaries are ever queued, so the cast holds for every entry taken from
                // the head after Dict.
                Obj = (TElPDFObject)((TElPDFDictionary)Expanded.getItem(0)).getItemByName("Kids");
                // An unresolved reference stays a reference, so it is neither an array nor a
                // dictionary and is skipped.
                if (Obj instanceof TElPDFRef)
                    if (((TElPDFRef)Obj).getObj() != null)
                        Obj = (TElPDFObject)((TElPDFRef)Obj).getObj().getObj();
                if (Obj instanceof TElPDFArray)
                {
                    for (I = 0; (I <= (((TElPDFArray)Obj).getCount() - 1)); I++)
                    {
                        ObjCh = (TElPDFObject)((TElPDFArray)Obj).getItems(I);
                        if (ObjCh instanceof TElPDFRef)
                            if (((TElPDFRef)ObjCh).getObj() != null)
                                ObjCh = (TElPDFObject)((TElPDFRef)ObjCh).getObj().getObj();
                        // Children go right after the node being visited, so the walk is
                        // depth-first pre-order. A root with Kids A, B, where A has Kid C, yields
                        // root, A, C, B.
                        if (ObjCh instanceof TElPDFDictionary)
                            Expanded.insert(I + 1, ObjCh);
                    }

                }

                List.add(Expanded.getItem(0));
                Expanded.removeAt(0);
            }

        }
        finally
        {
            // freeAndNil takes its argument inside an array so that it can clear the caller's
            // reference.
            Object[] tempObject = new Object[] { Expanded };
            SBUtils.freeAndNil(tempObject);
            Expanded = (ArrayList)tempObject[0];
        }
    }

    /**
     * Only 40 and 128 are accepted for RC4. For any other algorithm the value is ignored and no
     * error is raised.
     */
    public final void setStreamEncryptionKeyBits(int Value)
    {
        // 28673: RC4, the only algorithm with a selectable key size here
        if (getStreamEncryptionAlgorithm() == 28673)
        {
            switch (Value)
            {
                case 40:
                case 128:
                    break;
                default:
                    throw new EElPDFSecurityHandlerError(721190, "Invalid key size [%d bits]");
            }

            FStreamEncryptionKeyBits = Value;
        }

    }

    /**
     * Only 40 and 128 are accepted for RC4. For any other algorithm the value is ignored and no
     * error is raised.
     */
    public final void setStringEncryptionKeyBits(int Value)
    {
        // 28673: RC4, the only algorithm with a selectable key size here
        if (getStringEncryptionAlgorithm() == 28673)
        {
            switch (Value)
            {
                case 40:
                case 128:
                    break;
                default:
                    throw new EElPDFSecurityHandlerError(721190, "Invalid key size [%d bits]");
            }

            FStringEncryptionKeyBits = Value;
        }

    }

    protected final void loadBaseEncryptionProps(TElPDFDictionary Dict)
    {
        ArrayList ListA = null;
        ArrayList ListB = null;
        int I = 0;
        try
        {
            FFilterV = SBPDFCore.getIntObjectFromDictionary(Dict, "V", 0, false);
            FCustomName = SBPDFCore.getNameObjectFromDictionary(Dict, "Filter", "", false);
            // Absent entries give V = 0 and Length = 40, not the field defaults of 2 and 128.
            FFilterLength = SBPDFCore.getIntObjectFromDictionary(Dict, "Length", 40, false);
            ListA = new ArrayList();
            ListB = new ArrayList();
            try
            {
                ListA.add(Dict);
                // Strings and streams that this yields from Dict are recorded in FIgnoredObjects.
                unwindStringsAndStreams(ListA, ListB);
                for (I = 0; (I <= (ListB.getCount() - 1)); I++)
                    FIgnoredObjects.add(ListB.getItem(I));
            }
            finally
            {
                Object[] tempObject2 = new Object[] { ListA };
                SBUtils.freeAndNil(tempObject2);
                ListA = (ArrayList)tempObject2[0];
                Object[] tempObject = new Object[] { ListB };
                SBUtils.freeAndNil(tempObject);
                ListB = (ArrayList)tempObject[0];
            }

        }
        catch (Exception __e)
        {
            // Exceptions the default handler does not claim become error 721187. The rest are
            // rethrown unchanged.
            if (!SBUtils.defaultExceptionHandler(__e))
                throw new EElPDFSecurityHandlerError(721187, "Invalid security handler information");
            else
                throw __e;
        }

    }

    /**
     * Flattens nested arrays breadth-first. Strings and streams go to DestList, nested arrays are
     * queued at the end of SrcList, and other objects are dropped. SrcList is always empty on
     * return. Example: [S1, [S2, [S3]]] gives S1 and S2 in the first pass and S3 in the second.
     */
    public static final void unwindStringsAndStreams(ArrayList SrcList, ArrayList DestList)
    {
        int I = 0;
        int K = 0;
        while (SrcList.getCount() > 0)
        {
            // the pass length is fixed before the list grows or shrinks below
            int LastIndex = SrcList.getCount() - 1;
            for (I = 0; (I <= LastIndex); I++)
            {
                if (!((TObject)SrcList.getItem(0) instanceof TElPDFArray))
                {
                    if (((TObject)SrcList.getItem(0) instanceof TElPDFString) || ((TObject)SrcList.getItem(0) instanceof TElPDFStream))
                        DestList.add(SrcList.getItem(0));
                }
                else
                    for (K = 0; (K <= (((TElPDFArray)SrcList.getItem(0)).getCount() - 1)); K++)
                    {
                        if (((TElPDFArray)SrcList.getItem(0)).getItems(K) instanceof TElPDFStream || ((TElPDFArray)SrcList.getItem(0)).getItems(K) instanceof TElPDFString)
                            DestList.add(((TElPDFArray)SrcList.getItem(0)).getItems(K));
                        else
                            if (((TElPDFArray)SrcList.getItem(0)).getItems(K) instanceof TElPDFArray)
                                SrcList.add(((TElPDFArray)SrcList.getItem(0)).getItems(K));
                    }

                // Index 0 is always the current item, so removing it moves the next one into
                // place.
                SrcList.removeAt(0);
            }

        }
    }

    /**
     * Checks the entries of a signature dictionary. Every value read is released at the end and
     * nothing is stored in a field, so only exceptions from the lookups have an effect.
     */
    protected final void loadBaseSignatureProps(TElPDFDictionary Dict, short SignatureType)
    {
        String SigTypeF = "";
        String SigFilter = "";
        String SigSubFilter = "";
        byte[] SigContents = new byte[0];
        byte[] SigName = new byte[0];
        byte[] SigLocation = new byte[0];
        byte[] SigReason = new byte[0];
        byte[] SigContactInfo = new byte[0];
        byte[] SigSingleCert = new byte[0];
        boolean CertRequired = false;
        try
        {
            SigTypeF = SBPDFCore.getNameObjectFromDictionary(Dict, "Type", "Sig", false);
            SigFilter = SBPDFCore.getNameObjectFromDictionary(Dict, "Filter", "", true);
            SigSubFilter = SBPDFCore.getNameObjectFromDictionary(Dict, "SubFilter", "", false);
            SigContents = SBPDFCore.getStringObjectFromDictionary(Dict, "Contents", true);
            CertRequired = system.fpc_unicodestr_compare_equal(SigSubFilter, "adbe.x509.rsa_sha1") == 0;
            SigSingleCert = SBPDFCore.getStringObjectFromDictionary(Dict, "Cert", false);
            // Cert may be a string or an array. The array is looked up only when the string is
            // absent or empty, and with the flag set only for adbe.x509.rsa_sha1.
            if ((SigSingleCert != null ? SigSingleCert.length : 0) == 0)
                SBPDFCore.getArrayObjectFromDictionary(Dict, "Cert", CertRequired);
            // ByteRange is looked up with the flag set only for signature type 1.
            if (SignatureType == 1)
                SBPDFCore.getArrayObjectFromDictionary(Dict, "ByteRange", true);
            SBPDFCore.getArrayObjectFromDictionary(Dict, "Changes", false);
            SigName = SBPDFCore.getStringObjectFromDictionary(Dict, "Name", false);
            SigLocation = SBPDFCore.getStringObjectFromDictionary(Dict, "Location", false);
            SigReason = SBPDFCore.getStringObjectFromDictionary(Dict, "Reason", false);
            SigContactInfo = SBPDFCore.getStringObjectFromDictionary(Dict, "ContactInfo", false);
            SBPDFCore.getIntObjectFromDictionary(Dict, "R", 0, false);
            SBPDFCore.getIntObjectFromDictionary(Dict, "V", 0, false);
            SBPDFCore.getDictionaryObjectFromDictionary(Dict, "Prop_Build", false);
            SBPDFCore.getIntObjectFromDictionary(Dict, "Prop_AuthTime", 0, false);
            SBPDFCore.getNameObjectFromDictionary(Dict, "Prop_AuthType", "", false);
        }
        finally
        {
            String[] tempString = new String[] { SigTypeF };
            SBUtils.releaseString(tempString);
            SigTypeF = tempString[0];
            String[] tempString2 = new String[] { SigFilter };
            SBUtils.releaseString(tempString2);
            SigFilter = tempString2[0];
            String[] tempString3 = new String[] { SigSubFilter };
            SBUtils.releaseString(tempString3);
            SigSubFilter = tempString3[0];
            byte[][] tempArray = new byte[][] { SigContents };
            SBUtils.releaseArray(tempArray);
            SigContents = tempArray[0];
            byte[][] tempArray2 = new byte[][] { SigName };
            SBUtils.releaseArray(tempArray2);
            SigName = tempArray2[0];
            byte[][] tempArray3 = new byte[][] { SigLocation };
            SBUtils.releaseArray(tempArray3);
            SigLocation = tempArray3[0];
            byte[][] tempArray4 = new byte[][] { SigReason };
            SBUtils.releaseArray(tempArray4);
            SigReason = tempArray4[0];
            byte[][] tempArray5 = new byte[][] { SigContactInfo };
            SBUtils.releaseArray(tempArray5);
            SigContactInfo = tempArray5[0];
            byte[][] tempArray6 = new byte[][] { SigSingleCert };
            SBUtils.releaseArray(tempArray6);
            SigSingleCert = tempArray6[0];
        }

    }

    protected final void loadBaseCipherInfo(TElPDFDictionary Dict, String StreamEncHandlerName, String StringEncHandlerName)
    {
        TElPDFDictionary PropDict = null;
        try
        {
            PropDict = SBPDFCore.getDictionaryObjectFromDictionary(Dict, StreamEncHandlerName, false);
            FStreamEncryptionMethod = extractEncryptionMethod(PropDict);
            PropDict = SBPDFCore.getDictionaryObjectFromDictionary(Dict, StringEncHandlerName, false);
            FStringEncryptionMethod = extractEncryptionMethod(PropDict);
            // extractEncryptionMethod never returns null, so the ordinal lookup always has a
            // value.
            FStreamEncryptionAlgorithm = getAlgorithmByEncryptionMethod(FStreamEncryptionMethod);
            FStringEncryptionAlgorithm = getAlgorithmByEncryptionMethod(FStringEncryptionMethod);
        }
        catch (Exception __e)
        {
            if (!SBUtils.defaultExceptionHandler(__e))
                throw new EElPDFSecurityHandlerError(721187, "Invalid security handler information");
            else
                throw __e;
        }

    }

    public static final TSBPDFSecurityHandlerEncryptionMethod extractEncryptionMethod(TElPDFDictionary D)
    {
        TSBPDFSecurityHandlerEncryptionMethod result;
        String CFM = "";
        // A missing crypt filter dictionary, or one with no CFM entry, means emNone. An
        // unrecognised CFM gives emUnknown rather than an error.
        if (D == null)
            result = TSBPDFSecurityHandlerEncryptionMethod.emNone;
        else
        {
            CFM = SBPDFCore.getNameObjectFromDictionary(D, "CFM", "None", false);
            if (SBUtils.compareStr(CFM, "None") == 0)
                result = TSBPDFSecurityHandlerEncryptionMethod.emNone;
            else
                if (SBUtils.compareStr(CFM, "V2") == 0)
                    result = TSBPDFSecurityHandlerEncryptionMethod.emV2;
                else
                    if (SBUtils.compareStr(CFM, "AESV2") == 0)
                        result = TSBPDFSecurityHandlerEncryptionMethod.emAESV2;
                    else
                        if (SBUtils.compareStr(CFM, "AESV3") == 0)
                            result = TSBPDFSecurityHandlerEncryptionMethod.emAESV3;
                        else
                            result = TSBPDFSecurityHandlerEncryptionMethod.emUnknown;

            String[] tempString = new String[] { CFM };
            SBUtils.releaseString(tempString);
            CFM = tempString[0];
        }

        return result;
    }

    public static final int getAlgorithmByEncryptionMethod(TSBPDFSecurityHandlerEncryptionMethod M)
    {
        int result;
        // ordinals 1..3: V2 (RC4), AESV2, AESV3
        switch (M.fpcOrdinal())
        {
            case 1:
                result = 28673;
                break;
            case 2:
                result = 28677;
                break;
            case 3:
                result = 28679;
                break;
            // emNone, emUnknown and any other ordinal map to 32767.
            default:
                result = 32767;
        }

        return result;
    }

    protected final void loadBaseDocumentInfo(TElPDFFile F)
    {
        TElPDFObject Obj = null;
        TElPDFArray DocID = null;
        // Reset first so that a document without a Metadata stream does not keep the previous one.
        FMetadata = null;
        Obj = F.getTrailer().getItemByName("Root");
        if (Obj != null && ((TObject)Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFDictionary)
        {
            Obj = ((TElPDFDictionary)((TElPDFRef)Obj).getObj().getObj()).getItemByName("Metadata");
            // Metadata is taken only as an indirect reference to a stream. A direct object is
            // ignored.
            if (Obj != null && ((TObject)Obj instanceof TElPDFRef) && ((TElPDFRef)Obj).getObj().getObj() instanceof TElPDFStream)
                FMetadata = (TElPDFStream)((TElPDFRef)Obj).getObj().getObj();
        }

        FDocument.getSignatureContentsObj(FSigContents);
        DocID = FDocument.getDocumentID();
        // PDF leaves the trailer ID strings unencrypted, so both are added to FIgnoredObjects. An
        // ID array of any other length adds nothing.
        if (DocID != null && DocID.getCount() == 2)
        {
            FIgnoredObjects.add(DocID.getItems(0));
            FIgnoredObjects.add(DocID.getItems(1));
        }

    }

}
