package ObnoRix.Base;

/**
 * The padding of a block cipher: none, the data is whole blocks.
 */
public enum TSBSymmetricCipherPadding
{
	cpNone
}
