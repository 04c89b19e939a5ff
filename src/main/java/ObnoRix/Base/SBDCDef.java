package ObnoRix.Base;

/**
 * Definitions of operations carried out elsewhere.
 */
public final class SBDCDef
{
	private static final TElDCRequestFactory FDefaultFactory = new TElDCRequestFactory();

	public static TElDCRequestFactory defaultDCRequestFactory()
	{
		return FDefaultFactory;
	}
}
