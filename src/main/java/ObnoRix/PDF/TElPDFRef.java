/*
 * Represents an "objN genN R" reference, and refresh rebuilds that text in FData whenever either
 * number changes. The target indirect object is resolved lazily by getObj through loadObj. loadObj
 * looks in the file's root sorted array for the canonical ref with the same numbers and reuses
 * that ref's target if it is already loaded. Otherwise it loads the target from the file stream
 * and records it on the canonical ref. Once a target is found, fLoaded short-circuits later calls.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFRef extends TElPDFObject 
{
	protected int fObjN;
	
	protected int fGenN;
	
	//referenced object
	protected TElPDFIndirect fObj;
	
	protected boolean fArtifical;
	
	protected boolean fLoaded;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	@Override
	protected void refresh()
	{
		// For example, numbers 12 and 0 give the text "12 0 R".
		super.FData = SBUtils.bytesOfString(SBStrUtils.format("%d %d R", new Object[] { fObjN, fGenN }));
	}
	
	protected final TElPDFIndirect loadObj()
	{
		TElPDFIndirect result = null;
		TElPDFRef r = null;
		int I = 0;
		if (!fLoaded)
		{
			r = ((TElPDFRefSortedArray)super.FFile.fRoot).find(fObjN, fGenN);
			// The canonical ref may be this ref itself, in which case its own fObj is reused.
			if ((r != null) && r.getLoaded())
				fObj = r.getObj();
			//Referenced object not loaded
			if (fObj == null)
			{
				fObj = super.FFile.loadObjByRef(super.FFile.fStream, fObjN, fGenN);
				if (fObj == null)
				{
					// When the stream load fails, the canonical ref's target is used only if the
					// same object and generation numbers appear among the file's touched entries.
					// The canonical ref is then marked as loaded.
					if ((r != null) && (r != this) && (r.getObj() != null))
					{
						int lastIndex = super.FFile.fTouched.getCount()-1;
						I = (0)-(1);
						while (I < lastIndex)
						{
							I++;
							if ((((TElPDFXrefEntry)super.FFile.fTouched.getItem(I)).ObjN == fObjN) && (((TElPDFXrefEntry)super.FFile.fTouched.getItem(I)).GenN == fGenN))
							{
								r.fLoaded = true;
								fObj = r.getObj();
								break;
							}
						}
					}
				}
				else
				{
					// A freshly loaded indirect gets its inner object parented to it and is itself
					// parented to the canonical ref, which keeps the target. A loaded object with
					// no canonical ref raises an internal error.
					fObj.fObj.FParent = fObj;
					if (r != null)
					{
						((TElPDFObject)fObj).FParent = r;
						r.fObj = fObj;
						r.fLoaded = true;
					}
					else
						throw new EElPDFTypeError(720897, "Internal error");
				}
			}
			result = fObj;
			// fLoaded stays false when nothing was found, so a later call repeats the lookup.
			if (fObj != null)
				fLoaded = true;
		}
		else
			result = fObj;
		return result;
	}
	
	protected final void wObjN(int v)
	{
		fObjN = v;
		refresh();
	}
	
	protected final void wGenN(int v)
	{
		fGenN = v;
		refresh();
	}
	
	/* TElPDFObject.Create */
	public TElPDFRef(TElPDFFile Owner) {
		super(Owner);
		fObj = null;
		fObjN = 0;
		fGenN = 0;
		fArtifical = false;
		fLoaded = false;
	}
	
	/* TElPDFObject.Destroy */
	public void Destroy() {
		fObj = null;
		super.Destroy();
	}
	
	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		result = new TElPDFRef(super.FFile);
		copyBaseProps(result);
		((TElPDFRef)result).fObjN = fObjN;
		((TElPDFRef)result).fGenN = fGenN;
		((TElPDFRef)result).fObj = fObj;
		((TElPDFRef)result).fArtifical = fArtifical;
		((TElPDFRef)result).fLoaded = fLoaded;
		return result;
	}
	
	public final void setNumbers(int ObjNum, int GenNum)
	{
		fObjN = ObjNum;
		fGenN = GenNum;
		refresh();
	}
	
	public int getObjNumber()
	{
		int result = 0;
		result = fObjN;
		return result;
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
	
	public final void setGenNumber(int v)
	{
		wGenN(v);
	}
	
	public final TElPDFIndirect getObj()
	{
		TElPDFIndirect result = null;
		result = loadObj();
		return result;
	}
	
	public boolean getLoaded()
	{
		boolean result = false;
		result = fLoaded;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{}
	
	public TElPDFRef()
	{}
}
