/*
 * Holds a PDF string object whose serialized bytes live in the inherited FData, and converts
 * between those bytes and a plain string. rStr parses FData either as a literal string in
 * parentheses or as a hexadecimal string in angle brackets, setting ftypeerr when the bytes are
 * not a complete string. wStr does the reverse in the form chosen by FEncoding. getStr and setStr
 * wrap the two, and setData reparses at once so the error flag follows the new bytes.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFString extends TElPDFObject
{
	/**
	 * Only stored, copied by createCopy and released by Destroy; neither rStr nor wStr reads it.
	 */
	protected String FOrigStr;
	/**
	 * Chooses the output form in wStr; rStr sets it to seHexadecimal after a good hex parse but
	 * never resets it for a literal string.
	 */
	protected TPDFStringEncoding FEncoding;

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected final String rStr()
	{
		String result = "";
		byte[][] buf = new byte[1][];
		int[] l = new int[1];
		int pos = 0, i = 0, balance = 0, len = 0;
		int ch = 0, ch2 = 0;
		result = SBStrUtils.EmptyString;
		// Stays true unless a complete literal or hex string is parsed, so every early return
		// reports a type error with an empty result.
		super.ftypeerr = true;
		buf[0] = new byte[0];
		len = (super.FData != null ? super.FData.length : 0);
		// Fewer than two bytes cannot hold both delimiters.
		if (len < 2)
			return result;
		balance = 0;
		pos = 1;
		l[0] = 0;
		try 
		{
			/*literal string*/
			if ((super.FData[0] & 0xff) == '(')
			{
				// The decoded text is never longer than the bytes between the delimiters, so len -
				// 2 is enough room.
				SBUtils.setLength(buf, len - 2);
				while (true) 
				{
					if (len <= pos)
						break;
					ch = super.FData[pos] & 0xff;
					// Nesting is counted so inner parentheses are kept: in "(a(b)c)" the ')' after
					// b closes balance 1 and is copied, and the last ')' at balance 0 ends the
					// loop.
					if (ch == '(')
					{
						++balance;
						SBPDFCore.addB(buf, l, (byte)(super.FData[pos] & 0xff));
					}
					else
						if (ch == ')')
						{
							// On break pos still points at this ')', which the check after the
							// loop relies on.
							if ((balance < 1) || (len == pos + 1))
								break;
							--balance;
							SBPDFCore.addB(buf, l, (byte)(super.FData[pos] & 0xff));
						}
						else
							if (ch == '\\')
							{
								// A backslash as the final byte leaves pos at len, so the string
								// is rejected after the loop.
								++pos;
								if (len <= pos)
									break;
								ch2 = super.FData[pos] & 0xff;
								switch (ch2)
								{
									/*escaped end of line: line continuation*/
									case 10:
									case 13:
										// Only a CR followed by an LF is consumed as a pair;
										// either way the escaped line end adds nothing to the
										// output.
										if ((len > pos + 1)
												&& ((super.FData[pos] & 0xff) == 13)
												&& ((super.FData[pos + 1] & 0xff) == 10))
											++pos;
										break;
									case 'b':
										SBPDFCore.addB(buf, l, (byte)8);
										break;
									case 'f':
										SBPDFCore.addB(buf, l, (byte)12);
										break;
									case 'n':
										SBPDFCore.addB(buf, l, (byte)10);
										break;
									case 'r':
										SBPDFCore.addB(buf, l, (byte)13);
										break;
									case 't':
										SBPDFCore.addB(buf, l, (byte)9);
										break;
									default:
										/*\ddd octal code, otherwise the escaped character itself*/
										if (SBPDFCore.isoct((byte)ch2))
										{
											i = 3;
											ch = 0;
											// Reads at most three octal digits: "\101" gives 1*64
											// + 0*8 + 1 = 65; the & 0xff below keeps only the low
											// byte for values over 255.
											while ((len > pos) && (SBPDFCore.isoct(super.FData[pos])) && (i > 0))
											{
												ch = (ch << 3) + (super.FData[pos] & 0xff) - 48;
												++pos;
												--i;
											}
											SBPDFCore.addB(buf, l, (byte)(ch & 0xff));
											// pos has already moved past the last digit, and the
											// loop's pos++ would skip one more byte.
											--pos;
										}
										else
											SBPDFCore.addB(buf, l, (byte)(super.FData[pos] & 0xff));
										break;
								}
							}
							else
							{
								ch2 = super.FData[pos] & 0xff;
								if ((ch2 == 13) || (ch2 == 10))
								{
									/*any end of line is stored as a single LF*/
									SBPDFCore.addB(buf, l, (byte)10);
									if ((len > pos + 1)
											&& ((super.FData[pos] & 0xff) == 13)
											&& ((super.FData[pos + 1] & 0xff) == 10))
										++pos;
								}
								else
									SBPDFCore.addB(buf, l, (byte)(super.FData[pos] & 0xff));
							}
					pos++;
				}
				// Success only when scanning stopped on a ')'.
				if ((len <= pos) || ((super.FData[pos] & 0xff) != ')'))
					return result;
				super.ftypeerr = false;
			}
			else
				/*hexadecimal string*/
				if ((super.FData[0] & 0xff) == '<')
				{
					// "<<" opens a dictionary, not a string.
					if ((super.FData[1] & 0xff) == '<')
						return result;
					// Two hex digits make one byte.
					SBUtils.setLength(buf, (len - 1) >>> 1);
					ch = 0;
					i = 1;
					// Scanning stops at the first non-hex byte, which must be '>' for success.
					while ((len > pos) && (SBPDFCore.ishex(super.FData[pos])))
					{
						/*digit value: letters have bit 6 set and get 9 added*/
						ch2 = super.FData[pos] & 0xff;
						if (i == 1)
						{
							// 'A' (0x41) gives 1 + 1 + 8 = 10, 'a' (0x61) gives the same, and '9'
							// (0x39) gives 0 + 9 + 0 = 9; i tracks whether a high nibble is
							// pending.
							ch = (ch2 >>> 6) + (ch2 & 0xf) + ((ch2 >>> 6) << 3);
							i = 0;
						}
						else
						{
							// "4A" gives 4*16 + 10 = 74.
							ch = (ch2 >>> 6) + ((ch << 4) + (ch2 & 0xf)) + ((ch2 >>> 6) << 3);
							i = i + 1;
							SBPDFCore.addB(buf, l, (byte)(ch & 0xff));
						}
						++pos;
					}
					// For "<ABC>" this yields 0xAB, then 0xC0 from the pending C.
					if ((len > pos) && ((super.FData[pos] & 0xff) == '>'))
					{
						/*an odd final digit is padded with 0*/
						if (i != 1)
							SBPDFCore.addB(buf, l, (byte)((ch << 4) & 0xff));
						FEncoding = TPDFStringEncoding.seHexadecimal;
						super.ftypeerr = false;
					}
					else
						return result;
				}
				else
					return result;
			result = SBUtils.stringOfBytes(SBPDFCore.normB(buf, l[0]));
		}
		finally
		{
			// Runs on every early return too.
			SBUtils.releaseArray(buf);
		}
		return result;
	}
	
	protected final void wStr(String v)
	{
		byte[][] buf = new byte[1][];
		int[] bl = new int[1];
		int i = 0;
		byte[] sa;
		byte[] ch;
		
		sa = SBUtils.bytesOfString(v);
		buf[0] = new byte[0];
		SBUtils.setLength(buf, 128);
		bl[0] = 0;
		try 
		{
			/*ordinal 1 is the hexadecimal encoding*/
			if (FEncoding.fpcOrdinal() != 1)
			{
				// Parentheses and backslashes are always escaped, so the written form never
				// depends on balanced nesting.
				SBPDFCore.addB(buf, bl, (byte)'(');
				for (i = 0; i <= (sa != null ? sa.length : 0) - 1; i++)
				{
					ch = new byte[0];
					switch (sa[i] & 0xff)
					{
						case 8:
							ch = SBUtils.bytesOfString("\\b");
							break;
						
						case 9:
							ch = SBUtils.bytesOfString("\\t");
							break;
						
						case 10:
							ch = SBUtils.bytesOfString("\\n");
							break;
						
						case 12:
							ch = SBUtils.bytesOfString("\\f");
							break;
						
						case 13:
							ch = SBUtils.bytesOfString("\\r");
							break;
						
						case 40:
							ch = SBUtils.bytesOfString("\\(");
							break;
						
						case 41:
							ch = SBUtils.bytesOfString("\\)");
							break;
						
						case 92:
							ch = SBUtils.bytesOfString("\\\\");
							break;
						
						default:
							/*ordinal 2 writes non-printable bytes as octal escapes*/
							if (FEncoding.fpcOrdinal() != 2)
								SBPDFCore.addB(buf, bl, (byte)(sa[i] & 0xff));
							else
								if (!(((sa[i] & 0xff) < 32) || ((sa[i] & 0xff) > 126)))
									SBPDFCore.addB(buf, bl, (byte)(sa[i] & 0xff));
								else
								{
									SBPDFCore.addB(buf, bl, (byte)'\\');
									ch = SBPDFCore.tooct((byte)(sa[i] & 0xff));
								}
							break;
					}
					if ((ch != null ? ch.length : 0) > 0)
					{
						SBPDFCore.addB(buf, bl, ch);
						SBUtils.releaseArray(new byte[][] { ch });
					}
				}
				SBPDFCore.addB(buf, bl, (byte)')');
			}
			else
			{
				SBPDFCore.addB(buf, bl, (byte)'<');
				for (i = 0; i <= (sa != null ? sa.length : 0) - 1; i++)
				{
					// High nibble first: byte 0x4A emits HexChars[4] then HexChars[10].
					SBPDFCore.addB(buf, bl, (byte)(SBConstants.HexChars[(sa[i] & 0xff) >>> 4] & 0xff));
					SBPDFCore.addB(buf, bl, (byte)(SBConstants.HexChars[sa[i] & 0xf] & 0xff));
				}
				SBPDFCore.addB(buf, bl, (byte)'>');
			}
			
			super.FData = SBPDFCore.normB(buf, bl[0]);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { sa });
			SBUtils.releaseArray(buf);
		}
	}
	
	@Override
	public void setData(byte[] d)
	{
		super.setData(d);
		// The decoded value is discarded; the call only refreshes ftypeerr and the hex encoding
		// flag.
		rStr();
	}
	
	public TElPDFString(TElPDFFile Owner )
	{
		super(Owner);
		FEncoding = TPDFStringEncoding.seBinary;
		FOrigStr = "";
	}
	
	@Override
	public void Destroy()
	{
		String[] s = new String[] { FOrigStr };
		SBUtils.releaseString(s);
		FOrigStr = s[0];
		super.Destroy();
	}
	
	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		// setStr re-encodes the decoded text with the copied encoding, so the copy's bytes are
		// rebuilt rather than taken from FData.
		result = new TElPDFString(super.FFile);
		this.copyBaseProps(result);
		((TElPDFString)result).FEncoding = FEncoding;
		((TElPDFString)result).FOrigStr = FOrigStr;
		((TElPDFString)result).setStr(this.getStr());
		return result;
	}
	
	public final String getStr()
	{
		String result = "";
		// FData is decoded again on every call; nothing is cached.
		result = rStr();
		return result;
	}
	
	public final void setStr(String v)
	{
		wStr(v);
	}
	
	public String getOrigStr()
	{
		String result =  "";
		result = FOrigStr;
		return result;
	}
	
	public void setOrigStr(String value)
	{
		FOrigStr = value;
	}
	
	public TPDFStringEncoding getEncoding()
	{
		TPDFStringEncoding result = TPDFStringEncoding.seBinary;
		result = FEncoding;
		return result;
	}
	
	public void setEncoding(TPDFStringEncoding value)
	{
		FEncoding = value;
	}
	
	public TElPDFString()
	{
		;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
