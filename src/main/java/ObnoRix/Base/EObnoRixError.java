/*
 * Carries a library error as an unchecked exception with a numeric code, so callers need not
 * declare it. Constructors that take parameters build the message through SBStrUtils.format before
 * it reaches RuntimeException. Every overload that takes a code ends in one of the two
 * constructors that store FErrorCode: the one with a message, or the one with a message and an
 * inner exception.
 */
package ObnoRix.Base;

/**
 * The base of the library's errors: a message, made from a format and its parameters where
 * given, and an error code.
 */
public class EObnoRixError extends RuntimeException
{
	/**
	 * Stays 0 for the constructors that take no code, since Java sets an int field to 0 by
	 * default.
	 */
	protected int FErrorCode;

	public EObnoRixError()
	{
		super();
	}

	public EObnoRixError(String AMessage)
	{
		super(AMessage);
	}

	public EObnoRixError(int AErrorCode, String AMessage)
	{
		super(AMessage);
		FErrorCode = AErrorCode;
	}

	/**
	 * Only AErrorCode and AMessage are passed on; ASupplErrorCode has no effect on the exception,
	 * and the same holds for every overload that takes it.
	 */
	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		this(AErrorCode, AMessage);
	}

	public EObnoRixError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AMessage, InnerException);
		FErrorCode = AErrorCode;
	}

	/**
	 * With the flag set, code 5 and message "Bad stream" give the message "Bad stream (error code
	 * 5)".
	 */
	public EObnoRixError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		this(AErrorCode, AInsertErrorCodeToMessage ? AMessage + " (error code " + AErrorCode + ")" : AMessage);
	}

	/**
	 * SBStrUtils.format fills the format using Locale.ROOT and turns a bare %f into two decimals;
	 * a parameter whose type does not fit its specifier makes String.format throw.
	 */
	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2 }));
	}

	/**
	 * For example, "Offset %d of %d" with 3 and 9 gives "Offset 3 of 9".
	 */
	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2, Param3 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2, Param3 }));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, new Object[] { Param1, Param2, Param3, Param4 }));
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		this(AErrorCode, AMessageFormat, Param1);
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		this(AErrorCode, AMessageFormat, Param1);
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		this(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		this(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		this(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, Object[] Params)
	{
		this(AErrorCode, SBStrUtils.format(AMessageFormat, Params));
	}

	/**
	 * Formats without a code, so FErrorCode stays 0.
	 */
	public EObnoRixError(String Message, Object[] Params)
	{
		super(SBStrUtils.format(Message, Params));
	}

	public EObnoRixError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	/**
	 * The message becomes the cause's toString(), or null when there is no cause.
	 */
	public EObnoRixError(Throwable Cause)
	{
		super(Cause);
	}
}
