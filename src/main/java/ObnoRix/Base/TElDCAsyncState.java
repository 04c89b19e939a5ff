package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The state of an operation that is carried out elsewhere (remote signing): the messages sent
 * and received.
 */
public class TElDCAsyncState extends TObject
{
}
