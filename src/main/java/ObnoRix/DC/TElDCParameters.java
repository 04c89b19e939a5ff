package ObnoRix.DC;

import ObnoRix.Base.TElRelativeDistinguishedName;

/**
 * Parameters of an operation carried out elsewhere: values under OIDs, saved as a name is.
 */
public class TElDCParameters extends TElRelativeDistinguishedName
{
}
