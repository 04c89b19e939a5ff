package ObnoRix.PDF;

/**
 * A composite font whose text is written as two-byte Unicode values.
 */
public class TElPDFCIDFont extends TElPDFCustomFont
{
}
