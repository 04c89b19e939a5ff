package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBBaseObject;

import java.util.Collections;
import org.freepascal.rtl.system;

public class TElPDFSecurityHandler extends TSBBaseObject
{
    ArrayList FHashedObjects;
    boolean FHashAnnots;
    protected TElPDFDocument FDocument;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    final boolean isInheritedDictionaryEntry(TElPDFDictionary Dict, String Key)
    {
        boolean result = false;
        TElPDFObject Obj = null;

        /*
           The following dictionary values can be inherited:
           Resources, MediaBox, CropBox, Rotate.
        */
        
        
        result = false;
        if (Dict.getItemByName(Key) == null)
        {
            Obj = Dict.getItemByName("Parent");
            while (Obj != null)
            {
                if (Obj instanceof TElPDFRef)
                {
                	if (((TElPDFRef)Obj).getObj() != null)
                		Obj = ((TElPDFRef)Obj).getObj().getObj();
                }
                if (!(Obj instanceof TElPDFDictionary))
                	break;
                if (((TElPDFDictionary)Obj).getItemByName(Key) != null)
                {
                    result = true;
                    break;
                }

                Obj = ((TElPDFDictionary)Obj).getItemByName("Parent");
            }
        }
        
        return result;
    }

    final void hashZeroDigest(TElHashFunction Context)
    {
    	byte [] Buf = new byte[0];
        int Bits = 0;

        Bits = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Context.getAlgorithm(), FCryptoProviderManager, null);
        Buf = new byte[Bits >>> 3];
        try
        {
            system.fillchar(Buf, Buf != null ? Buf.length : 0, (byte) 0);
            Context.update(Buf, 0, Buf != null ? Buf.length : 0);
        }
        finally
        {
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
    }

    final void hashPage(TElHashFunction Context, TElPDFDictionary Page, ArrayList Stack)
    {
        byte [] Buf = new byte[0];
        TElHashFunction InnerCtx = null;

        Stack.add(Page);
        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
        try
        {
            
            /* The following entries should be hashed:
            Contents, MediaBox,CropBox, Rotate, Resources, AA
            */
            
            hashDictionaryEntry(InnerCtx, Page, "MediaBox", true, Stack, false, false);
            if (!hashDictionaryEntry(InnerCtx, Page, "CropBox", true, Stack, false, false))
            	hashDictionaryEntry(InnerCtx, Page, "MediaBox", true, Stack, false, false);
            if (!isInheritedDictionaryEntry(Page, "Resources"))
                hashDictionaryEntry(InnerCtx, Page, "Resources", true, Stack, true, false);
            else
                hashZeroDigest(InnerCtx);
            hashDictionaryEntry(InnerCtx, Page, "Contents", false, Stack, true, false);
            hashDictionaryEntry(InnerCtx, Page, "Rotate", true, Stack, true, false);
            hashDictionaryEntry(InnerCtx, Page, "AA", false, Stack, false, false);
            
            Buf = InnerCtx.finish();
            Context.update(Buf, 0, Buf != null ? Buf.length : 0);
            Page.setTag(new TElPDFObjectHash());
            ((TElPDFObjectHash)Page.getTag()).setHash(Buf);
            this.FHashedObjects.add(Page);
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        finally
        {
            Object[] os = new Object[] { InnerCtx };
            SBUtils.freeAndNil(os);
            InnerCtx = (TElHashFunction) os[0];
        }

        ((java.util.ArrayList) Stack).remove(Page);
    }

    final void hashPageAnnots(TElHashFunction Context, TElPDFDictionary Page, ArrayList Stack)
    {
        String Subtype = "";
        TElPDFObject Annots = null;
        ArrayList AnnotList = null;
        TElPDFObject Obj = null;
        int I = 0;
        TAnnotSortFunc AnnotSortFunc = null;

        Annots = Page.getItemByName("Annots");
        if (Annots instanceof TElPDFRef)
        {
        	if (((TElPDFRef)Annots).getObj() != null)
        		Annots = ((TElPDFRef)Annots).getObj().getObj();
        }
        if (Annots != null)
        {
            if (!(Annots instanceof TElPDFArray))
                throw new EElPDFSecurityHandlerError(720978, "Invalid document (%s)", "Invalid annotation");
            AnnotList = new ArrayList();
            try
            {
                for(I = 0; I < (((TElPDFArray)Annots).getCount()); ++I)
                {
                    Obj = ((TElPDFArray)Annots).getItems(I);
                    if (Obj instanceof TElPDFRef)
                    {
                    	if (((TElPDFRef)Obj).getObj() != null)
                    		Obj = ((TElPDFRef)Obj).getObj().getObj();
                    }
                    if (!(Obj instanceof TElPDFDictionary))
                        throw new EElPDFSecurityHandlerError(720978, "Invalid document (%s)", "Invalid annotation");
                    AnnotList.add(Obj);
                }
                AnnotSortFunc = new TAnnotSortFunc();
                if(AnnotList.getCount() > 1){
                Collections.sort(AnnotList,AnnotSortFunc);
                }
                for(I = 0; I < (AnnotList.getCount()); ++I)
                {
                    Obj = (TElPDFObject)AnnotList.getItem(I);
                    Subtype = SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj, "Subtype", "", false);
                    try
                    {
                        if (SBUtils.compareStr(Subtype, "Widget") == 0)
                            hashFormField(Context, (TElPDFDictionary)Obj, Stack);
                        else
                            if (this.FHashAnnots)
                                hashAnnotation(Context, (TElPDFDictionary)Obj, Stack);
                    }
                    finally
                    {
                        String[] ss = new String[] { Subtype };
                        SBUtils.releaseString(ss);
                        Subtype = ss[0];
                    }
                }
            }
            finally
            {
                Object[] os = new Object[] { AnnotList };
                SBUtils.freeAndNil(os);
                AnnotList = (ArrayList) os[0];
            }
        }
        
    }

