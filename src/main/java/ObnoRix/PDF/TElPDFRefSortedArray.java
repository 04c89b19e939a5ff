/*
 * Pairs the underlying PDF array of references with FSortedList, which is ordered by a 64-bit key:
 * the generation in the high 32 bits and the object number in the low 32. This ordering lets find
 * binary-search by number pair. add, insert, setItems and remove each update FSortedList before
 * delegating to the base array, and clear empties both. Only TElPDFRef entries are accepted, and a
 * null entry skips the bookkeeping. A number pair already present is refused as an internal error.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

class TElPDFRefSortedArray extends TElPDFArray 
{
	
	protected ArrayList FSortedList;
	
	/**
	 * This is the largest key added so far. Keys above it are appended without a search.
	 */
	protected long FMaxValue;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected final void addRef(TElPDFObject v)
	{
		TElPDFRef r = null;
		long O = 0;
		int k = 0;
		try
		{
			if (v != null)
				if (v instanceof TElPDFRef)
				{
					r = (TElPDFRef)v;
					O = (long)(long)r.getObjNumber() | (((long)r.getGenNumber()) << 32);
					// A key not above the maximum needs a search. An exact hit is a duplicate and
					// throws. A result of -1 means the list is empty, and the ref is simply added.
					if (FMaxValue >= O)
					{
						k = internalFind(r.getObjNumber(), r.getGenNumber());
						if (k >= 0)
							throw new EElPDFError(720897, "Internal error");
						else
							if (k != -1)
							{
								// This step recovers the last probed index. For example, inserting
								// key 7 into [5, 9] probes 5 and then 9, giving -3 and then k = 1.
								// Because 9 > 7, the new ref is inserted at 1, giving [5, 7, 9].
								k = (-k) - 2;
								if (compare(((TElPDFRef)FSortedList.getItem(k)), O) >= 0)
									FSortedList.insert(k, r);
								else
									if (((k+1) < FSortedList.getCount()))
										FSortedList.insert(k+1, r);
									else
										FSortedList.add(r);
							}
							else
								FSortedList.add(r);
					}
					else
					{
						// A first key of 0 is not above the initial FMaxValue of 0, so it takes
						// the search path, which on an empty list leads to add.
						FMaxValue = O;
						FSortedList.add(r);
					}
				}
				else
					throw new EElPDFTypeError(720905, "Invalid type %s in Root object list", v.getClass().getName());
		}
		finally
		{
		}
	}
	
	protected final void removeRef(TElPDFObject v)
	{
		TElPDFRef r = null;
		int k = 0;
		try
		{
			if (v != null)
				if (v instanceof TElPDFRef)
				{
					r = (TElPDFRef)v;
					// The match is by number pair, and a pair that is not registered is skipped
					// without an error.
					k = internalFind(r.getObjNumber(), r.getGenNumber());
					if (k >= 0)
						FSortedList.removeAt(k);
				}
				else
					throw new EElPDFTypeError(720905, "Invalid type %s in Root object list", v.getClass().getName());
		}
		finally
		{
		}
	}
	
	/**
	 * Returns the difference of the two keys, and callers use only its sign.
	 */
	protected final long compare(TElPDFRef Obj, int ObjN, int GenN)
	{
		long result = 0;
		long O1 = 0;
		long O2 = 0;
		O1 = (long)(long)Obj.getObjNumber() | (((long)Obj.getGenNumber()) << 32);
		O2 = (((long)GenN) << 32) | (long)ObjN;
		result = O1-O2;
		return result;
	}
	
	protected final long compare(TElPDFRef Obj, long O2)
	{
		long result = 0;
		result = ((long)(long)Obj.getObjNumber() | (((long)Obj.getGenNumber()) << 32))-O2;
		return result;
	}
	
	/**
	 * Returns the index on a hit. On a miss it returns -(2 + last probed index), which is -1 for
	 * an empty list and -2 or lower otherwise.
	 */
	protected final int internalFind(int ObjNumber, int GenNumber)
	{
		int result = 0;
		//Comparison result
		long CR = 0;
		//Object value
		long O = 0;
		//First index in the current evaluating interval
		int StartIndex = 0;
		//Last index in the current evaluating interval
		int EndIndex = 0;
		//Current index
		int CurrIndex = 0;
		CurrIndex = -1;
		StartIndex = 0;
		EndIndex = FSortedList.getCount()-1;
		O = (((long)GenNumber) << 32) | (long)ObjNumber;
		while (true)
		{
			if (EndIndex < StartIndex)
			{
				//Can't find
				result = 0-(2+CurrIndex);
				break;
			}
			CurrIndex = StartIndex + ((EndIndex-StartIndex) >>> 1);
			CR = compare(((TElPDFRef)FSortedList.getItem(CurrIndex)), O);
			//The item is here
			if (CR == 0)
			{
				result = CurrIndex;
				break;
			}
			if (CR >= 0)
			{
				//Continue in the lower half
				EndIndex = CurrIndex-1;
			}
			else
				//Continue in the upper half
				StartIndex = CurrIndex+1;
		}
		return result;
	}
	
	public void setItems(long Index, TElPDFObject v)
	{
		// The old ref is unregistered before the new one is added, so replacing a ref with one
		// that has the same numbers does not trip the duplicate check.
		removeRef((TElPDFObject)super.flist.getObject((int)(Index)));
		addRef(v);
		super.setItems(Index, v);
	}
	
	/* TElPDFArray.Create */
	public TElPDFRefSortedArray(TElPDFFile Owner) {
		super(Owner);
		FSortedList = new ArrayList();
		FMaxValue = 0;
		super.fRender = false;
	}
	
	/* TElPDFArray.Destroy */
	public void Destroy() {
		Object[] tmp = new Object[1];
		tmp[0] = FSortedList;
		SBUtils.freeAndNil(tmp);
		FSortedList = (ArrayList)tmp[0];
		super.Destroy();
	}
	
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		// Copying is always refused with an error.
		throw new EElPDFError(720897, "Failed to clone object");
	}
	
	public void add(TElPDFObject v)
	{
		addRef(v);
		super.add(v);
	}
	
	public void insert(TElPDFObject v, int Position)
	{
		addRef(v);
		super.insert(v, Position);
	}
	
	public void remove(TElPDFObject v)
	{
		removeRef(v);
		super.remove(v);
	}
	
	public void clear()
	{
		super.clear();
		FSortedList.clear();
	}
	
	public final TElPDFRef find(int ObjNumber, int GenNumber)
	{
		TElPDFRef result = null;
		int k = 0;
		k = internalFind(ObjNumber, GenNumber);
		if (k < 0)
			result = null;
		else
			result = (TElPDFRef)FSortedList.getItem(k);
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{}
	
	public TElPDFRefSortedArray()
	{}
}
