package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * A handler of a document requirement: its type and, for a JavaScript handler, the script name.
 */
public class TElPDFRequirementHandler extends TObject
{
	protected String FHandlerType = "";
	protected String FScriptName = "";
}
