/*
 * Stores a PDF number as its raw text bytes in FData and converts on demand: each read parses
 * those bytes again, and each write replaces them and then refreshes the parent object, if there
 * is one. Whether the number is an integer is decided by scanning the text, not by checking the
 * parsed value. getIntValue uses that scan so that long runs of digits keep their precision.
 * setData sets ftypeerr according to whether the new bytes parse as a real.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElPDFReal extends TElPDFObject 
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	protected final double rReal()
	{
		double result = 0.0;
		int error = 0;
		{
			String tmp = SBUtils.stringOfBytes(super.FData);
			int[] code = new int[1];
			// No cached value is kept, so a read always reflects the latest bytes set by setData,
			// wReal or i2e.
			result = system.fpc_val_real_unicodestr(tmp, code);
			error = code[0];
		}
		return result;
	}
	
	protected final void wReal(double v)
	{
		// The number is stored as formatted text, and the parent is refreshed so that its own
		// serialized form picks up the change.
		super.FData = SBUtils.bytesOfString(SBStrUtils.format("%f", new Object[] { v }));
		if (super.FParent != null)
			super.FParent.refresh();
	}
	
	protected final long e2i()
	{
		long result = 0;
		// Through double, integers of more than 15 digits lose their low digits. Integer text
		// that fits in a long is read exactly instead; longer text saturates through double.
		result = (long)SBPDFCore.correctRound(getRealValue());
		if (fIsInt())
		{
			StringBuilder digits = new StringBuilder();
			// fIsInt has already checked that the text is spaces, at most one sign and digits, so
			// dropping the spaces leaves text that BigInteger accepts, for example " -42 " becomes
			// "-42".
			for (byte b : super.FData)
				if (!SBPDFCore.cndSps(b))
					digits.append((char)(b & 0xFF));
			java.math.BigInteger exact = new java.math.BigInteger(digits.toString());
			// A bit length of at most 63 means the value fits in a signed long:
			// 9223372036854775807 has bit length 63 and is read exactly, while 9223372036854775808
			// has 64 and keeps the double result.
			if (exact.bitLength() <= 63)
				result = exact.longValue();
		}
		return result;
	}
	
	protected final void i2e(long v)
	{
		super.FData = SBUtils.bytesOfString(SBStrUtils.intToStr(v));
		if (super.FParent != null)
			super.FParent.refresh();
	}
	
	@Override
	public void setData(byte[] d)
	{
		double x = 0.0;
		int error = 0;
		super.setData(d);
		{
			String tmp = SBUtils.stringOfBytes(d);
			int[] code = new int[1];
			x = system.fpc_val_real_unicodestr(tmp, code);
			error = code[0];
		}
		// ftypeerr is set when the new bytes fail to parse as a real and cleared when they parse.
		if (error == 0)
			this.ftypeerr = false;
		else
			this.ftypeerr = true;
		return;
	}
	
	/**
	 * Accepts text made of spaces, at most one sign, 1 to 20 digits and trailing spaces. Spaces
	 * may also appear around the sign.
	 */
	protected final boolean fIsInt()
	{
		boolean result = false;
		int R = 0;
		int E = 0;
		int k = 0;
		int n = 0;
		boolean Sgn = false;
		try
		{
			result = false;
			Sgn = false;
			k = 0;
			// skip leading spaces, allowing a single sign
			while ((super.FData != null ? super.FData.length : 0) > k)
			{
				if (!SBPDFCore.cndSps((byte)(super.FData[k] & 0xFF & 0xFF)))
				{
					if (super.FData[k] == (byte)'+' || super.FData[k] == (byte)'-')
					{
						// A second sign ends the scan with false, so "+-5" is not an integer.
						if (Sgn)
							return result;
						else
							Sgn = true;
					}
					else
						break;
				}
				k++;
			}
			n = 0;
			while ((super.FData != null ? super.FData.length : 0) > k)
			{
				if (SBPDFCore.isdigit((byte)(super.FData[k] & 0xFF & 0xFF)))
				{
					n++;
					k++;
				}
				else
					break;
			}
			while ((super.FData != null ? super.FData.length : 0) > k)
			{
				if (SBPDFCore.cndSps((byte)(super.FData[k] & 0xFF & 0xFF)))
					k++;
				else
					break;
			}
			// Any character left after the digits and trailing spaces, such as the '.' in "1.0",
			// means the text is not an integer.
			if ((super.FData != null ? super.FData.length : 0) > k)
				return result;
			// Empty or sign-only text gives n = 0 and is rejected, and more than 20 digits is
			// rejected too. A run of exactly 10 digits must also parse through
			// fpc_val_sint_unicodestr with size 4 without an error.
			if (0 < n && n <= 20)
				if (n != 10)
					result = true;
				else
					try
					{
						String tmp = SBUtils.stringOfBytes(super.FData);
						int[] code = new int[1];
						R = system.fpc_val_sint_unicodestr(4, tmp, code);
						E = code[0];
						result = E == 0;
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						else
							result = false;
					}
		}
		finally
		{
		}
		return result;
	}
	
	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		result = new TElPDFReal(super.FFile);
		copyBaseProps(result);
		// Integer text is rewritten through setIntValue, so the copy holds intToStr of the value
		// and loses spaces and any '+'. Other text is copied byte for byte through setData.
		if (!fIsInt())
			((TElPDFReal)result).setData(super.FData);
		else
			((TElPDFReal)result).setIntValue(getIntValue());
		return result;
	}
	
	public final double getRealValue()
	{
		double result = 0.0;
		result = rReal();
		return result;
	}
	
	public final void setRealValue(double v)
	{
		wReal(v);
	}
	
	public final long getIntValue()
	{
		long result = 0;
		result = e2i();
		return result;
	}
	
	public final void setIntValue(long v)
	{
		i2e(v);
	}
	
	public final boolean getIsInt()
	{
		boolean result = false;
		result = fIsInt();
		return result;
	}
	
	/* TElPDFObject.Create */
	public TElPDFReal(TElPDFFile Owner) {
		super(Owner);
	}
	
	public static void fpc_init_typed_consts_helper()
	{}
	
	public TElPDFReal()
	{}
}
