package ObnoRix.PDF;

/**
 * The kind of an image: JPEG 2000, JPEG, a stencil mask (Decode [0 1]), an inverted stencil mask (Decode [1 0]), or raw samples.
 */
public enum TSBPDFImageType
{
	pitJPEG2000,
	pitJPEG,
	pitStencilMask,
	pitInvertedStencilMask,
	pitRaw;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
