/*
 * Stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), which no package registry serves:
 * only the members that the library calls.
 */
package org.freepascal.rtl;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The helpers of the Pascal system unit that the generated code calls: strings, dynamic arrays,
 * typed constants, sets, Val and Round.
 */
public class system
{
	private static final Pattern REAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
	private static final Pattern SINT = Pattern.compile("[+-]?\\d+");

	public static void fillchar(byte[] buf, int count, byte value)
	{
		java.util.Arrays.fill(buf, 0, count, value);
	}

	/** Fills a typed byte-array constant: each char of s carries two bytes, high byte first. */
	public static void fpc_tcon_byte_array_from_string(String s, byte[] a, int offset, int length)
	{
		for (int i = 0; i < length && i / 2 < s.length(); i++)
			a[offset + i] = (byte)(i % 2 == 0 ? s.charAt(i / 2) >> 8 : s.charAt(i / 2));
	}

	public static void fpc_initialize_array_dynarr(byte[][] a, int index)
	{
		a[index] = new byte[0];
	}

	public static void fpc_initialize_array_unicodestring(String[] a, int index)
	{
		a[index] = "";
	}

	/** Copies the old elements into the array of the new length, which it returns. */
	public static Object[] fpc_setlength_dynarr_generic(Object[] oldArr, Object[] newArr, boolean deepCopy, boolean copyOld)
	{
		if (oldArr != null && copyOld)
			System.arraycopy(oldArr, 0, newArr, 0, Math.min(oldArr.length, newArr.length));
		return newArr;
	}

	public static int fpc_unicodestr_compare_equal(String a, String b)
	{
		return (a == null ? "" : a).equals(b == null ? "" : b) ? 0 : 1;
	}

	public static void fpc_unicodestr_concat(String[] dest, String a, String b)
	{
		dest[0] = (a == null ? "" : a) + (b == null ? "" : b);
	}

	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts)
	{
		StringBuilder result = new StringBuilder();
		for (String s : parts)
			if (s != null)
				result.append(s);
		dest[0] = result.toString();
	}

	/** A set of enum values from its bit string: bit i (of 16 a char, lowest first) is ordinal i. */
	public static <E extends Enum<E>> EnumSet<E> fpc_enumset_from_string(E sample, String bits)
	{
		EnumSet<E> result = EnumSet.noneOf(sample.getDeclaringClass());
		for (E e : sample.getDeclaringClass().getEnumConstants())
		{
			int i = e.ordinal();
			if (i / 16 < bits.length() && (bits.charAt(i / 16) & (1 << (i % 16))) != 0)
				result.add(e);
		}
		return result;
	}

	/** Pascal's Round: halves go to the even neighbour. */
	public static long fpc_round_real(double v)
	{
		return (long)Math.rint(v);
	}

	public static double fpc_frac_real(double v)
	{
		return v - (long)v;
	}

	/**
	 * Pascal's Val for reals: code[0] is 0 when all of s (after leading blanks) is a number, else
	 * the 1-based position of the first character that is not part of one.
	 */
	public static double fpc_val_real_unicodestr(String s, int[] code)
	{
		int start = skipBlanks(s);
		Matcher m = REAL.matcher(s).region(start, s.length());
		if (m.matches())
		{
			code[0] = 0;
			return Double.parseDouble(s.substring(start));
		}
		code[0] = errorPos(m, start);
		return 0;
	}

	/** Pascal's Val for signed integers of the given byte size. */
	public static int fpc_val_sint_unicodestr(int size, String s, int[] code)
	{
		int start = skipBlanks(s);
		Matcher m = SINT.matcher(s).region(start, s.length());
		if (m.matches())
		{
			try
			{
				long v = Long.parseLong(s.substring(start));
				long limit = 1L << (size * 8 - 1);
				if (v >= -limit && v < limit)
				{
					code[0] = 0;
					return (int)v;
				}
			}
			catch (NumberFormatException e)
			{
			}
			code[0] = s.length();
			return 0;
		}
		code[0] = errorPos(m, start);
		return 0;
	}

	private static int skipBlanks(String s)
	{
		int result = 0;
		while (result < s.length() && (s.charAt(result) == ' ' || s.charAt(result) == '\t'))
			result++;
		return result;
	}

	private static int errorPos(Matcher m, int start)
	{
		int end = start;
		if (m.lookingAt())
			end = m.end();
		return end + 1;
	}
}
