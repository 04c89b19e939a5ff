/*
 * Represents a PDF stream object. Its body is either held in memory as the whole "stream …
 * endstream" text in FData (FStreamLoaded true) or left in a source TElStream and read on demand
 * at FStreamOffset/FStreamSize, with FData and FEndData holding the bytes around it. rStream and
 * wStream extract and rebuild the raw body and keep the dictionary's Length in step; getData and
 * write reassemble the object for output. When the owning file has a decrypt-stream callback, each
 * lazy read invokes it with FDecryptingStream set, so a setStream call made by the callback lands
 * in FOrigStream instead of rewriting the object. getDecompressedStream inflates FlateDecode
 * bodies through handleZlibOutput into a cache that wStream clears.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFStream extends TElPDFCpxObj
{
	/**
	 * Line terminator bytes that wStream places between the body and "endstream"; empty after
	 * construction.
	 */
	protected byte[] fCR2;

	protected TElPDFDictionary fDict;

	/**
	 * Source for a body that is not loaded; without it, lazy reads return empty data or throw.
	 */
	protected TElStream svf;

	/**
	 * Cache of the inflated body, grown chunk by chunk by handleZlibOutput; an empty array means
	 * it has not been computed yet.
	 */
	protected byte[] FDecompressed;

	protected int[] FObjNumbers;

	protected int[] FObjOffsets;

	protected TElPDFObject[] FObjs;

	/**
	 * Bytes that getData and write place after a lazily read body.
	 */
	protected byte[] FEndData;

	/**
	 * Position and length of the raw body in svf, used only while FStreamLoaded is false.
	 */
	protected long FStreamOffset;

	protected long FStreamSize;

	/**
	 * True when FData holds the whole "stream … endstream" text; false means the body still lives
	 * in svf.
	 */
	protected boolean FStreamLoaded;

	/**
	 * Receives the body handed back during a decrypt callback through wStream; each reader empties
	 * it once it has taken the value.
	 */
	protected byte[] FOrigStream;

	/**
	 * Set around each decrypt callback invocation; it redirects wStream, blocks setOrigStream and
	 * keeps rStream from invoking the callback again.
	 */
	protected boolean FDecryptingStream;

	/**
	 * Returns the raw body bytes and clears ftypeerr only when they were found intact; ftypeerr
	 * stays true on every early exit.
	 */
	protected final byte[] rStream()
	{
		byte[] result = new byte[0];
		int i = 0;
		int j = 0;
		long p = 0;
		long r = 0;
		int DictLen = 0;
		result = new byte[0];
		ftypeerr = true;
		if (!FStreamLoaded)
		{
			if (svf == null)
				return result;
			// A nested getStream made from inside the callback skips this branch and gets the raw
			// source bytes read below.
			if (((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).method.code != null && !FDecryptingStream)
			{
				FDecryptingStream = true;
				try
				{
					((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).invoke(this);

					// The value is taken before the finally block empties FOrigStream and clears
					// the flag.
					return FOrigStream;
				}
				finally
				{
					FDecryptingStream = false;

					byte[][] origRef = new byte[][]{FOrigStream};
					SBUtils.setLength(origRef, 0);
					FOrigStream = origRef[0];
				}

			}
			byte[][] resultRef = new byte[][]{result};
			SBUtils.setLength(resultRef, (int)FStreamSize);
			// The source position is saved and restored so this read does not disturb other
			// readers of svf; ftypeerr clears only if all FStreamSize bytes arrived.
			p = svf.getPosition();
			svf.setPosition(FStreamOffset);
			r = SBPDFCore.readArr(svf, resultRef);
			result = resultRef[0];
			svf.setPosition(p);
			if (FStreamSize == r)
				ftypeerr = false;
			return result;
		}
		// 15 is the length of "stream" plus "endstream", the minimum for an empty body.
		if (FData == null || FData.length < 15 || !SBPDFCore.arrCmp(SBStrUtils.copy(FData, 0, 6), SBUtils.bytesOfString("stream")))
			return result;
		i = 6;
		// Spaces after the keyword are skipped, then exactly one CRLF, LF or CR end-of-line.
		while (FData != null && FData.length > i && (FData[i] & 0xff & 0xff) == 32)
			i++;
		if (FData == null || FData.length - i < 9)
			return result;
		if ((FData[i] & 0xff & 0xff) == 13 && (FData[i + 1] & 0xff & 0xff) == 10)
			i = i + 2;
		else if ((FData[i] & 0xff & 0xff) == 10)
			i++;
		else if ((FData[i] & 0xff & 0xff) == 13)
			i++;
		if (FData == null || FData.length - i < 9)
			return result;
		// Without the trailing keyword, nothing is returned and ftypeerr stays true.
		if (SBPDFCore.arrCmp(SBStrUtils.copy(FData, FData.length - 9, 9), SBUtils.bytesOfString("endstream")))
		{
			// figuring out the size of the stream
			j = FData.length - 9;
			// Example: for "stream\r\nABC\r\nendstream" (22 bytes), i is 8 and j starts at 13,
			// drops the CRLF to 11, and 11 - 8 gives the 3 bytes "ABC".
			if ((FData[j - 2] & 0xff & 0xff) == 13 && (FData[j - 1] & 0xff & 0xff) == 10)
				j = j - 2;
			else if ((FData[j - 1] & 0xff & 0xff) == 13 || (FData[j - 1] & 0xff & 0xff) == 10)
				j--;
			j = j - i;
			if (getDict() != null)
			{
				DictLen = SBPDFCore.getIntObjectFromDictionary(getDict(), "Length", 0, false);
				// A larger dictionary Length wins if FData has that many bytes after i, so Length
				// 5 in the example returns "ABC\r\n"; a smaller Length never shortens the body.
				if (j < DictLen)
				{
					if (FData == null || FData.length - i > DictLen)
						j = DictLen;
				}
			}
			// An empty body can drive j to zero or below, which gives an empty result.
			if (j <= 0)
			{
				byte[][] resultRef = new byte[][]{result};
				SBUtils.setLength(resultRef, 0);
				result = resultRef[0];
			}
			else
			{
				byte[][] resultRef = new byte[][]{result};
				SBUtils.setLength(resultRef, j);
				SBPDFCore.arrCpy(FData, i, resultRef, 0, j);
				result = resultRef[0];
			}

			ftypeerr = false;
		}
		return result;
	}

	/**
	 * Stores the text as loaded and runs rStream only for its effect on ftypeerr; the extracted
	 * body is discarded.
	 */
	@Override
	public void setData(byte[] d)
	{
		byte[] v = null;
		v = d;
		super.setData(v);
		FStreamLoaded = true;
		v = rStream();
	}

	/**
	 * When loaded, FData is returned as is. Otherwise FData, the body from svf (decrypted if a
	 * callback exists) and FEndData are joined in that order.
	 */
	@Override
	public byte[] getData()
	{
		byte[] result = new byte[0];
		long p = 0;
		long r = 0;
		if (!FStreamLoaded)
		{
			if (svf == null)
				throw new EElPDFParseError(720898, "Invalid stream data");
			int dataLen = FData != null ? FData.length : 0;
			int endLen = FEndData != null ? FEndData.length : 0;
			byte[][] resultRef = new byte[][]{result};
			// The buffer is sized for the raw body; the decrypting branch later resizes it to the
			// decrypted length.
			SBUtils.setLength(resultRef, (int)(endLen + (FStreamSize + dataLen)));
			SBPDFCore.arrCpy(FData, 0, resultRef, 0, dataLen);
			result = resultRef[0];
			if (((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).method.code == null)
			{
				p = svf.getPosition();
				svf.setPosition(FStreamOffset);
				r = svf.read(result, dataLen, (int)FStreamSize);
				svf.setPosition(p);
				// A short read throws rather than returning a truncated object.
				if (FStreamSize != r)
					throw new EElPDFParseError(720898, "Invalid stream data");
				resultRef[0] = result;
				SBPDFCore.arrCpy(FEndData, 0, resultRef, (int)(FStreamSize + dataLen), endLen);
				result = resultRef[0];
			}
			else
			{
				FDecryptingStream = true;
				try
				{
					((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).invoke(this);

					// the decrypted data replaces the encrypted one between the header and the end data
					dataLen = FData != null ? FData.length : 0;
					int origLen = FOrigStream != null ? FOrigStream.length : 0;
					resultRef[0] = result;
					SBPDFCore.arrCpy(FOrigStream, 0, resultRef, dataLen, origLen);
					// The final length is header plus decrypted body plus end data, which can
					// differ from FStreamSize.
					SBUtils.setLength(resultRef, endLen + (dataLen + origLen));
					SBPDFCore.arrCpy(FEndData, 0, resultRef, dataLen + origLen, endLen);
					result = resultRef[0];
				}
				finally
				{
					FDecryptingStream = false;

					byte[][] origRef = new byte[][]{FOrigStream};
					SBUtils.setLength(origRef, 0);
					FOrigStream = origRef[0];
				}
			}
		}
		else
			result = FData;
		return result;
	}

	/**
	 * Replaces the body. Normally it rebuilds FData and the Length entry; inside a decrypt
	 * callback it only stores v in FOrigStream for the code that invoked the callback.
	 */
	protected final void wStream(byte[] v)
	{
		int i = 0;
		TElPDFObject Obj = null;
		int Len = 0;
		if (!FDecryptingStream)
		{
			FStreamLoaded = true;
			byte[][] decompressedRef = new byte[][]{FDecompressed};
			// Clearing the cache makes the next getDecompressedStream inflate the new body.
			SBUtils.setLength(decompressedRef, 0);
			FDecompressed = decompressedRef[0];
			// layout: "stream", leading whitespace, data, line terminator, "endstream"
			byte[][] dataRef = new byte[][]{FData};
			// The 15 extra bytes are the two keywords: 6 for "stream" and 9 for "endstream".
			SBUtils.setLength(dataRef, (super.sp_before != null ? super.sp_before.length : 0) + (v != null ? v.length : 0) + 15 + (fCR2 != null ? fCR2.length : 0));
			i = 0;
			int[] posRef = new int[]{i};
			SBPDFCore.addB(dataRef, posRef, SBUtils.bytesOfString("stream"));
			SBPDFCore.addB(dataRef, posRef, super.sp_before);
			SBPDFCore.addB(dataRef, posRef, v);
			SBPDFCore.addB(dataRef, posRef, fCR2);
			SBPDFCore.addB(dataRef, posRef, SBUtils.bytesOfString("endstream"));
			FData = dataRef[0];
			i = posRef[0];
			// updating Length parameter
			Len = v != null ? v.length : 0;
			// An indirect Length is followed to its target, which also gets xrefAdd; a missing
			// Length is created as a new number. Example: a 3-byte v sets Length to 3.
			Obj = getDict().getItemByName("Length");
			if (Obj != null)
			{
				if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
				{
					((TElPDFRef)Obj).getObj().xrefAdd();
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				}
			}
			else
			{
				Obj = new TElPDFReal(FFile);
				getDict().setItemByName("Length", Obj);
			}
			// Length must resolve to a TElPDFReal, otherwise this throws after FData has already
			// been replaced.
			if (!(Obj instanceof TElPDFReal))
				throw new EElPDFError(720899, "Invalid stream dictionary");
			((TElPDFReal)Obj).setIntValue(Len);
			((TElPDFArray)getDict()).setRender(true);
		}
		else
			FOrigStream = v;
	}

	/**
	 * Releases every buffer and drops the dictionary and source references before the base class
	 * teardown.
	 */
	@Override
	public void Destroy()
	{
		byte[][] cr2Ref = new byte[][]{fCR2};
		SBUtils.releaseArray(cr2Ref);
		fCR2 = cr2Ref[0];
		fDict = null;
		svf = null;
		byte[][] decompressedRef = new byte[][]{FDecompressed};
		SBUtils.releaseArray(decompressedRef);
		FDecompressed = decompressedRef[0];
		int[][] objNumbersRef = new int[][]{FObjNumbers};
		SBUtils.releaseArray(objNumbersRef);
		FObjNumbers = objNumbersRef[0];
		int[][] objOffsetsRef = new int[][]{FObjOffsets};
		SBUtils.releaseArray(objOffsetsRef);
		FObjOffsets = objOffsetsRef[0];
		FObjs = new TElPDFObject[0];
		byte[][] endDataRef = new byte[][]{FEndData};
		SBUtils.releaseArray(endDataRef);
		FEndData = endDataRef[0];
		byte[][] origRef = new byte[][]{FOrigStream};
		SBUtils.releaseArray(origRef);
		FOrigStream = origRef[0];
		super.Destroy();
	}

	/**
	 * Cloning is not supported; every call throws.
	 */
	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		throw new EElPDFError(720897, "Failed to clone object");
	}

	/**
	 * Writes the dictionary, then the body. For an unloaded body it writes the header, the source
	 * or decrypted bytes, the end data and trailing whitespace straight to s, and records FOffset
	 * and FSize.
	 */
	@Override
	public void write(TElStream s, boolean Assemble)
	{
		byte[] origData = new byte[0];
		TElPDFObject Obj = null;
		long p = 0;
		long r = 0;
		try
		{
			// Decryption runs before the dictionary is written so Length can first be set to the
			// decrypted size. Example: a body that decrypts to 96 bytes is written with Length 96.
			if (!FStreamLoaded && ((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).method.code != null)
			{
				FDecryptingStream = true;
				try
				{
					((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).invoke(this);

					origData = FOrigStream;
				}
				finally
				{
					FDecryptingStream = false;

					byte[][] origRef = new byte[][]{FOrigStream};
					SBUtils.setLength(origRef, 0);
					FOrigStream = origRef[0];
				}

				// updating the length
				Obj = getDict().getItemByName("Length");
				if (Obj != null)
				{
					if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
					{
						((TElPDFRef)Obj).getObj().xrefAdd();
						Obj = ((TElPDFRef)Obj).getObj().getObj();
					}
				}
				else
				{
					Obj = new TElPDFReal(FFile);
					getDict().setItemByName("Length", Obj);
				}
				if (!(Obj instanceof TElPDFReal))
					throw new EElPDFError(720899, "Invalid stream dictionary");
				((TElPDFReal)Obj).setIntValue(origData != null ? origData.length : 0);
				((TElPDFArray)getDict()).setRender(true);
			}
			((TElPDFObject)getDict()).write(s, Assemble);
			if (!FStreamLoaded)
			{
				if (Assemble)
					refresh();
				FOffset = s.getPosition();
				SBPDFCore.writeArr(s, FData);
				// This check follows the header write, so a missing source fails after FData has
				// already gone to s.
				if (svf == null)
					throw new EElPDFParseError(720898, "Invalid stream data");
				if (((TSBPDFCallbackFunc)FFile.getOnDecryptStream()).method.code == null)
				{
					byte[][] origDataRef = new byte[][]{origData};
					SBUtils.setLength(origDataRef, (int)FStreamSize);
					p = svf.getPosition();
					svf.setPosition(FStreamOffset);
					r = SBPDFCore.readArr(svf, origDataRef);
					origData = origDataRef[0];
					svf.setPosition(p);
					if (FStreamSize != r)
						throw new EElPDFParseError(720898, "Invalid stream data");
				}
				// Example: a 7-byte header, a 96-byte body and 11 bytes of end data give FSize
				// 114.
				FSize = (FData != null ? FData.length : 0) + (origData != null ? origData.length : 0) + (FEndData != null ? FEndData.length : 0);
				SBPDFCore.writeArr(s, origData);
				SBPDFCore.writeArr(s, FEndData);
				if (sp_after != null && sp_after.length > 0)
					SBPDFCore.writeArr(s, sp_after);
			}
			else
				super.write(s, Assemble);
		}
		finally
		{
			// origData is released in every case, including when an error is thrown.
			byte[][] origDataRef = new byte[][]{origData};
			SBUtils.releaseArray(origDataRef);
			origData = origDataRef[0];
		}

	}

	/**
	 * Stream buffer (unfiltered).<br>
	 */
	public final byte[] getStream()
	{
		byte[] result = new byte[0];
		result = rStream();
		return result;
	}

	/**
	 * Goes through wStream, so its effect depends on whether a decrypt callback is running.
	 */
	public final void setStream(byte[] v)
	{
		wStream(v);
	}

	/**
	 * Stream dictionary.<br>
	 * This property is mandatory for a stream, as it keeps
	 * the stream length, as well as various additional attribute.<br>
	 */
	public TElPDFDictionary getDict()
	{
		TElPDFDictionary result = null;
		result = fDict;
		return result;
	}

	/**
	 * Decompressed stream buffer.<br>
	 * For FlateDecode streams the data is inflated and PNG predictors
	 * are applied; other streams are returned as they are.<br>
	 */
	public final byte[] getDecompressedStream()
	{
		// Returns the cache when it is filled. Otherwise it reads the body and, for FlateDecode,
		// inflates it into FDecompressed and undoes a PNG predictor; other filters return the raw
		// body without caching it.
		TZlibContext Ctx = new TZlibContext();
		byte[] result = new byte[0];
		String Filter = "";
		TElPDFObject Obj = null;
		TElPDFDictionary DecodeParms = null;
		int Columns = 0;
		int Predictor = 0;
		if ((FDecompressed != null ? FDecompressed.length : 0) <= 0)
		{
			Filter = SBPDFCore.getNameObjectFromDictionary(getDict(), "Filter", "", false);
			// If Filter is not a direct name, the entry is followed through a reference, and for
			// an array only its first element is used.
			if (((Filter == null) ? 0 : Filter.length()) == 0)
			{
				Obj = getDict().getItemByName("Filter");
				if (Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
					Obj = ((TElPDFRef)Obj).getObj().getObj();
				if (Obj instanceof TElPDFArray && ((TElPDFArray)Obj).getCount() > 0)
					Obj = ((TElPDFArray)Obj).getItems(0);
				if (Obj instanceof TElPDFName)
					Filter = ((TElPDFName)Obj).getName();
			}
			result = getStream();
			if (SBUtils.compareStr(Filter, "FlateDecode") == 0)
			{
				SBZlib.initializeDecompressionEx(Ctx, true);
				try
				{
					try
					{
						// Each inflated chunk is appended to FDecompressed by handleZlibOutput;
						// the context is finalized even when decompression fails.
						SBZlib.decompressEx(Ctx, result, result != null ? result.length : 0, (TSBZLibOutputFunc)new TSBZLibOutputFunc(this, "handleZlibOutput", new Class[]{byte[].class, int.class, TObject.class}), null);
					}
					finally
					{
						SBZlib.finalizeDecompressionEx(Ctx);
					}
				}
				catch (Exception e)
				{
					// Exceptions that the default handler does not accept are wrapped into a
					// decompression error carrying the original message.
					if (!SBUtils.defaultExceptionHandler(e))
						throw new EElPDFError(720924, "Decompression error: %s", e.getMessage());
					throw e;
				}


				// fixing prediction
				DecodeParms = SBPDFCore.getDictionaryObjectFromDictionary(getDict(), "DecodeParms", false);
				Columns = 0;
				// With no DecodeParms the predictor is 1. Columns is read only for a predictor
				// above 1 and defaults to 1.
				if (DecodeParms == null)
					Predictor = 1;
				else
				{
					Predictor = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Predictor", 1, false);
					if (Predictor > 1)
						Columns = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Columns", 1, false);
				}
				// Any predictor other than 1 must be a PNG predictor, otherwise an error is
				// thrown.
				if (Predictor != 1)
				{
					if (SBPDFUtils.isPNGPredictor(Predictor))
						FDecompressed = SBPDFUtils.decodePNG(FDecompressed, 0, FDecompressed != null ? FDecompressed.length : 0, Columns);
					else
						throw new EElPDFError(720927, "Unsupported predictor algorithm: %d", Predictor);
				}
				// An empty inflated result leaves the cache empty, so the next call inflates
				// again.
				result = FDecompressed;
			}
		}
		else
			result = FDecompressed;
		return result;
	}

	/**
	 * Also makes this stream the dictionary's parent.
	 */
	public final void setDict(TElPDFDictionary Obj)
	{
		fDict = Obj;
		if (fDict != null)
			((TElPDFObject)fDict).FParent = this;
	}

	/**
	 * OrigStream contents.<br>
	 */
	public final byte[] getOrigStream()
	{
		byte[] result = new byte[0];
		long p = 0;
		long r = 0;
		// With no decrypt callback, or a loaded body, the field is returned; otherwise the
		// still-encrypted raw bytes are read from svf without checking that svf is set.
		if (((TSBPDFCallbackFunc)FFile.FOnDecryptStream).method.code == null || FStreamLoaded)
			result = FOrigStream;
		else
		{
			byte[][] resultRef = new byte[][]{result};
			SBUtils.setLength(resultRef, (int)FStreamSize);
			p = svf.getPosition();
			svf.setPosition(FStreamOffset);
			r = SBPDFCore.readArr(svf, resultRef);
			result = resultRef[0];
			svf.setPosition(p);
			if (FStreamSize == r)
				ftypeerr = false;
		}
		return result;
	}

	public final void setOrigStream(byte[] v)
	{
		// Ignored while a decrypt callback runs, so only wStream sets FOrigStream then.
		if (!FDecryptingStream)
			FOrigStream = v;
	}

	/**
	 * Line terminator chars (CR, LF) written between the stream data
	 * and the endstream keyword.<br>
	 */
	public final void setCR2(byte[] Value)
	{
		fCR2 = SBUtils.cloneArray(Value);
	}

	/**
	 * Zlib output handler: appends Size bytes of Buffer to FDecompressed, growing it each time,
	 * and returns true for every chunk.
	 */
	protected final boolean handleZlibOutput(byte[] Buffer, int Size, TObject Param)
	{
		boolean result = false;
		int OldLen = 0;
		result = true;
		OldLen = FDecompressed != null ? FDecompressed.length : 0;
		byte[][] decompressedRef = new byte[][]{FDecompressed};
		SBUtils.setLength(decompressedRef, OldLen + Size);
		FDecompressed = decompressedRef[0];
		SBUtils.sbMove(Buffer, 0, FDecompressed, OldLen, Size);
		return result;
	}

	/**
	 * Starts in loaded mode with every buffer empty and no dictionary or source.
	 */
	public TElPDFStream(TElPDFFile Owner)
	{
		super(Owner);
		FFile = Owner;
		fDict = null;
		svf = null;
		byte[][] cr2Ref = new byte[][]{fCR2};
		SBUtils.setLength(cr2Ref, 0);
		fCR2 = cr2Ref[0];
		byte[][] decompressedRef = new byte[][]{FDecompressed};
		SBUtils.setLength(decompressedRef, 0);
		FDecompressed = decompressedRef[0];
		int[][] objNumbersRef = new int[][]{FObjNumbers};
		SBUtils.setLength(objNumbersRef, 0);
		FObjNumbers = objNumbersRef[0];
		int[][] objOffsetsRef = new int[][]{FObjOffsets};
		SBUtils.setLength(objOffsetsRef, 0);
		FObjOffsets = objOffsetsRef[0];
		FObjs = new TElPDFObject[0];
		byte[][] endDataRef = new byte[][]{FEndData};
		SBUtils.setLength(endDataRef, 0);
		FEndData = endDataRef[0];
		byte[][] origRef = new byte[][]{FOrigStream};
		SBUtils.setLength(origRef, 0);
		FOrigStream = origRef[0];
		// While this flag is true, rStream and getData work only from FData.
		FStreamLoaded = true;
		FDecryptingStream = false;
	}

	/**
	 * Leaves all fields at their Java defaults, so FStreamLoaded is false and the buffers are
	 * null.
	 */
	public TElPDFStream()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