    final void hashPages(TElHashFunction Context, ArrayList Stack)
    {
        ArrayList Pages = null;
        TElPDFDictionary Catalog = null;
        TElPDFObject Obj = null;
        int I = 0;

        Pages = new ArrayList();
        try
        {
            Catalog = this.FDocument.getDocumentCatalog();
            if (Catalog != null)
            {
                Obj = Catalog.getItemByName("Pages");
                if (Obj instanceof TElPDFRef)
                    Obj = ((TElPDFRef)Obj).getObj().getObj();
                if (Obj instanceof TElPDFDictionary)
                    buildPageList((TElPDFDictionary)Obj, Pages);
                for(I = 0; I < (Pages.getCount()); ++I)
                {
                    hashPage(Context, (TElPDFDictionary)Pages.getItem(I), Stack);
                    hashPageAnnots(Context, (TElPDFDictionary)Pages.getItem(I), Stack);
                }
            }
            
        }
        finally
        {
            Object[] os = new Object[] { Pages };
            SBUtils.freeAndNil(os);
            Pages = (ArrayList) os[0];
        }
    }

    final void hashEmbeddedFiles(TElHashFunction Context, ArrayList Stack)
    {
        byte [] Buf = new byte[0];
        TElPDFDictionary Catalog = null;
        ArrayList Files = null;
        ArrayList Pairs = null;
        
        /* List of TElPDFNameValuePair items. */
        
        TElPDFObject Obj = null;
        TElPDFString Key = null;
        TElPDFObject Val = null;
        TElHashFunction InnerCtx = null;
        TElHashFunction MoreInnerCtx = null;
        int I = 0;
        int J = 0;
        TEmbeddedFilesSortFunc EmbeddedFilesSortFunc = null;

        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
        try
        {
            
            Files = new ArrayList();
            try
            {
                Catalog = this.FDocument.getDocumentCatalog();
                if (Catalog != null)
                {
                    Obj = Catalog.getItemByName("Names");
                    if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                        Obj = ((TElPDFRef)Obj).getObj().getObj();
                    
                    if (Obj instanceof TElPDFDictionary)
                    {
                        Obj = ((TElPDFDictionary)Obj).getItemByName("EmbeddedFiles");
                        if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                            Obj = ((TElPDFRef)Obj).getObj().getObj();
                        
                        if (Obj instanceof TElPDFDictionary)
                        {
                            
                            expandNameTree((TElPDFDictionary)Obj, Files);
                            Pairs = new ArrayList();
                            try
                            {
                                for(I = 0; I < (Files.getCount()); ++I)
                                {
                                    Obj = (TElPDFObject)Files.getItem(I);
                                    if (Obj instanceof TElPDFRef)
                                    {
                                    	if (((TElPDFRef)Obj).getObj() != null)
                                    		Obj = ((TElPDFRef)Obj).getObj().getObj();
                                    }
                                    if (Obj instanceof TElPDFDictionary)
                                    {
                                        Obj = ((TElPDFDictionary)Obj).getItemByName("Names");
                                        if (Obj instanceof TElPDFRef)
                                        {
                                        	if (((TElPDFRef)Obj).getObj() != null)
                                        		Obj = ((TElPDFRef)Obj).getObj().getObj();
                                        }
                                        if (Obj instanceof TElPDFArray)
                                        {
                                            for (J = 0; (long)(J) < (((TElPDFArray)Obj).getCount() >>> 1); ++J)
                                            {
                                                if (((TElPDFArray)Obj).getItems(J << 1) instanceof TElPDFString)
                                                {
                                                    Key = (TElPDFString)((TElPDFArray)Obj).getItems(J << 1);
                                                    Val = ((TElPDFArray)Obj).getItems((J << 1) + 1);
                                                    Pairs.add(new TElPDFNameValuePair(Key, Val));
                                                }
                                            }
                                        }
                                    }
                                }
                                EmbeddedFilesSortFunc = new TEmbeddedFilesSortFunc();
                               
                                Collections.sort(Pairs,EmbeddedFilesSortFunc);
                                for(I = 0; I < (Pairs.getCount()); ++I)
                                {
                                    Val = ((TElPDFNameValuePair)Pairs.getItem(I)).FValue;
                                    if (Val instanceof TElPDFRef && ((TElPDFRef)Val).getObj() != null)
                                    	Val = ((TElPDFRef)Val).getObj().getObj();
                                    if (Val instanceof TElPDFDictionary)
                                    {
                                        
                                        MoreInnerCtx = new TElHashFunction(InnerCtx.getAlgorithm(), null, FCryptoProviderManager, null);
                                        try
                                        {
                                            hashObject(MoreInnerCtx, ((TElPDFNameValuePair)Pairs.getItem(I)).FName, Stack, false);
                                            hashObject(MoreInnerCtx, Val, Stack, false);
                                            Buf = MoreInnerCtx.finish();
                                            InnerCtx.update(Buf, 0, Buf != null ? Buf.length : 0);
                                            byte[][] bs = new byte[][] { Buf };
                                            SBUtils.releaseArray(bs);
                                            Buf = bs[0];
                                        }
                                        finally
                                        {
                                            Object[] os = new Object[] { MoreInnerCtx };
                                            SBUtils.freeAndNil(os);
                                            MoreInnerCtx = (TElHashFunction) os[0];
                                        }
                                    }
                                }
                            }
                            finally
                            {
                                Object[] os = new Object[] { Pairs };
                                SBUtils.freeAndNil(os);
                                Pairs = (ArrayList) os[0];
                            }
                        }
                    }
                }
                
            }
            finally
            {
                Object[] os = new Object[] { Files };
                SBUtils.freeAndNil(os);
                Files = (ArrayList) os[0];
            }
            Buf = InnerCtx.finish();
            Context.update(Buf, 0, Buf != null ? Buf.length : 0);
            byte[][] bs = new byte[][] { Buf };
            SBUtils.releaseArray(bs);
            Buf = bs[0];
        }
        finally
        {
            Object[] os = new Object[] { InnerCtx };
            SBUtils.freeAndNil(os);
            InnerCtx = (TElHashFunction) os[0];
        }
    }

