package ObnoRix.PDF;

/**
 * The colour space of an image: none given, DeviceGray, DeviceRGB or DeviceCMYK.
 */
public enum TSBPDFColorSpaceType
{
	pcstNone,
	pcstGray,
	pcstRGB,
	pcstCMYK;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
