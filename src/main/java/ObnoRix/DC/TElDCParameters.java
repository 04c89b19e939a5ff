package ObnoRix.DC;

import org.freepascal.rtl.TObject;

/**
 * Parameters of an operation carried out elsewhere.
 */
public class TElDCParameters extends TObject
{
}
