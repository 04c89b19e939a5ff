/*
 * Wraps one PDF object as an indirect object: it keeps the object and generation numbers,
 * serialises the wrapped object into FData between an "N G obj" header and "endobj", and tracks
 * the pair in the owning file's fTouched list. Setting either number or the object calls refresh,
 * which rebuilds FData from all three values. Setting the object also adds an xref entry. xrefAdd
 * and xrefFree both use the linear lookup in getXref, then update the matching entry's Ofs in
 * place or append a new entry.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;

public class TElPDFIndirect extends TElPDFCpxObj
{

    /**
     * pointer to object
     */
    protected TElPDFObject fObj;
    /**
     * indirect object number
     */
    protected int fObjN;
    /**
     * indirect object generation number
     */
    protected int fGenN;

    protected boolean FCompressed;

    protected int FStreamObjNumber;
    protected int FStreamObjIndex;

    public TElPDFIndirect(TElPDFFile Owner)
    {
        super(Owner);
        fObj = null;
        FCompressed = false;
        fObjN = 0;
        fGenN = 0;
        FStreamObjNumber = 0;
        FStreamObjIndex = 0;
    }

    /**
     * Searches fTouched for an entry matching both numbers and returns the first match. It returns
     * -1 when there is no file, when both numbers are zero, or when nothing matches.
     */
    protected final int getXref()
    {
        int result = 0;
        result = -1;

        if (FFile == null) return result; 

        if (fObjN == 0 && fGenN == 0) return result;
        
        for(int i = 0, __end_1 = FFile.fTouched.getCount() - 1; i <= __end_1; i++)
        {
            if (((TElPDFXrefEntry) FFile.fTouched.getItem(i)).ObjN == fObjN && ((TElPDFXrefEntry) FFile.fTouched.getItem(i)).GenN == fGenN)
            {
                result = i;
                return result;
            }
        }
        return result;
    }

    /**
     * Does nothing until an object is assigned, so the number setters may run first.
     * Rebuilds FData from the current numbers and object body.
     */
    @Override
    protected void refresh()
    {
        if (fObj == null) return;
    	byte[] data = new byte[0];
        TElMemoryStream ms = null;
        int pos = 0;
        String str = "";
        try
        {
            ms = new TElMemoryStream();
            try
            {
                // FData is sized to the body length plus 128 bytes to leave room for the header
                // and "endobj", and it is cut back to the final write position below.
                fObj.write(ms, true);
                byte[][] a0 = new byte[1][];
                a0[0] = FData;
                SBUtils.setLength(a0, (int)(ms.getLength() + 128L));
                FData = a0[0];
                byte[][] a1 = new byte[1][];
                a1[0] = data;
                SBUtils.setLength(a1, (int)(ms.getLength()));
                data = a1[0];
                ms.setPosition(0L);
                byte[][] a2 = new byte[1][];
                a2[0] = data;
                SBPDFCore.readArr(ms, a2);
                data = a2[0];
            }
            finally
            {
                Object[] a1 = new Object[1];
                a1[0] = ms;
                SBUtils.freeAndNil(a1);
                ms = ((TElMemoryStream) (a1[0]));
            }

            pos = 0;
            // For example, object 12 with generation 0 gives the header "12 0 obj".
            str = SBStrUtils.intToStr(fObjN) + " " + SBStrUtils.intToStr(fGenN) + " obj";

            /* buffer and write position are passed by reference */
            byte[][] buf = new byte[1][];
            buf[0] = FData;
            int[] posRef = new int[1];
            posRef[0] = pos;
            SBPDFCore.addB(buf, posRef, SBUtils.bytesOfString(str));
            SBPDFCore.addB(buf, posRef, super.sp_before);
            // Records where the object body begins inside FData, just past the header and
            // sp_before.
            fObj.FOffset = posRef[0];
            SBPDFCore.addB(buf, posRef, data);
            SBPDFCore.addB(buf, posRef, SBUtils.bytesOfString("endobj"));
            pos = posRef[0];
            SBUtils.setLength(buf, pos);
            FData = buf[0];
        }
        finally
        {
            // The temporary body copy is released even when serialisation fails.
            byte[][] a3 = new byte[1][];
            a3[0] = data;
            SBUtils.releaseArray(a3);
            data = a3[0];
        }
    }

    public int getObjNumber()
    {
        int result = 0;
        result = fObjN;
        return result;
    }

    protected final void wObjN(int v)
    {
        fObjN = v;
        refresh();
    }

    public final void setObjNumber(int v)
    {
        wObjN(v);
    }

    public int getGenNumber()
    {
        int result = 0;
        result = fGenN;
        return result;
    }

    protected final void wGenN(int v)
    {
        fGenN = v;
        refresh();
    }

    public final void setGenNumber(int v)
    {
        wGenN(v);
    }

    public TElPDFObject getObj()
    {
        TElPDFObject result = null;
        result = fObj;
        return result;
    }

    /**
     * fObj must be set before refresh can serialise it, and xrefAdd runs last so that its entry
     * uses the current numbers.
     */
    protected final void wObj(TElPDFObject aObj)
    {
        fObj = aObj;
        fObj.FParent = this;
        refresh();
        xrefAdd();
    }

    public final void setObj(TElPDFObject aObj)
    {
        wObj(aObj);
    }

    public TElPDFIndirect()
    {
        super();
    }

    @Override
    public void Destroy()
    {
        fObj = null;
        super.Destroy();
    }

    /**
     * Always throws, so indirect objects cannot be cloned.
     */
    @Override
    public TElPDFObject createCopy()
    {
        TElPDFObject result;
        result = null;
        throw new EElPDFError(720897, "Failed to clone object");
    }

    /**
     * Does nothing without a file or with numbers 0/0. Otherwise it sets Ofs to 1 on the existing
     * entry for this pair, or appends one, so a pair is never added twice.
     */
    public final void xrefAdd()
    {
    
        TElPDFXrefEntry e;
        int k;
    
        e = null;
        if (FFile == null || (fObjN == 0 && fGenN == 0)) return;
        
        k = getXref();
        if (k < 0)
        {
            e = new TElPDFXrefEntry(FFile);
            e.ObjN = fObjN;
            e.GenN = fGenN;
            e.Ofs = 1;
            FFile.fTouched.add(e);
        }
        else
            ((TElPDFXrefEntry) FFile.fTouched.getItem(k)).Ofs = 1;
    }

    /**
     * Uses the same lookup as xrefAdd but sets Ofs to 0, appending an entry for the pair if none
     * exists.
     */
    public final void xrefFree()
    {
        TElPDFXrefEntry e = null;
        int k = 0;
        
        if (FFile == null || (fObjN == 0 && fGenN == 0)) return;
        
        k = getXref();
        if (k < 0)
        {
            e = new TElPDFXrefEntry(FFile);
            e.ObjN = fObjN;
            e.GenN = fGenN;
            e.Ofs = 0;
            FFile.fTouched.add(e);
        }
        else
            ((TElPDFXrefEntry) FFile.fTouched.getItem(k)).Ofs = 0;
    }

	/**
	 * Runs the empty typed-constant helper once when the class loads.
	 */
	static 
	{

		fpc_init_typed_consts_helper();
	}


    public static void fpc_init_typed_consts_helper() 
    {
    }


}
