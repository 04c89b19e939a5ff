/*
 * Keeps bytes in FData, of which only the first FSize count; reads and writes move FPosition, and
 * writing past the end grows the length.
 */
package ObnoRix.Base;

import java.util.Arrays;

/**
 * A stream held in memory, growing as it is written.
 */
public class TElMemoryStream extends TElStream
{
	protected byte[] FData = new byte[64];
	protected int FSize;
	protected int FPosition;

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		// Answers zero when the position is at or past the end.
		int result = Math.max(0, Math.min(Count, FSize - FPosition));
		if (result > 0)
			System.arraycopy(FData, FPosition, Buffer, Offset, result);
		FPosition += result;
		return result;
	}

	@Override
	public int write(byte[] Buffer, int Offset, int Count)
	{
		if (FPosition + Count > FSize)
			setLength(FPosition + Count);
		System.arraycopy(Buffer, Offset, FData, FPosition, Count);
		FPosition += Count;
		return Count;
	}

	@Override
	public long getPosition()
	{
		return FPosition;
	}

	@Override
	public void setPosition(long Value)
	{
		FPosition = (int)Value;
	}

	@Override
	public long getLength()
	{
		return FSize;
	}

	@Override
	public void setLength(long Value)
	{
		// Capacity at least doubles (64 grows to 128 for a length of 65); shrinking zeroes the cut
		// bytes, so later growth reads zeros.
		if (Value > FData.length)
			FData = Arrays.copyOf(FData, (int)Math.max(Value, FData.length * 2L));
		else if (Value < FSize)
			Arrays.fill(FData, (int)Value, FSize, (byte)0);
		FSize = (int)Value;
		FPosition = Math.min(FPosition, FSize);
	}
}
