package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;

/**
 * Helpers of the PDF classes: trimming, integers as bytes, and the PNG predictors of Flate
 * streams.
 */
public final class SBPDFUtils
{
	/** Cuts the white space from both ends of A[0]. */
	public static void trimArray(byte[][] A)
	{
		byte[] a = A[0] == null ? new byte[0] : A[0];
		int start = 0;
		int end = a.length;
		while (start < end && SBPDFCore.cndSps(a[start]))
			start++;
		while (end > start && SBPDFCore.cndSps(a[end - 1]))
			end--;
		A[0] = SBStrUtils.copy(a, start, end - start);
	}

	/** The four bytes of V, low-order byte first when LittleEndian is set. */
	public static byte[] intToByteArray(int V, boolean LittleEndian)
	{
		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++)
			result[LittleEndian ? i : 3 - i] = (byte)(V >>> (8 * i));
		return result;
	}

	public static byte[] uIntToByteArray(int V, boolean LittleEndian)
	{
		return intToByteArray(V, LittleEndian);
	}

	/** Predictors 10 to 15 are the PNG ones (ISO 32000-1, 7.4.4.4). */
	public static boolean isPNGPredictor(int Predictor)
	{
		return Predictor >= 10 && Predictor <= 15;
	}

	/**
	 * Undoes the PNG row filters (None, Sub, Up, Average, Paeth) of data with one byte per
	 * sample: each row is a filter-type byte and Columns bytes. A short last row is decoded as
	 * far as it goes.
	 */
	public static byte[] decodePNG(byte[] Data, int Offset, int Count, int Columns)
	{
		int rowLen = Math.max(Columns, 1);
		int rows = (Count + rowLen) / (rowLen + 1);
		byte[] result = new byte[0];
		byte[] prev = new byte[rowLen];
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int r = 0; r < rows; r++)
		{
			int start = Offset + r * (rowLen + 1);
			int type = Data[start] & 0xFF;
			int len = Math.min(rowLen, Offset + Count - start - 1);
			byte[] row = new byte[rowLen];
			for (int i = 0; i < len; i++)
			{
				int x = Data[start + 1 + i] & 0xFF;
				int a = i > 0 ? row[i - 1] & 0xFF : 0;
				int b = prev[i] & 0xFF;
				int c = i > 0 ? prev[i - 1] & 0xFF : 0;
				switch (type)
				{
					case 1: x += a; break;
					case 2: x += b; break;
					case 3: x += (a + b) / 2; break;
					case 4: x += paeth(a, b, c); break;
					default: break;
				}
				row[i] = (byte)x;
			}
			out.write(row, 0, len);
			prev = row;
		}
		result = out.toByteArray();
		return result;
	}

	private static int paeth(int a, int b, int c)
	{
		int p = a + b - c;
		int pa = Math.abs(p - a);
		int pb = Math.abs(p - b);
		int pc = Math.abs(p - c);
		return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	}

	/**
	 * Counts an operation of a time-limited licence. No such licence can be installed here,
	 * so there is nothing to count.
	 */
	public static void tickCounter()
	{
	}
}
