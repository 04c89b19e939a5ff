/*
 * Tests the library's zlib codec by round-tripping random data through compression and inflation,
 * and by feeding inflation corrupt input. Inflation sends each decoded chunk to a callback that
 * appends it to a shared stream.
 */
package ObnoRix.PDF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class ZlibTest
{
	private final ByteArrayOutputStream inflated = new ByteArrayOutputStream();

	/**
	 * Bound in inflate by its name and parameter types, so renaming it or changing its signature
	 * breaks that binding.
	 */
	boolean collect(byte[] Buffer, int Size, TObject Param)
	{
		inflated.write(Buffer, 0, Size);
		return true;
	}

	private byte[] inflate(byte[] data)
	{
		TZlibContext ctx = new TZlibContext();
		SBZlib.initializeDecompressionEx(ctx, true);
		SBZlib.decompressEx(ctx, data, data.length, new TSBZLibOutputFunc(this, "collect",
			new Class[] { byte[].class, int.class, TObject.class }), null);
		SBZlib.finalizeDecompressionEx(ctx);
		return inflated.toByteArray();
	}

	@Test
	void flateStreamRoundTripsThroughSmallBuffers()
	{
		// Random bytes do not compress, so the output outgrows the buffers the caller gives.
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		TZlibContext ctx = new TZlibContext();
		SBZlib.initializeCompression(ctx, 6);
		// One-element arrays act as out-parameters, so compress can replace the 16-byte buffer
		// with a larger one and report the bytes written in size[0].
		byte[][] out = { new byte[16] };
		int[] size = { 16 };
		SBZlib.compress(ctx, data, data.length, out, size);
		byte[][] last = { new byte[4] };
		int[] lastSize = { 4 };
		// Remaining output goes into last, which may likewise be swapped for a larger array.
		SBZlib.finalizeCompressionEx(ctx, last, lastSize);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(out[0], 0, size[0]);
		all.write(last[0], 0, lastSize[0]);
		assertArrayEquals(data, inflate(all.toByteArray()));
	}

	@Test
	void damagedFlateDataIsTheLibrarysError()
	{
		// The corrupt input must surface as EObnoRixError, not as some other exception type.
		assertThrows(EObnoRixError.class, () -> inflate(new byte[] { 0x78, (byte)0x9c, (byte)0xff, (byte)0xff, 1, 2, 3 }));
	}
}
