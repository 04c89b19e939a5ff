package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.freepascal.rtl.TObject;

/**
 * General helpers: byte arrays and strings, by-reference array lengths, comparisons, dates,
 * and the licence functions.
 */
public final class SBUtils
{
	/** Pascal's empty date-time, 0.0, is 30 December 1899. */
	private static final long EMPTY_DATE_TIME = -2209161600000L;

	/**
	 * Looks up the installed licence key for the given package. No key is installed, and the
	 * library makes none, so there is nothing to enable.
	 */
	public static void checkLicenseKey(int PackageID)
	{
	}

	/** Tells whether the installed licence key enables the package: without a key, none is. */
	public static boolean swSPackageIncluded(int PackageID)
	{
		return false;
	}

	/** The licensed time of the installed key: 0 without a key. */
	public static int getTimeLen()
	{
		return 0;
	}

	/** The days left on the installed key: 0 without a key. */
	public static int getRemainingDays()
	{
		return 0;
	}

	/**
	 * Tells whether an exception must go on to the caller rather than be taken as a failed
	 * step: a licence refusal always goes on.
	 */
	public static boolean defaultExceptionHandler(Exception E)
	{
		return E instanceof EElLicenseError;
	}

	/** One byte per char: the low byte of each. */
	public static byte[] bytesOfString(String S)
	{
		return S == null ? new byte[0] : S.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** One char per byte. */
	public static String stringOfBytes(byte[] B)
	{
		return B == null ? "" : new String(B, StandardCharsets.ISO_8859_1);
	}

	public static byte[] createByteArrayConst(String S)
	{
		return bytesOfString(S);
	}

	public static byte[] getByteArrayFromByte(byte B)
	{
		return new byte[] { B };
	}

	public static byte[] getBytesUTF8Str(String S)
	{
		return S.getBytes(StandardCharsets.UTF_8);
	}

	/** UTF-16, big-endian, after the byte order mark FE FF. */
	public static byte[] getBytesUTF16Str(String S)
	{
		return S.getBytes(StandardCharsets.UTF_16);
	}

	/** Decodes UTF-16 text: big-endian unless a byte order mark says otherwise. */
	public static String getStringUTF16(byte[] Buf, int StartIndex, int Count)
	{
		return new String(Buf, StartIndex, Count, StandardCharsets.UTF_16);
	}

	public static byte[] digestToByteArray128(TMessageDigest128 Digest)
	{
		return Digest.FData.clone();
	}

	public static byte[] digestToByteArray256(TMessageDigest256 Digest)
	{
		return Digest.FData.clone();
	}

	/** The bytes in upper-case hexadecimal. */
	public static String binaryToString(byte[] Buffer)
	{
		StringBuilder result = new StringBuilder();
		for (byte b : Buffer)
			result.append(SBConstants.HexChars[(b & 0xFF) >>> 4]).append(SBConstants.HexChars[b & 0xF]);
		return result.toString();
	}

	public static String intToHex(int Value, int Digits)
	{
		String result = Integer.toHexString(Value).toUpperCase();
		return result.length() >= Digits ? result : stringOfChar('0', Digits - result.length()) + result;
	}

	public static String intToHex(char Value, int Digits)
	{
		return intToHex((int)Value, Digits);
	}

	public static String stringOfChar(char C, int Count)
	{
		char[] result = new char[Math.max(Count, 0)];
		Arrays.fill(result, C);
		return new String(result);
	}

	public static byte[] emptyArray()
	{
		return new byte[0];
	}

	public static byte[] cloneArray(byte[] Arr)
	{
		return Arr == null ? new byte[0] : Arr.clone();
	}

	public static byte[] cloneArray(byte[] Arr, int StartIndex, int Count)
	{
		return Arrays.copyOfRange(Arr, StartIndex, StartIndex + Count);
	}

	public static byte[] sbConcatArrays(byte[] A, byte[] B)
	{
		byte[] result = Arrays.copyOf(cloneArray(A), length(A) + length(B));
		if (B != null)
			System.arraycopy(B, 0, result, length(A), B.length);
		return result;
	}

	public static byte[] sbConcatArrays(byte[] A, byte[] B, byte[] C)
	{
		return sbConcatArrays(sbConcatArrays(A, B), C);
	}

	public static void sbMove(byte[] Src, int SrcOffset, byte[] Dest, int DestOffset, int Count)
	{
		if (Count > 0)
			System.arraycopy(Src, SrcOffset, Dest, DestOffset, Count);
	}

	/** Fills Count bytes of Buffer with Value, from Offset on. */
	public static void fillChar(byte[] Buffer, int Count, byte Value, int Offset)
	{
		Arrays.fill(Buffer, Offset, Offset + Count, Value);
	}

	/** Pascal's CompareStr: ordinal, negative, zero or positive. */
	public static int compareStr(String S1, String S2)
	{
		return (S1 == null ? "" : S1).compareTo(S2 == null ? "" : S2);
	}

	public static boolean compareContent(String S1, String S2)
	{
		return compareStr(S1, S2) == 0;
	}

	public static boolean compareContent(byte[] B1, byte[] B2)
	{
		return compareMem(B1, B2);
	}

	public static boolean compareMem(byte[] B1, byte[] B2)
	{
		return Arrays.equals(B1 == null ? new byte[0] : B1, B2 == null ? new byte[0] : B2);
	}

	public static boolean compareMem(byte[] B1, int Offset1, byte[] B2, int Offset2, int Count)
	{
		if (Offset1 + Count > length(B1) || Offset2 + Count > length(B2))
			return false;
		return Arrays.equals(B1, Offset1, Offset1 + Count, B2, Offset2, Offset2 + Count);
	}

	public static long max(long A, long B)
	{
		return Math.max(A, B);
	}

	public static long min(long A, long B)
	{
		return Math.min(A, B);
	}

	public static int min(int A, int B)
	{
		return Math.min(A, B);
	}

	/** Frees the object in Ref[0] and leaves null there. */
	public static void freeAndNil(Object[] Ref)
	{
		Object obj = Ref[0];
		Ref[0] = null;
		if (obj instanceof TObject)
			((TObject)obj).Free();
	}

	public static void setLength(byte[][] Ref, int Len)
	{
		Ref[0] = Ref[0] == null ? new byte[Len] : Arrays.copyOf(Ref[0], Len);
	}

	public static void setLength(char[][] Ref, int Len)
	{
		Ref[0] = Ref[0] == null ? new char[Len] : Arrays.copyOf(Ref[0], Len);
	}

	public static void setLength(int[][] Ref, int Len)
	{
		Ref[0] = Ref[0] == null ? new int[Len] : Arrays.copyOf(Ref[0], Len);
	}

	public static void setLength(int[][] Ref, int Len, boolean Dummy)
	{
		setLength(Ref, Len);
	}

	public static void setLength(long[][] Ref, int Len)
	{
		Ref[0] = Ref[0] == null ? new long[Len] : Arrays.copyOf(Ref[0], Len);
	}

	public static void releaseArray(byte[][] Ref)
	{
		Ref[0] = new byte[0];
	}

	/** Releases the array, wiping its content first when asked (keys and passwords). */
	public static void releaseArray(byte[][] Ref, boolean Zeroize)
	{
		if (Zeroize && Ref[0] != null)
			Arrays.fill(Ref[0], (byte)0);
		releaseArray(Ref);
	}

	public static void releaseArray(boolean[][] Ref)
	{
		Ref[0] = new boolean[0];
	}

	public static void releaseArray(int[][] Ref)
	{
		Ref[0] = new int[0];
	}

	public static void releaseArray(int[][] Ref, int Dummy)
	{
		releaseArray(Ref);
	}

	public static void releaseArray(long[][] Ref)
	{
		Ref[0] = new long[0];
	}

	public static void releaseString(String[] Ref)
	{
		Ref[0] = "";
	}

	public static void releaseString(String[] Ref, boolean Zeroize)
	{
		releaseString(Ref);
	}

	public static Date emptyDateTime()
	{
		return new Date(EMPTY_DATE_TIME);
	}

	public static boolean isEmptyDateTime(Date D)
	{
		return D == null || D.getTime() == EMPTY_DATE_TIME;
	}

	/**
	 * Formats a date by a Pascal format string: yyyy, yy, mm or m (month; minutes right after
	 * an hour), dd or d, hh or h, nn or n (minutes), ss or s, zzz (milliseconds); quoted text
	 * and other characters as they are.
	 */
	public static void dateTimeToString(String[] Result, String Format, Date D)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(D);
		StringBuilder result = new StringBuilder();
		Matcher m = Pattern.compile("\"[^\"]*\"|'[^']*'|yyyy|yy|mm?|dd?|hh?|nn?|ss?|zzz|.",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(Format);
		boolean afterHour = false;
		while (m.find())
		{
			String t = m.group().toLowerCase();
			int field = -1;
			if (t.startsWith("y"))
				result.append(t.length() == 4 ? String.format("%04d", c.get(Calendar.YEAR)) : String.format("%02d", c.get(Calendar.YEAR) % 100));
			else if (t.startsWith("m") && !afterHour)
				result.append(String.format(t.length() == 2 ? "%02d" : "%d", c.get(Calendar.MONTH) + 1));
			else if (t.startsWith("m") || t.startsWith("n"))
				field = Calendar.MINUTE;
			else if (t.startsWith("d"))
				field = Calendar.DAY_OF_MONTH;
			else if (t.startsWith("h"))
				field = Calendar.HOUR_OF_DAY;
			else if (t.startsWith("s"))
				field = Calendar.SECOND;
			else if (t.equals("zzz"))
				result.append(String.format("%03d", c.get(Calendar.MILLISECOND)));
			else if (t.length() > 1)
				result.append(m.group(), 1, t.length() - 1);
			else
				result.append(m.group());
			if (field >= 0)
				result.append(String.format(t.length() == 2 ? "%02d" : "%d", c.get(field)));
			if (t.length() == 1 && " :.".indexOf(t.charAt(0)) >= 0)
				continue;
			afterHour = t.startsWith("h");
		}
		Result[0] = result.toString();
	}

	public static String generateGUID()
	{
		return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	}

	public static long getTickCount()
	{
		return System.nanoTime() / 1000000L;
	}

	private static int length(byte[] A)
	{
		return A == null ? 0 : A.length;
	}
}
