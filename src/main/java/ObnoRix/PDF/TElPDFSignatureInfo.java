/*
 * Holds what was read from an unsigned signature field: its names, annotation object, flags, page
 * and placement, and the constraints from its seed value and lock dictionaries. Only the page, the
 * placement and the lock values have getters here.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElStringList;
import org.freepascal.rtl.TObject;

/**
 * An empty signature field as read from a document: its names, place and flags, and what its
 * seed value dictionary (SV) and lock dictionary require of the signature that fills it.
 */
public class TElPDFSignatureInfo extends TObject
{
	protected String FFieldName = "";
	protected String FMappingName = "";
	protected String FAlternateName = "";
	protected TElPDFObject FAnnotObject;
	protected int FFieldFlags;
	protected int FPage;
	protected int FOffsetX;
	protected int FOffsetY;
	protected int FWidth;
	protected int FHeight;
	protected boolean FInvisible;
	protected int FRequiredConstraints;
	protected String FRequiredFilter = "";
	protected TElStringList FRequiredSubfilters = new TElStringList();
	/**
	 * Starts as an empty array rather than null, so its length is 0 until it is set.
	 */
	protected int[] FRequiredDigestAlgorithms = new int[0];
	protected TElStringList FRequiredReasons = new TElStringList();
	protected TElStringList FLegalAttestations = new TElStringList();
	protected boolean FAddRevInfo;
	protected boolean FTimestampRequired;
	protected String FTSPURL = "";
	/**
	 * Starts at 0xFF, while the other numeric fields start at 0.
	 */
	protected short FRequiredLockAction = 0xFF;
	protected TElStringList FRequiredLockFields = new TElStringList();
	protected short FRequiredAllowedChanges;

	public int getPage()
	{
		return FPage;
	}

	public int getOffsetX()
	{
		return FOffsetX;
	}

	public int getOffsetY()
	{
		return FOffsetY;
	}

	public int getWidth()
	{
		return FWidth;
	}

	public int getHeight()
	{
		return FHeight;
	}

	public short getRequiredLockAction()
	{
		return FRequiredLockAction;
	}

	public TElStringList getRequiredLockFields()
	{
		return FRequiredLockFields;
	}

	public short getRequiredAllowedChanges()
	{
		return FRequiredAllowedChanges;
	}
}
