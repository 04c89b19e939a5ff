package ObnoRix.Base;

/**
 * The mode of a block cipher; cmDefault leaves it to the algorithm (a stream cipher has none).
 */
public enum TSBSymmetricCryptoMode
{
	cmDefault,
	cmECB,
	cmCBC
}
