package ObnoRix.PDF;

/**
 * The background of a signature widget: the built-in one, none, or a custom image or stream.
 */
public enum TSBPDFWidgetBackgroundStyle
{
	pbsDefault,
	pbsNoBackground,
	pbsCustom;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
