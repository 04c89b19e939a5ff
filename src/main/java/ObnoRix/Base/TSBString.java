package ObnoRix.Base;

/**
 * A string held by reference, for parameters that a routine sets.
 */
public class TSBString
{
	public String value = "";
}
