package ObnoRix.Base;

/**
 * Text encodings of binary data.
 */
public final class SBEncoding
{
	/**
	 * Decodes hexadecimal text; characters that are no hexadecimal digits (white space, the
	 * brackets of a PDF string) are passed over, and an odd last digit is padded with 0.
	 */
	public static byte[] base16DecodeString(String Data)
	{
		String hex = Data.replaceAll("[^0-9A-Fa-f]", "");
		if ((hex.length() & 1) == 1)
			hex = hex + "0";
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return result;
	}
}
