package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A stream of bytes with a position: read and write move the position on.
 */
public abstract class TElStream extends TObject
{
	/** Reads up to Count bytes into Buffer at Offset; returns how many it read. */
	public abstract int read(byte[] Buffer, int Offset, int Count);

	/** Writes Count bytes from Buffer at Offset; returns how many it wrote. */
	public abstract int write(byte[] Buffer, int Offset, int Count);

	public abstract long getPosition();

	public abstract void setPosition(long Value);

	public abstract long getLength();

	public abstract void setLength(long Value);
}
