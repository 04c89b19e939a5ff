package ObnoRix.Base;

import java.util.Arrays;
import java.util.Locale;

/**
 * String helpers with Pascal's conventions: positions in strings count from 1, and 0 means
 * not found; positions in byte arrays count from 0.
 */
public final class SBStrUtils
{
	public static final String EmptyString = "";

	public static String intToStr(long Value)
	{
		return Long.toString(Value);
	}

	public static int strToInt(String S)
	{
		return Integer.parseInt(S.trim());
	}

	public static long strToInt64(String S)
	{
		return Long.parseLong(S.trim());
	}

	public static int strToIntDef(String S, int Default)
	{
		try
		{
			return strToInt(S);
		}
		catch (NumberFormatException e)
		{
			return Default;
		}
	}

	/**
	 * Pascal's Format: %d, %s, %x, and %f (two decimals unless a precision is given), with a
	 * point as the decimal separator.
	 */
	public static String format(String Format, Object[] Args)
	{
		return String.format(Locale.ROOT, Format.replaceAll("%(-?\\d*)f", "%$1.2f"), Args);
	}

	/** Count bytes of B from Index (from 0), fewer where B ends first. */
	public static byte[] copy(byte[] B, int Index, int Count)
	{
		int len = B == null ? 0 : B.length;
		int start = Math.max(0, Math.min(Index, len));
		return Arrays.copyOfRange(B == null ? new byte[0] : B, start, Math.max(start, Math.min(len, start + Math.max(Count, 0))));
	}

	public static byte[] sbCopy(byte[] B)
	{
		return SBUtils.cloneArray(B);
	}

	/** The position (from 0) of Sub in B at or after Start, or -1. */
	public static int sbPos(byte[] Sub, byte[] B, int Start)
	{
		for (int i = Math.max(Start, 0); i + Sub.length <= B.length; i++)
			if (Arrays.equals(B, i, i + Sub.length, Sub, 0, Sub.length))
				return i;
		return -1;
	}

	/** The position (from 1) of Sub in S, or 0. */
	public static int stringIndexOf(String S, String Sub)
	{
		return S == null ? 0 : S.indexOf(Sub) + 1;
	}

	public static int stringIndexOf(String S, char C)
	{
		return stringIndexOf(S, String.valueOf(C));
	}

	/** The position (from 1) of the last C in S, or 0. */
	public static int stringLastIndexOf(String S, char C)
	{
		return S == null ? 0 : S.lastIndexOf(C) + 1;
	}

	/** The rest of S from position Index (from 1). */
	public static String stringSubstring(String S, int Index)
	{
		return stringSubstring(S, Index, Integer.MAX_VALUE);
	}

	/** Count chars of S from position Index (from 1), fewer where S ends first. */
	public static String stringSubstring(String S, int Index, int Count)
	{
		int len = S == null ? 0 : S.length();
		int start = Math.max(0, Math.min(Index - 1, len));
		return len == 0 ? "" : S.substring(start, (int)Math.max(start, Math.min(len, (long)start + Math.max(Count, 0))));
	}

	public static boolean stringIsEmpty(String S)
	{
		return S == null || S.isEmpty();
	}

	public static boolean stringStartsWith(String S, String Prefix)
	{
		return S != null && S.startsWith(Prefix);
	}

	/** Replaces every occurrence. */
	public static String stringReplace(String S, String OldPattern, String NewPattern)
	{
		return S == null ? "" : S.replace(OldPattern, NewPattern);
	}

	public static String stringTrim(String S)
	{
		return S == null ? "" : S.trim();
	}

	public static String stringToLowerInvariant(String S)
	{
		return S == null ? "" : S.toLowerCase(Locale.ROOT);
	}

	/** The dotted form of an OID's DER content bytes. */
	public static String oidToStr(byte[] OID)
	{
		return TElPKCS7Attributes.oid(OID).getId();
	}

	/** S followed by Count copies of C. */
	public static String suffixString(String S, int Count, char C)
	{
		return S + SBUtils.stringOfChar(C, Count);
	}
}
