package ObnoRix.Base;

/**
 * Copying between streams.
 */
public final class SBStreams
{
	/**
	 * Copies Count bytes from the source's position to the destination's; a Count of 0 copies
	 * the whole source from its start.
	 */
	public static long copyStream(TElStream Source, TElStream Dest, long Count)
	{
		if (Count == 0)
		{
			Source.setPosition(0);
			Count = Source.getLength();
		}
		byte[] buf = new byte[65536];
		long result = 0;
		while (result < Count)
		{
			int n = Source.read(buf, 0, (int)Math.min(buf.length, Count - result));
			if (n <= 0)
				break;
			Dest.write(buf, 0, n);
			result += n;
		}
		return result;
	}

	/**
	 * Copies Count bytes of the source from Offset on; the source's position is put back
	 * afterwards when asked.
	 */
	public static long copyStream(TElStream Source, TElStream Dest, long Offset, long Count, boolean PreservePosition)
	{
		long oldPos = Source.getPosition();
		Source.setPosition(Offset);
		long result = Count == 0 ? 0 : copyStream(Source, Dest, Count);
		if (PreservePosition)
			Source.setPosition(oldPos);
		return result;
	}
}
