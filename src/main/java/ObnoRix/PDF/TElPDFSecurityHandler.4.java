package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFSecurityHandler extends TSBBaseObject
{
    protected TElPDFDocument FDocument;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;


    final boolean hashDictionaryElement(TElHashFunction Ctx, TElPDFDictionary Dict, 
            String Key, ArrayList Stack)
    {
        byte[] Buf = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] idName = new byte[0];

        boolean result = false;
        TElPDFObject Elem = null;

        idName = SBUtils.getByteArrayFromByte((byte)4);
        Buf = SBUtils.emptyArray();
        try
        {
            Elem = Dict.getItemByName(Key);
            if (Elem == null)
                result = false;
            else
            {
                Ctx.update(idName, 0, 1);

                int KeyLen = Key == null ? 0 : Key.length();
                Buf = SBPDFUtils.intToByteArray(KeyLen, false);
                Ctx.update(Buf, 0, 4);

                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.releaseArray(bufRef);
                Buf = bufRef[0];

                Tmp = SBUtils.bytesOfString(Key);
                Ctx.update(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
                byte[][] tmpRef = new byte[][] { Tmp };
                SBUtils.releaseArray(tmpRef);
                Tmp = tmpRef[0];

                if (Elem instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Elem)).getObj() != null)
                        Elem = ((TElPDFRef)(Elem)).getObj().getObj();

                }

                hashObject(Ctx, Elem, Stack, false);

                return true;
            }
        }
        finally
        {
            byte[][] idNameRef = new byte[][] { idName };
            SBUtils.releaseArray(idNameRef);
            idName = idNameRef[0];
        }

        return result;
    }

    final boolean hashDictionaryEntry(TElHashFunction Ctx, TElPDFDictionary Dict, 
            String Key, boolean Inheritable, ArrayList Stack, boolean HashNullIfNotFound, 
            boolean TrimStrings)
    {
        byte[] idNull = new byte[0];
        boolean result = false;
        TElPDFObject Obj = null;
        idNull = SBUtils.getByteArrayFromByte((byte)0);

        try
        {
            result = false;
            while (Dict != null)
            {
                Obj = Dict.getItemByName(Key);
                if (Obj != null)
                {
                    if (Obj instanceof TElPDFRef)
                    {
                        if (((TElPDFRef)(Obj)).getObj() != null)
                            Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                    }

                    result = true;
                    hashObject(Ctx, Obj, Stack, TrimStrings);                    
                    break;
                }
                else if (!Inheritable)
                    break;

                Obj = Dict.getItemByName("Parent");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() != null)
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (!(Obj instanceof TElPDFDictionary))
                    Dict = null;
                else
                    Dict = (TElPDFDictionary)Obj;
            } 
            if (!result && HashNullIfNotFound)
                Ctx.update(idNull, 0, 1);

        }
        finally
        {
            byte[][] idNullRef = new byte[][] { idNull };
            SBUtils.releaseArray(idNullRef);
            idNull = idNullRef[0];
        }

        return result;
    }

    final void hashFormField(TElHashFunction Context, TElPDFDictionary Field, 
            ArrayList Stack)
    {
        $SBPDF$$_fpc_nestedvars$1013 NestedVars = new $SBPDF$$_fpc_nestedvars$1013();
        byte[] S = new byte[0];
        TElPDFObject Obj = null;
        TElHashFunction InnerCtx = null;
        TElPDFDictionary SigDict = null;
        int P = 0;
        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, 
            FCryptoProviderManager, null);
        try
        {
            Obj = getInheritableProp(
                NestedVars, Field, "T");
            if (Obj instanceof TElPDFString)
                hashObject(InnerCtx, Obj, Stack, false);

            Obj = getInheritableProp(
                NestedVars, Field, "FT");
            if (Obj instanceof TElPDFName)
                hashObject(InnerCtx, Obj, Stack, false);

            Obj = getInheritableProp(
                NestedVars, Field, "DV");
            if (Obj == null)
                Obj = new TElPDFNull(FDocument.FPDFFile);

            hashObject(InnerCtx, Obj, Stack, false);
            Obj = Field.getItemByName("Lock");
            if (Obj == null)
            {
                Obj = getInheritableProp(
                    NestedVars, Field, "V");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() == null)
                        Obj = null;
                    else
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (Obj == null)
                {
                    Obj = getInheritableProp(
                        NestedVars, Field, "AS");
                    if (Obj instanceof TElPDFRef)
                    {
                        if (((TElPDFRef)(Obj)).getObj() == null)
                            Obj = null;
                        else
                            Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                    }

                }

                if (Obj == null)
                    Obj = new TElPDFNull(FDocument.FPDFFile);

                SigDict = SBPDFCore.getDictionaryObjectFromDictionary(Field, "V", false);
                if (SigDict != null)
                {
                    P = SBPDFCore.getIntObjectFromDictionary(
                        SigDict, "P", 2, false);
                    if (P == 1)
                        hashObject(InnerCtx, Obj, Stack, false);

                }

            }

            Obj = getInheritableProp(
                NestedVars, Field, "A");
            if (Obj instanceof TElPDFRef)
            {
                if (((TElPDFRef)(Obj)).getObj() != null)
                    Obj = ((TElPDFRef)(Obj)).getObj().getObj();

            }

            if (Obj instanceof TElPDFDictionary)
                hashAction(InnerCtx, (TElPDFDictionary)Obj, Stack);

            Obj = getInheritableProp(
                NestedVars, Field, "Ff");
            if (!(Obj instanceof TElPDFReal))
            {
                Obj = new TElPDFReal(FDocument.FPDFFile);
                ((TElPDFReal)Obj).setIntValue(0L);
            }
            else
                ((TElPDFReal)Obj).setIntValue(
                    ((TElPDFReal)(Obj)).getIntValue() & 0xfffffffeL);

            hashObject(InnerCtx, Obj, Stack, false);
            Obj = Field.getItemByName("F");
            if (!(Obj instanceof TElPDFReal))
            {
                Obj = new TElPDFReal(FDocument.FPDFFile);
                ((TElPDFReal)Obj).setIntValue(0L);
            }
            else
                ((TElPDFReal)Obj).setIntValue(
                    ((TElPDFReal)(Obj)).getIntValue() & 0x7fL);

            hashObject(InnerCtx, Obj, Stack, false);
            Obj = Field.getItemByName("Lock");
            if (Obj instanceof TElPDFRef)
            {
                if (((TElPDFRef)(Obj)).getObj() != null)
                    Obj = ((TElPDFRef)(Obj)).getObj().getObj();

            }

            if (Obj instanceof TElPDFDictionary)
                hashObject(InnerCtx, Obj, Stack, false);

            S = InnerCtx.finish();
        }
        finally
        {
            Object[] ctxRef = new Object[] { InnerCtx };
            SBUtils.freeAndNil(ctxRef);
            InnerCtx = (TElHashFunction)ctxRef[0];
        }

        Context.update(S);
        byte[][] sRef = new byte[][] { S };
        SBUtils.releaseArray(sRef);
        S = sRef[0];
    }
    public static final TElPDFObject getInheritableProp($SBPDF$$_fpc_nestedvars$1013 NestedVars, 
            TElPDFDictionary F, String PropName)
    {
        TElPDFObject result = null;
        TElPDFObject Tmp = null;
        TElPDFDictionary Curr = null;
        result = null;
        Curr = F;
        while (Curr != null)
        {
            result = Curr.getItemByName(PropName);
            if (result != null)
                break;

            Tmp = Curr.getItemByName("Parent");
            if (Tmp instanceof TElPDFRef)
            {
                if (((TElPDFRef)(Tmp)).getObj() != null)
                    Tmp = ((TElPDFRef)(Tmp)).getObj().getObj();

            }

            if (!(Tmp instanceof TElPDFDictionary))
                break;

            Curr = (TElPDFDictionary)Tmp;
        }
        return result;
    }

    final void hashAnnotation(TElHashFunction Context, TElPDFDictionary Annot, 
            ArrayList Stack)
    {
        byte[] Buf = new byte[0];
        byte[] PREFIX = new byte[0];
        TElHashFunction InnerCtx = null;
        TElPDFObject Obj = null;
        PREFIX = SBUtils.bytesOfString("\u0001\u0000\u0000\u0000\u0000");
        try
        {
            Stack.add(Annot);
            InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, 
                FCryptoProviderManager, null);
            try
            {
                hashDictionaryEntry(InnerCtx, Annot, "T", false, Stack, false, 
                    false);
                if (!hashDictionaryEntry(InnerCtx, Annot, "F", false, Stack, 
                    false, false))
                    InnerCtx.update(PREFIX);

                Obj = Annot.getItemByName("A");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() != null)
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (Obj instanceof TElPDFDictionary)
                    hashAction(InnerCtx, (TElPDFDictionary)Obj, Stack);

                Obj = Annot.getItemByName("AA");
                if (Obj instanceof TElPDFRef)
                {
                    if (((TElPDFRef)(Obj)).getObj() != null)
                        Obj = ((TElPDFRef)(Obj)).getObj().getObj();

                }

                if (Obj instanceof TElPDFDictionary)
                    hashAction(InnerCtx, (TElPDFDictionary)Obj, Stack);

                hashDictionaryEntry(InnerCtx, Annot, "Dest", false, Stack, 
                    false, false);
                hashDictionaryEntry(InnerCtx, Annot, "QuadPoints", false, Stack, false, 
                    false);
                hashDictionaryEntry(InnerCtx, Annot, "Inklist", false, Stack, false, 
                    false);
                hashDictionaryEntry(InnerCtx, Annot, "Name", false, Stack, false, 
                    false);
                hashDictionaryEntry(InnerCtx, Annot, "FS", false, Stack, 
                    false, false);
                hashDictionaryEntry(InnerCtx, Annot, "Sound", false, 
                    Stack, false, false);
                hashDictionaryEntry(InnerCtx, Annot, "AP", false, Stack, 
                    false, false);
                Buf = InnerCtx.finish();
                Context.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.releaseArray(bufRef);
                Buf = bufRef[0];
            }
            finally
            {
                Object[] ctxRef = new Object[] { InnerCtx };
                SBUtils.freeAndNil(ctxRef);
                InnerCtx = (TElHashFunction)ctxRef[0];
            }

            ((java.util.ArrayList)Stack).remove(Annot);
        }
        finally
        {
            byte[][] prefixRef = new byte[][] { PREFIX };
            SBUtils.releaseArray(prefixRef);
            PREFIX = prefixRef[0];
        }

    }

    final void hashAction(TElHashFunction Context, TElPDFDictionary Action, 
            ArrayList Stack)
    {
        byte[] Buf = new byte[0];
        TElHashFunction InnerCtx = null;
        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
        try
        {
            hashDictionaryEntry(InnerCtx, Action, "S", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "D", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "F", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "NewWindow", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "O", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "P", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "B", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "Base", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "Sound", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "Vol", false, Stack, 
                false, false);
            hashDictionaryEntry(InnerCtx, Action, "Annot", false, Stack, 
                false, false);
            hashDictionaryEntry(InnerCtx, Action, "T", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "H", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "N", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "JS", false, Stack, false, 
                false);
            hashDictionaryEntry(InnerCtx, Action, "URI", false, Stack, false, 
                false);
            Buf = InnerCtx.finish();
            Context.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
            byte[][] bufRef = new byte[][] { Buf };
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        finally
        {
            Object[] ctxRef = new Object[] { InnerCtx };
            SBUtils.freeAndNil(ctxRef);
            InnerCtx = (TElHashFunction)ctxRef[0];
        }

    }

    final byte[] hashSignatureFields(int Alg, TElPDFSignature Signature, 
            TElPDFSigRefEntry Entry, ArrayList Stack)
    {
        byte[] result = new byte[0];
        byte[] HashResult = new byte[0];
        byte[] Tmp = new byte[0];
        String T = "";
        TElPDFObject Obj = null;
        TElPDFObject StrObj = null;
        TElPDFArray FieldArr = null;
        TElHashFunction InnerCtx = null;
        TElHashFunction Context = null;
        int i = 0;
        int j = 0;
        Tmp = SBUtils.emptyArray();
        Context = new TElHashFunction(Alg, null, FCryptoProviderManager, null);
        try
        {
            Obj = FDocument.FPDFFile.getTrailer().getItemByName("Root");
            if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null) && (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary))
            {
                Obj = ((TElPDFDictionary) ((TElPDFRef) Obj).getObj().getObj()).getItemByName("AcroForm");
                if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null) && (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFDictionary))
                {
                    Obj = ((TElPDFDictionary) ((TElPDFRef) Obj).getObj().getObj()).getItemByName("Fields");
                    if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null) && (((TElPDFRef) Obj).getObj().getObj() instanceof TElPDFArray))
                        Obj = ((TElPDFRef) Obj).getObj().getObj();

                    if (Obj instanceof TElPDFArray)
                    {
                        FieldArr = (TElPDFArray) Obj;

                        // OK, now get all fields in order 
                        i = 0;
                        while (i <= Entry.FFields.getCount() - 1)
                        {
                            j = 0;
                            while (j <= FieldArr.getCount() - 1)
                            {
                                if (FieldArr.getItems(j) instanceof TElPDFRef && ((TElPDFRef)FieldArr.getItems(j)).getObj() != null && ((TElPDFRef)FieldArr.getItems(j)).getObj().getObj() instanceof TElPDFDictionary)
                                {
                                    T = SBStrUtils.EmptyString;
                                    StrObj = ((TElPDFDictionary)((TElPDFRef)FieldArr.getItems(j)).getObj().getObj()).getItemByName("T");
                                    if (StrObj instanceof TElPDFString)
                                    {
                                        T = ((TElPDFString)StrObj).getOrigStr();
                                        if (T == null || T.length() == 0)
                                            T = ((TElPDFString)StrObj).getStr();

                                    }

                                    if (SBUtils.compareStr(T, Entry.FFields.getString(i)) == 0)
                                    {
                                        hashFormField(Context, (TElPDFDictionary)((TElPDFRef)FieldArr.getItems(j))
                                                .getObj().getObj(), Stack);
                                    }

                                    String[] tRef = new String[] { T };
                                    SBUtils.releaseString(tRef);
                                    T = tRef[0];
                                }

                                j++;
                            }

                            i++;
                        }

                        InnerCtx = new TElHashFunction(Context.getAlgorithm(), null, FCryptoProviderManager, null);
                        try
                        {
                            HashResult = InnerCtx.finish();
                        }
                        finally
                        {
                            Object[] innerRef = new Object[] { InnerCtx };
                            SBUtils.freeAndNil(innerRef);
                            InnerCtx = (TElHashFunction)innerRef[0];
                        }

                        Context.update(HashResult);
                        byte[][] hashRef = new byte[][] { HashResult };
                        SBUtils.releaseArray(hashRef);
                        HashResult = hashRef[0];
                        Tmp = Context.finish();
                        result = Tmp;
                    }
                }
            }

        }
        finally
        {
            Object[] ctxRef = new Object[] { Context };
            SBUtils.freeAndNil(ctxRef);
            Context = (TElHashFunction)ctxRef[0];
        }

        return result;
    }

}
