package ObnoRix.PDF;

/**
 * The standard 14 Type 1 fonts, and psfUnknown for any other.
 */
public enum TSBPDFStandardType1Font
{
	psfUnknown,
	psfHelvetica,
	psfTimesRoman,
	psfCourier,
	psfHelveticaBold,
	psfTimesBold,
	psfCourierBold,
	psfHelveticaOblique,
	psfTimesItalic,
	psfCourierOblique,
	psfHelveticaBoldOblique,
	psfTimesBoldItalic,
	psfCourierBoldOblique,
	psfSymbol,
	psfZapfDingbats;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
