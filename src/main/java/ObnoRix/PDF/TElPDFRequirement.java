/*
 * Holds a requirement type string and a list of handler objects, which callers read by index and
 * count through getHandlerCount. Destroy frees every handler, then the list, then releases the
 * type string, and finally calls the base destroy.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFRequirement extends TObject 
{
	protected String FReqType;
	
	// list of TElPDFRequirementHandler
	protected ArrayList FReqHandlers = new ArrayList();
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected final int getReqHandlerCount()
	{
		int result = 0;
		result = FReqHandlers.getCount();
		return result;
	}
	
	public final TElPDFRequirementHandler getReqHandler(int Index)
	{
		TElPDFRequirementHandler result = null;
		result = (TElPDFRequirementHandler)FReqHandlers.getItem((int)(Index));
		return result;
	}
	
	public TElPDFRequirement()
	{
		FReqType = SBStrUtils.EmptyString;
	}
	
	public void Destroy()
	{
		int i = 0;
		{
			// Each handler is freed and its slot set to null before the list itself is freed, so
			// the list never holds a freed handler.
			i = -1;
			while ((FReqHandlers.getCount()-1) > i)
			{
				i++;
				((TElPDFRequirementHandler)FReqHandlers.getItem(i)).Free();
				FReqHandlers.setItem(i, null);
			}
		}
		{
			Object[] tmpList = new Object[1];
			tmpList[0] = FReqHandlers;
			SBUtils.freeAndNil(tmpList);
			FReqHandlers = (ArrayList)tmpList[0];
		}
		{
			String[] tmp = new String[1];
			system.fpc_initialize_array_unicodestring(tmp, 0);
			tmp[0] = FReqType;
			// The type string is released through a one-element array, and FReqType takes back the
			// value left in that slot.
			SBUtils.releaseString(tmp);
			FReqType = tmp[0];
		}
		super.Destroy();
	}
	
	public String getRequirementType()
	{
		String result = "";
		result = FReqType;
		return result;
	}
	
	public final int getHandlerCount()
	{
		int result = 0;
		result = getReqHandlerCount();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{}
}