    final byte [] hashDocument(int Alg, ArrayList Stack)
    {
        byte [] result = new byte[0];
        byte [] DOCMDP_ID = new byte[0];
        byte [] Tmp = new byte[0];
        byte [] Dgst = new byte[0];
        byte [] EmptyDgst = new byte[0];
        TElPDFDictionary Info = null;
        TElPDFDictionary Cat = null;
        TElHashFunction InnerCtx = null;
        TElHashFunction Context = null;

        DOCMDP_ID = SBUtils.bytesOfString("");
        Context = new TElHashFunction(Alg, null, FCryptoProviderManager, null);
        try
        {
            
            /*
                Digests are fed in this order: the catalog entries, the
                document info entries, then the pages and the embedded files,
                each group followed by an empty digest.
            */
            
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
            try
            {
                Cat = this.FDocument.getDocumentCatalog();
                hashDictionaryEntry(InnerCtx, Cat, "AA", false, Stack, false, false);
                hashDictionaryEntry(InnerCtx, Cat, "Legal", false, Stack, false, false);
                InnerCtx.update(DOCMDP_ID);
                Dgst = InnerCtx.finish();
                Context.update(Dgst);
                byte[][] bs = new byte[][] { Dgst };
                SBUtils.releaseArray(bs);
                Dgst = bs[0];
            }
            finally
            {
                Object[] os = new Object[] { InnerCtx };
                SBUtils.freeAndNil(os);
                InnerCtx = (TElHashFunction) os[0];
            }
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
            try
            {
                Info = this.FDocument.getDocumentInfoDictionary();
                if (Info != null)
                {
                    hashDictionaryEntry(InnerCtx, Info, "Title", false, Stack, false, true);
                    hashDictionaryEntry(InnerCtx, Info, "Author", false, Stack, false, true);
                    hashDictionaryEntry(InnerCtx, Info, "Keywords", false, Stack, false, true);
                    hashDictionaryEntry(InnerCtx, Info, "Subject", false, Stack, false, true);
                }
                Dgst = InnerCtx.finish();
                Context.update(Dgst);
                byte[][] bs = new byte[][] { Dgst };
                SBUtils.releaseArray(bs);
                Dgst = bs[0];
            }
            finally
            {
                Object[] os = new Object[] { InnerCtx };
                SBUtils.freeAndNil(os);
                InnerCtx = (TElHashFunction) os[0];
            }
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
            try
            {
                EmptyDgst = InnerCtx.finish();
            }
            finally
            {
                Object[] os = new Object[] { InnerCtx };
                SBUtils.freeAndNil(os);
                InnerCtx = (TElHashFunction) os[0];
            }
            Context.update(EmptyDgst);
            hashPages(Context, Stack);
            Context.update(EmptyDgst);
            hashEmbeddedFiles(Context, Stack);
            Context.update(EmptyDgst);
            Tmp = Context.finish();
            result = Tmp;
        }
        finally
        {
            Object[] os = new Object[] { Context };
            SBUtils.freeAndNil(os);
            Context = (TElHashFunction) os[0];
        }

        return result;
    }

