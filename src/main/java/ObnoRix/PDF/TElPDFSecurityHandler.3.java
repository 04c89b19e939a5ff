package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFSecurityHandler extends TSBBaseObject
{
    /**
     * Every dictionary that hashObject gives a cached hash tag is added here.
     */
    ArrayList FHashedObjects;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    
    /**
     * Feeds Obj into Context as a type-tagged encoding. Each value starts with a one-byte type id,
     * and lengths and counts are written as the 4 bytes from intToByteArray. Dictionaries, arrays
     * and streams are hashed in a context of their own, and only that digest reaches Context.
     * Stack holds the containers on the current descent path. Obj must not be null. TrimStrings
     * only affects a top-level string, since every recursive call passes false.
     */
    final void hashObject(TElHashFunction Context, TElPDFObject Obj, ArrayList Stack, boolean TrimStrings)
    {
        byte[] Buf = new byte[0];
        byte[] Data = new byte[0];
        byte[] TrimmedS = new byte[0];
        byte[] ID_NULL = new byte[0];
        byte[] ID_INTEGER = new byte[0];
        byte[] ID_REAL = new byte[0];
        byte[] ID_BOOLEAN = new byte[0];
        byte[] ID_NAME = new byte[0];
        byte[] ID_STRING = new byte[0];
        byte[] ID_DICTIONARY = new byte[0];
        byte[] ID_ARRAY = new byte[0];
        byte[] ID_STREAM = new byte[0];
        byte[] ID_TRUE = new byte[0];
        byte[] ID_FALSE = new byte[0];
        byte[] ID_VISITED = new byte[0];
        TElHashFunction InnerCtx = null;
        TElHashFunction MoreInnerCtx = null;
        TElStringList StrList = null;
        TElPDFObjectHash ObjHash = null;
        TBinaryStrCompare BinaryStrCompare = null;
        // holders for the by-reference array and object helpers of SBUtils
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        int Count = 0;
        int i = 0;
        int k = 0;
        ID_NULL = SBUtils.getByteArrayFromByte((byte) 0);
        ID_INTEGER = SBUtils.getByteArrayFromByte((byte) 1);
        ID_REAL = SBUtils.getByteArrayFromByte((byte) 2);
        ID_BOOLEAN = SBUtils.getByteArrayFromByte((byte) 3);
        ID_NAME = SBUtils.getByteArrayFromByte((byte) 4);
        ID_STRING = SBUtils.getByteArrayFromByte((byte) 5);
        ID_DICTIONARY = SBUtils.getByteArrayFromByte((byte) 6);
        ID_ARRAY = SBUtils.getByteArrayFromByte((byte) 7);
        ID_STREAM = SBUtils.getByteArrayFromByte((byte) 8);
        // True and false reuse the byte values of ID_INTEGER and ID_NULL. This stays unambiguous
        // because they always follow ID_BOOLEAN.
        ID_TRUE = SBUtils.getByteArrayFromByte((byte) 1);
        ID_FALSE = SBUtils.getByteArrayFromByte((byte) 0);
        // Four 0xFF bytes are written in place of a container's contents when it is already being
        // hashed further up. This stops endless recursion on cyclic references.
        ID_VISITED = new byte[4];
        ID_VISITED[0] = -1;
        ID_VISITED[1] = -1;
        ID_VISITED[2] = -1;
        ID_VISITED[3] = -1;
        Buf = SBUtils.emptyArray();
        try
        {
            // A reference is replaced by the object it points to, so a reference and its target
            // hash the same. An unresolved reference is left as is.
            if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
                Obj = ((TElPDFRef)Obj).getObj().getObj();
            // A non-null tag is taken as a stored hash and replayed instead of walking the object
            // again. Only dictionaries get a tag in this method, so arrays and streams are
            // rehashed each time they are reached.
            if (Obj.getTag() != null)
            {
                byte[] CachedHash = ((TElPDFObjectHash)Obj.getTag()).FHash;
                Context.update(CachedHash, 0, CachedHash != null ? CachedHash.length : 0);
            }
            else     
                if (Obj instanceof TElPDFDictionary && SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary)Obj), "Type", "", false),
                        "Page") == 0)
                {
                // Page dictionaries are handed to hashPage and get no cached tag here.
                hashPage(Context, ((TElPDFDictionary)Obj), Stack);
            }
            else     
                if (Obj instanceof TElPDFNull)
                    Context.update(ID_NULL, 0, 1);
                else if (Obj instanceof TElPDFReal)
            {
                if (!((TElPDFReal)Obj).getIsInt())
                    Context.update(ID_REAL, 0, 1);
                else
                    Context.update(ID_INTEGER, 0, 1);
                // Only the integer value is hashed, as 4 bytes. The preceding type id is what
                // tells integers from reals.
                Buf = SBPDFUtils.intToByteArray((int)((TElPDFReal)Obj).getIntValue(), false);
                Context.update(Buf, 0, 4);
                Holder[0] = Buf;
                SBUtils.releaseArray(Holder);
                Buf = Holder[0];
            }
            else     
                if (Obj instanceof TElPDFBoolean)
                {
                Context.update(ID_BOOLEAN, 0, 1);
                if (!((TElPDFBoolean)Obj).getBool())
                    Context.update(ID_FALSE, 0, 1);
                else
                    Context.update(ID_TRUE, 0, 1);
            }
            else     
                if (Obj instanceof TElPDFName)
                {
                // For example, the name Type is written as id 4, then the 4 bytes for length 4,
                // then its 4 characters, 9 bytes in total.
                Context.update(ID_NAME, 0, 1);
                Data = SBUtils.bytesOfString(((TElPDFName)Obj).getName());
                Buf = SBPDFUtils.intToByteArray(Data != null ? Data.length : 0, false);
                Context.update(Buf, 0, 4);
                Context.update(Data, 0, Data != null ? Data.length : 0);
                Holder[0] = Buf;
                SBUtils.releaseArray(Holder);
                Buf = Holder[0];
                Holder[0] = Data;
                SBUtils.releaseArray(Holder);
                Data = Holder[0];
            }
            else     
                if (Obj instanceof TElPDFString)
                {
                // The original bytes are preferred, and the decoded value is used only when they
                // are empty.
                Data = SBUtils.bytesOfString(((TElPDFString)Obj).getOrigStr());
                if ((Data != null ? Data.length : 0) == 0)
                    Data = SBUtils.bytesOfString(((TElPDFString)Obj).getStr());
                if (!TrimStrings)
                    TrimmedS = Data;
                else    
                {
                    TrimmedS = SBUtils.emptyArray();
                    Holder[0] = TrimmedS;
                    SBUtils.setLength(Holder, Data != null ? Data.length : 0);
                    TrimmedS = Holder[0];
                    k = 0;
                    // Whitespace is removed everywhere, not just at the ends. For example, "a
                    // b\r\n" becomes "ab", which is hashed with length 2.
                    for (i = 0; i <= (Data != null ? Data.length : 0) - 1; i++)
                    {
                        switch (Data[i] & 255 & 0xFF)
                        {
                        case 9:
                        case 32:
                        case 13:
                        case 10:
                            break;
                        default:
                            TrimmedS[k] = (byte)((Data[i] & 255) & 0xFF);
                            ++k;
                            break;
                        }
                    }
                    Holder[0] = TrimmedS;
                    SBUtils.setLength(Holder, k);
                    TrimmedS = Holder[0];
                    Holder[0] = Data;
                    SBUtils.releaseArray(Holder);
                    Data = Holder[0];
                }
                Buf = SBPDFUtils.intToByteArray(TrimmedS != null ? TrimmedS.length : 0, false);
                // An empty string adds nothing at all, not even its type id. When trimming, the
                // same holds for a string made only of tabs, spaces, CR and LF.
                if ((TrimmedS != null ? TrimmedS.length : 0) > 0)
                {
                    Context.update(ID_STRING, 0, 1);
                    Context.update(Buf, 0, 4);
                    Context.update(TrimmedS, 0, TrimmedS != null ? TrimmedS.length : 0);
                    Holder[0] = TrimmedS;
                    SBUtils.releaseArray(Holder);
                    TrimmedS = Holder[0];
                }
                Holder[0] = Buf;
                SBUtils.releaseArray(Holder);
                Buf = Holder[0];
            }
            else     
                if (Obj instanceof TElPDFDictionary)
                {
                // A separate context lets the dictionary's digest be cached in its tag and then
                // passed up as a single value.
                InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                try
                {
                    InnerCtx.update(ID_DICTIONARY, 0, 1);
                    // Only containers on the current path are in Stack, and each is removed once
                    // its contents are hashed. An object shared by siblings is therefore hashed in
                    // full each time, and only a true cycle yields ID_VISITED.
                    if (((java.util.ArrayList) Stack).indexOf(Obj) < 0)
                    {
                        Stack.add(Obj);
                        MoreInnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            StrList = new TElStringList();
                            try
                            {
                                for (k = 0; k <= (int)(((TElPDFDictionary)Obj).getCount() - 1); k++)
                                    StrList.addObject(((TElPDFDictionary)Obj).getNames(k), ((TElPDFDictionary)Obj).getItems(k));
                                if (StrList.getCount() > 0)
                                {
                                    BinaryStrCompare =  new TBinaryStrCompare();
                                    // Entries are hashed in sorted name order, so two dictionaries
                                    // holding the same entries in a different order give the same
                                    // digest.
                                    StrList.sort(BinaryStrCompare);
                                }

                                // remove duplicate items from the dictionary
                                for (int i0 = 1; i0 <= StrList.getCount() - 1; i0++)
                                {
                                    if (SBUtils.compareStr(StrList.getString(i0), StrList.getString(i0 - 1)) == 0)
                                    {
                                        StrList.removeAt(i0);
                                        i0--;
                                    }
							
                                }
                                Buf = SBPDFUtils.intToByteArray(StrList.getCount(), false);
                                InnerCtx.update(Buf, 0, 4);
                                Holder[0] = Buf;
                                SBUtils.releaseArray(Holder);
                                Buf = Holder[0];
                                for (i = 0; i <= StrList.getCount() - 1; i++)
                                {
                                    MoreInnerCtx.update(ID_NAME, 0, 1);
                                    Data = SBUtils.bytesOfString(StrList.getString(i));
                                    Buf = SBPDFUtils.intToByteArray(Data != null ? Data.length : 0, false);
                                    MoreInnerCtx.update(Buf, 0, 4);
                                    MoreInnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                                    Holder[0] = Buf;
                                    SBUtils.releaseArray(Holder);
                                    Buf = Holder[0];
                                    Holder[0] = Data;
                                    SBUtils.releaseArray(Holder);
                                    Data = Holder[0];
                                    hashObject(MoreInnerCtx, ((TElPDFObject)StrList.getObject(i)), Stack, false);
                                }
                            }
                            finally
                            {
                                ObjHolder[0] = StrList;
                                SBUtils.freeAndNil(ObjHolder);
                                StrList = (TElStringList) ObjHolder[0];
                            }
                            Data = MoreInnerCtx.finish();
                        }
                        finally
                        {
                            ObjHolder[0] = MoreInnerCtx;
                            SBUtils.freeAndNil(ObjHolder);
                            MoreInnerCtx = (TElHashFunction) ObjHolder[0];
                        }
                        InnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        ((java.util.ArrayList) Stack).remove(Obj);
                    }
                    else     
                        InnerCtx.update(ID_VISITED, 0, 4);
                    // This also runs on the visited branch. While an ancestor dictionary is still
                    // being hashed, its tag holds the visited-marker digest, and later references
                    // to it in the same subtree replay that. The full digest overwrites the tag
                    // when the ancestor finishes.
                    Data = InnerCtx.finish();
                    Context.update(Data, 0, Data != null ? Data.length : 0);
                    ObjHash = new TElPDFObjectHash();
                    ObjHash.setHash(Data);
                    Obj.setTag(ObjHash);
                    Holder[0] = Data;
                    SBUtils.releaseArray(Holder);
                    Data = Holder[0];
                    FHashedObjects.add(Obj);
                }
                finally
                {
                    ObjHolder[0] = InnerCtx;
                    SBUtils.freeAndNil(ObjHolder);
                    InnerCtx = (TElHashFunction) ObjHolder[0];
                }
            }
            else     
                if (Obj instanceof TElPDFArray)
                {
                InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                try
                {
                    InnerCtx.update(ID_ARRAY, 0, 1);
                    if (((java.util.ArrayList) Stack).indexOf(Obj) < 0)
                    {
                        Buf = SBPDFUtils.intToByteArray((int)((TElPDFArray)Obj).getCount(), false);
                        InnerCtx.update(Buf, 0, 4);
                        Holder[0] = Buf;
                        SBUtils.releaseArray(Holder);
                        Buf = Holder[0];
                        Stack.add(Obj);
                        MoreInnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            // Items are hashed in their stored order, so unlike dictionary
                            // entries, reordering an array changes its digest.
                            for (k = 0; k <= (int)(((TElPDFArray)Obj).getCount() - 1); k++)
                                hashObject(MoreInnerCtx, ((TElPDFArray)Obj).getItems(k), Stack, false);
                            Data = MoreInnerCtx.finish();
                        }
                        finally
                        {
                            ObjHolder[0] = MoreInnerCtx;
                            SBUtils.freeAndNil(ObjHolder);
                            MoreInnerCtx = (TElHashFunction) ObjHolder[0];
                        }
                        InnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        ((java.util.ArrayList) Stack).remove(Obj);
                    }
                    else     
                        InnerCtx.update(ID_VISITED, 0, 4);
                    Data = InnerCtx.finish();
                    Context.update(Data, 0, Data != null ? Data.length : 0);
                    Holder[0] = Data;
                    SBUtils.releaseArray(Holder);
                    Data = Holder[0];
                }
                finally
                {
                    ObjHolder[0] = InnerCtx;
                    SBUtils.freeAndNil(ObjHolder);
                    InnerCtx = (TElHashFunction) ObjHolder[0];
                }
            }
            else     
                if (Obj instanceof TElPDFStream)
                {
                InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                try
                {
                    InnerCtx.update(ID_STREAM, 0, 1);
                    if (((java.util.ArrayList) Stack).indexOf(Obj) < 0)
                    {
                        Stack.add(Obj);
                        MoreInnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            // Count holds how many of the four keys hashDictionaryElement
                            // reported. It goes into the stream's context ahead of the digest of
                            // those elements.
                            Count = 0;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "F", Stack))
                                ++Count;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "FFilter", Stack))
                                ++Count;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "Filter", Stack))
                                ++Count;
                            if (hashDictionaryElement(MoreInnerCtx, ((TElPDFStream)Obj).getDict(), "Length", Stack))
                                ++Count;
                            Buf = SBPDFUtils.intToByteArray(Count, false);
                            InnerCtx.update(Buf, 0, 4);
                            Holder[0] = Buf;
                            SBUtils.releaseArray(Holder);
                            Buf = Holder[0];
                            Data = MoreInnerCtx.finish();
                        }
                        finally
                        {
                            ObjHolder[0] = MoreInnerCtx;
                            SBUtils.freeAndNil(ObjHolder);
                            MoreInnerCtx = (TElHashFunction) ObjHolder[0];
                        }
                        InnerCtx.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        Buf = ((TElPDFStream)Obj).getStream();
                        // The length written here is that of getStream, while the bytes hashed
                        // next may come from getOrigStream.
                        Buf = SBPDFUtils.intToByteArray(Buf != null ? Buf.length : 0, false);
                        InnerCtx.update(Buf, 0, Buf != null ? Buf.length : 0);
                        Holder[0] = Buf;
                        SBUtils.releaseArray(Holder);
                        Buf = Holder[0];
                        Buf = ((TElPDFStream)Obj).getOrigStream();
                        if ((Buf != null ? Buf.length : 0) == 0)
                            Buf = ((TElPDFStream)Obj).getStream();
                        InnerCtx.update(Buf, 0, Buf != null ? Buf.length : 0);
                        ((java.util.ArrayList) Stack).remove(Obj);
                        Holder[0] = Buf;
                        SBUtils.releaseArray(Holder);
                        Buf = Holder[0];
                        Data = InnerCtx.finish();
                        Context.update(Data, 0, Data != null ? Data.length : 0);
                        Holder[0] = Data;
                        SBUtils.releaseArray(Holder);
                        Data = Holder[0];
                        // Resources goes straight into Context, after the stream's own digest and
                        // after the stream has left Stack.
                        hashDictionaryEntry(Context, ((TElPDFStream)Obj).getDict(), "Resources", false, Stack, false, false);
                    }
                    else     
                        InnerCtx.update(ID_VISITED, 0, 4);
                }
                finally
                {
                    ObjHolder[0] = InnerCtx;
                    SBUtils.freeAndNil(ObjHolder);
                    InnerCtx = (TElHashFunction) ObjHolder[0];
                }
            }

        }
        finally
        {
            // Releases every buffer, the type ids included, whether or not hashing threw.
            Holder[0] = Buf;
            SBUtils.releaseArray(Holder);
            Buf = Holder[0];
            Holder[0] = ID_NULL;
            SBUtils.releaseArray(Holder);
            ID_NULL = Holder[0];
            Holder[0] = ID_INTEGER;
            SBUtils.releaseArray(Holder);
            ID_INTEGER = Holder[0];
            Holder[0] = ID_REAL;
            SBUtils.releaseArray(Holder);
            ID_REAL = Holder[0];
            Holder[0] = ID_BOOLEAN;
            SBUtils.releaseArray(Holder);
            ID_BOOLEAN = Holder[0];
            Holder[0] = ID_NAME;
            SBUtils.releaseArray(Holder);
            ID_NAME = Holder[0];
            Holder[0] = ID_STRING;
            SBUtils.releaseArray(Holder);
            ID_STRING = Holder[0];
            Holder[0] = ID_DICTIONARY;
            SBUtils.releaseArray(Holder);
            ID_DICTIONARY = Holder[0];
            Holder[0] = ID_ARRAY;
            SBUtils.releaseArray(Holder);
            ID_ARRAY = Holder[0];
            Holder[0] = ID_STREAM;
            SBUtils.releaseArray(Holder);
            ID_STREAM = Holder[0];
            Holder[0] = ID_TRUE;
            SBUtils.releaseArray(Holder);
            ID_TRUE = Holder[0];
            Holder[0] = ID_FALSE;
            SBUtils.releaseArray(Holder);
            ID_FALSE = Holder[0];
            Holder[0] = ID_VISITED;
            SBUtils.releaseArray(Holder);
            ID_VISITED = Holder[0];
        }
    }

}
