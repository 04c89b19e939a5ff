package ObnoRix.Base;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.freepascal.rtl.TObject;

/**
 * Deflate and inflate (RFC 1950/1951) through java.util.zip, in the calling conventions of
 * the PDF code: output buffers are passed by reference with their sizes, and grow when the
 * output needs more room.
 */
public final class SBZlib
{
	public static void initializeCompression(TZlibContext Ctx, int Level)
	{
		Ctx.FDeflater = new Deflater(Level);
	}

	/** Compresses Count bytes of Input into OutBuf[0]; OutSize[0] is its room in, the bytes made out. */
	public static void compress(TZlibContext Ctx, byte[] Input, int Count, byte[][] OutBuf, int[] OutSize)
	{
		Ctx.FDeflater.setInput(Input, 0, Count);
		OutSize[0] = deflate(Ctx.FDeflater, OutBuf, Deflater.SYNC_FLUSH);
	}

	/** Ends the compressed data: what is left, then the zlib trailer. */
	public static void finalizeCompressionEx(TZlibContext Ctx, byte[][] OutBuf, int[] OutSize)
	{
		Ctx.FDeflater.finish();
		OutSize[0] = deflate(Ctx.FDeflater, OutBuf, Deflater.NO_FLUSH);
		Ctx.FDeflater.end();
	}

	private static int deflate(Deflater D, byte[][] OutBuf, int Flush)
	{
		int result = 0;
		if (OutBuf[0] == null || OutBuf[0].length == 0)
			OutBuf[0] = new byte[1024];
		while (true)
		{
			result += D.deflate(OutBuf[0], result, OutBuf[0].length - result, Flush);
			if (Flush == Deflater.SYNC_FLUSH ? result < OutBuf[0].length : D.finished())
				break;
			if (result == OutBuf[0].length)
				OutBuf[0] = Arrays.copyOf(OutBuf[0], OutBuf[0].length * 2);
		}
		return result;
	}

	/** Starts decompression; Header tells whether the data has the zlib header and trailer. */
	public static void initializeDecompressionEx(TZlibContext Ctx, boolean Header)
	{
		Ctx.FInflater = new Inflater(!Header);
	}

	/**
	 * Decompresses Count bytes of Input, handing each piece of output to the function, until
	 * the data ends or the function answers false. Data cut short gives what it holds.
	 */
	public static void decompressEx(TZlibContext Ctx, byte[] Input, int Count, TSBZLibOutputFunc Output, TObject Param)
	{
		byte[] buf = new byte[65536];
		Ctx.FInflater.setInput(Input, 0, Count);
		try
		{
			while (!Ctx.FInflater.finished())
			{
				int n = Ctx.FInflater.inflate(buf);
				if (n > 0 && !Output.invoke(buf, n, Param))
					break;
				if (n == 0 && (Ctx.FInflater.needsInput() || Ctx.FInflater.needsDictionary()))
					break;
			}
		}
		catch (DataFormatException e)
		{
			throw new EObnoRixError(e.getMessage(), e);
		}
	}

	public static void finalizeDecompressionEx(TZlibContext Ctx)
	{
		Ctx.FInflater.end();
	}
}