    final void buildPageList(TElPDFDictionary Dict, ArrayList List)
    {
        TElPDFObject Obj = null;
        int I = 0;
        int K = 0;
        int Index = 0;
        boolean Modified = false;

        List.add(Dict);
        do
        {
        	Modified = false;
            for(I = 0; I < (List.getCount()); ++I)
            {
                Dict = (TElPDFDictionary)List.getItem(I);
                if (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(Dict, "Type", "", false), "Pages") == 0)
                {
                    Obj = Dict.getItemByName("Kids");
                    if (Obj instanceof TElPDFRef)
                    	if (((TElPDFRef)Obj).getObj() != null)
                    		Obj = ((TElPDFRef)Obj).getObj().getObj();
                    if (Obj instanceof TElPDFArray)
                    {
                        Index = I + 1;
                        for(K = 0; K < (((TElPDFArray)Obj).getCount()); ++K)
                        {
                            if (!(((TElPDFArray)Obj).getItems(K) instanceof TElPDFRef))
                            {
                                if (((TElPDFArray)Obj).getItems(K) instanceof TElPDFDictionary)
                                {
                                    List.insert(Index, ((TElPDFArray)Obj).getItems(K));
                                    ++Index;
                                }
                            }
                            else
                            {
                                List.insert(Index, ((TElPDFRef)((TElPDFArray)Obj).getItems(K)).getObj().getObj());
                                ++Index;
                            }
                        }
                    }
                    List.removeAt(I);

                    Modified = true;
                    break;
                }
            }
        }while(Modified);
    }

}
