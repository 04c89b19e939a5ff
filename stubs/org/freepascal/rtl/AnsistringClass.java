/*
 * Stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), which no package registry serves:
 * only the members that the library calls.
 */
package org.freepascal.rtl;

/**
 * Pascal AnsiString literals: each char of a literal stands for one byte.
 */
public class AnsistringClass
{
	/**
	 * Returns the literal as a string of one byte per char (the low byte of each char).
	 */
	public static String CreateFromLiteralStringBytes(String s, short codePage)
	{
		char[] result = s.toCharArray();
		for (int i = 0; i < result.length; i++)
			result[i] = (char)(result[i] & 0xFF);
		return new String(result);
	}
}
