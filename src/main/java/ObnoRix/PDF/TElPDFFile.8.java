package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject
{
	protected TElStream fStream;
	protected TElPDFXRefs FXrefs;
	protected TElPDFDictionary fTrailer;
	protected TElPDFArray fRoot;
	protected ArrayList fTouched;
	protected TPDFAssembleType fAssembleType;
	protected int fVersion																		 ;
	protected TSBPDFCreateTemporaryStreamEvent fOnCreateTemporaryStream;
	protected int fLastXrefPos																;
	protected TElStream FTempStream														;
	protected TSBBoolean FFreeTempStream													;
	protected boolean FContainsObjectStreams			;
	protected boolean FSkipObjLoadingFromObjStream;
	protected ArrayList FOwnedObjects;
	protected TSBPDFProgressEvent FOnProgress;
	protected boolean FPromptReassemble;
	protected boolean FXRefRebuilded;
	protected TSBPDFCallbackFunc FOnDecryptStream;
	protected boolean FXRefStreamsUsed;
	protected TElPDFObject FXRefStreamObj;
	protected byte[] FZlibOutputBuf;
	protected String FNewLine;

	
	/**
	 * Each slot is set to null after its object is freed, so the list never holds a freed object.
	 */
	protected final void destroyOwnedObjects() 
	{
		int I = 0;
		for( I = 0; I <= FOwnedObjects.getCount() - 1; I++) 
		{
			((TObject)(FOwnedObjects.getItem(I))).Free();
			FOwnedObjects.setItem(I,null);
		}
		FOwnedObjects.clear();
	}

	
	/**
	 * Reads FieldSize bytes as a big-endian unsigned number and moves Offset past them. For
	 * example, bytes 01 02 give 258. A 4-byte value at or above 0x80000000 comes out negative.
	 */
	public static final int readField(byte[] Buf, int[] Offset, int FieldSize, int DefValue)
	{
		int result = 0;
		
		// The bounds check runs before the size check, so a short buffer is reported as bad data
		// even when the size is also out of range.
		if ((Buf != null ? Buf.length : 0) - Offset[0] < FieldSize) 
			throw new EElPDFError(720907,
					"Invalid cross-reference stream data");
		
		if (FieldSize > 4 || FieldSize < 0) 
		{
			throw new EElPDFError(720919,
					"Unsupported field size: %d", 
					FieldSize);
		}
		
		// A zero-width field reads no bytes and leaves Offset unchanged.
		if (FieldSize == 0) 
		{
			result = DefValue;
			return result;
		}
		
		result = 0;
		while (FieldSize > 0) 
		{
			result = (result << 8) | (int)((int)Buf[Offset[0]] & 0xFF);
			Offset[0]++;
			FieldSize--;
		}
		return result;
	}

	
	public static final long readFieldInt64(byte[] Buf, int[] Offset, int FieldSize, long DefValue)
	{
		long result = 0;
		
		if ((Buf != null ? Buf.length : 0) - Offset[0] < FieldSize) 
			throw new EElPDFError(720907,
					"Invalid cross-reference stream data");

		if (FieldSize > 8 || FieldSize < 0) 
		{
			throw new EElPDFError(720919,
					"Unsupported field size: %d", 
					FieldSize);
		}

		if (FieldSize == 0) 
		{
			result = DefValue;
			return result;
		}
		
		result = 0;
		while (FieldSize > 0) 
		{
			result = (result << 8) | (Buf[Offset[0]] & 0xFF);
			Offset[0]++;
			FieldSize--;
		}
		return result;
	}

	
	/**
	 * Reads "num gen obj" at Position and then restores the caller's stream position, even when
	 * reading fails.
	 */
	protected final TElPDFXRef readCrossRefStream(TElStream Stream, int Position) 
	{
		TElPDFXRef result = null;
		int OldPos = 0;
		TElPDFObject ObjON = null;
		TElPDFObject ObjGN = null;
		TElPDFObject ObjInd = null;
		
		result = null;
		OldPos = (int)Stream.getPosition();
		try 
		{
			Stream.setPosition(Position);
			ObjON = read1Obj(Stream);
			ObjGN = read1Obj(Stream);
			ObjInd = read1Obj(Stream);
		} 
		finally
		{
			Stream.setPosition(OldPos);
		}

		// The object and generation numbers read here are copied onto the indirect object before
		// its stream is parsed.
		if ( ObjON instanceof TElPDFReal && ObjGN instanceof TElPDFReal &&
				ObjInd instanceof TElPDFIndirect && ((TElPDFIndirect)ObjInd).getObj() instanceof TElPDFStream) 
		{
			((TElPDFIndirect)ObjInd).fObjN = (int)((TElPDFReal)ObjON).getIntValue();
			((TElPDFIndirect)ObjInd).fGenN = (int)((TElPDFReal)ObjGN).getIntValue();
			result = processCrossRefStream(((TElPDFStream)((TElPDFIndirect)ObjInd).getObj()));
		}
		
		return result;
	}

	protected final TElPDFXRef processCrossRefStream(TElPDFStream Stream) 
	{
		try
		{
			TZlibContext Ctx = new TZlibContext();
			String Filter = "";
			byte[] InBuf = new byte[0];
			byte[] OutBuf = new byte[0];
			TElPDFXRef result = null;
			int Size = 0;
			TElPDFArray Index = null;
			TElPDFArray W = null;
			int W1 = 0;
			int W2 = 0;
			int W3 = 0;
			int F1 = 0;
			int F3 = 0;
			long F2 = 0;
			int Offset = 0;
			int Predictor = 0;
			int CurrObjNum = 0;
			int I1 = 0;
			int J = 0;
			int Columns = 0;
			TElPDFDictionary DecodeParms = null;

			result = null;

			InBuf = new byte[0];
			OutBuf = new byte[0];

			try
			{
				Columns = 0;
				Filter = SBPDFCore.getNameObjectFromDictionary(Stream.getDict(), "Filter", "", false);
				if (SBUtils.compareStr(Filter, "FlateDecode") != 0)
				{
					if ((Filter == null ? 0 : Filter.length()) > 0)
					{
						throw new EElPDFError(720920, "Unsupported encoding filter");
					}
					// With no Filter the raw stream bytes are used as they are. Any filter other
					// than FlateDecode is rejected.
					FZlibOutputBuf = Stream.getStream();
				}
				else
				{
					InBuf = Stream.getStream();
					SBZlib.initializeDecompressionEx(Ctx, true);
					try
					{
						try
						{
							// handleZlibOutput appends to this buffer, so it must be emptied
							// before decompression starts.
							FZlibOutputBuf = new byte[0];
							// The output callback is bound to handleZlibOutput by its name and
							// parameter types, so renaming that method or changing its signature
							// breaks this call.
							SBZlib.decompressEx(Ctx, InBuf, InBuf != null ? InBuf.length : 0, new TSBZLibOutputFunc(this, "handleZlibOutput", new Class[] {byte[].class, int.class, TObject.class}), null);
						}
						finally
						{
							SBZlib.finalizeDecompressionEx(Ctx);
						}
					}
					catch (Exception E)
					{
						if (!SBUtils.defaultExceptionHandler(E))
						{
							throw new EElPDFError(720924, "Decompression error: %s", E.getMessage());
						}
						else
						{
							throw E;
						}
					}

					DecodeParms = SBPDFCore.getDictionaryObjectFromDictionary(Stream.getDict(), "DecodeParms", false);
					if (DecodeParms == null)
					{
						Predictor = 1;
					}
					else
					{
						Predictor = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Predictor", 1, false);
						if (Predictor > 1)
						{
							Columns = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Columns", 1, false);
						}
					}

					if (Predictor != 1)
					{
						if (!SBPDFUtils.isPNGPredictor(Predictor))
						{
							throw new EElPDFError(720927, "Unsupported predictor algorithm: %d", Predictor);
						}
						// Predictor rows are decoded only after the whole stream is decompressed,
						// because decodePNG works on the complete buffer.
						FZlibOutputBuf = SBPDFUtils.decodePNG(FZlibOutputBuf, 0, FZlibOutputBuf != null ? FZlibOutputBuf.length : 0, Columns);
					}
				}

				result = new TElPDFXRef(this);
				result.fTrailer = Stream.getDict();
				result.FStreamUsed = true;
				result.FStream = Stream;
				try
				{
					Size = SBPDFCore.getIntObjectFromDictionary(Stream.getDict(), "Size", 0, true);
					Index = SBPDFCore.getArrayObjectFromDictionary(Stream.getDict(), "Index", false);
					if (Index != null)
					{
						// Index must hold pairs, so an odd count is rejected before any row is
						// read.
						if ((Index.getCount() % 2) == 1)
						{
							throw new EElPDFError(720921, "Invalid index");
						}
						I1 = 0;
						for(int stop1 = (int)(Index.getCount() - 1); I1 <= stop1; I1++)
						{
							if (!(Index.getItems(I1) instanceof TElPDFReal))
							{
								throw new EElPDFError(720921, "Invalid index");
							}
						}
					}
					else
					{
						// With no Index entry the stream is taken to cover objects 0 to Size-1.
						// The built array is also stored in the dictionary, so later readers see
						// it.
						Index = new TElPDFArray(this);
						SBPDFCore.addIntObjectToArray(Index, 0);
						SBPDFCore.addIntObjectToArray(Index, Size);
						Stream.getDict().add(SBUtils.bytesOfString("Index"), Index);
					}
					W = SBPDFCore.getArrayObjectFromDictionary(Stream.getDict(), "W", true);
					if ((W.getCount() != 3) || !(W.getItems(0) instanceof TElPDFReal) || !(W.getItems(1) instanceof TElPDFReal) || !(W.getItems(2) instanceof TElPDFReal))
					{
						throw new EElPDFError(720922, "Invalid W entry in a cross-reference stream");
					}
					W1 = (int)((TElPDFReal)W.getItems(0)).getIntValue();
					W2 = (int)((TElPDFReal)W.getItems(1)).getIntValue();
					W3 = (int)((TElPDFReal)W.getItems(2)).getIntValue();
					Offset = 0;
					I1 = 0;
					// Index holds pairs of (first object number, object count)
					for(int stop2 = (int)((int)(Index.getCount() >>> 1) - 1); I1 <= stop2; I1++)
					{
						// The entries of each pair get consecutive object numbers. For example,
						// Index [10 3] covers objects 10, 11 and 12.
						CurrObjNum = (int)((TElPDFReal)Index.getItems(I1 << 1)).getIntValue();
						J = 0;
						for(int stop3 = (int)(((TElPDFReal)Index.getItems((I1 << 1) + 1)).getIntValue() - 1); J <= stop3; J++)
						{
							int[] __ArrayHelper0 = new int [1];
							__ArrayHelper0[0] = Offset;
							// Each row uses W1+W2+W3 bytes, taken in order. A zero-width type
							// field defaults to 1. With W = [1 2 1], the row 01 00 0F 00 gives
							// type 1, offset 15 and generation 0.
							F1 = readField(FZlibOutputBuf, __ArrayHelper0, W1, 1);
							Offset = __ArrayHelper0[0];
							int[] __ArrayHelper1 = new int [1];
							__ArrayHelper1[0] = Offset;
							F2 = readFieldInt64(FZlibOutputBuf, __ArrayHelper1, W2, 0);
							Offset = __ArrayHelper1[0];
							int[] __ArrayHelper2 = new int [1];
							__ArrayHelper2[0] = Offset;
							F3 = readField(FZlibOutputBuf, __ArrayHelper2, W3, 0);
							Offset = __ArrayHelper2[0];
							// Type values other than 0, 1 and 2 add no entry, but CurrObjNum still
							// advances, so later rows keep their numbers. A negative F1 can only
							// come from a 4-byte field with the top bit set.
							if (F1 >= 0)
							{
								switch (F1)
								{
									case 0:
										FXrefs.addXRef(CurrObjNum, 0, 0L, false, false);
										break;
									case 1:
										FXrefs.addXRef(CurrObjNum, F3, F2, false, false);
										break;
									case 2:
										// A type 2 entry lives inside an object stream: F2 is that
										// stream's object number and F3 the position within it.
										FXrefs.addXRef(CurrObjNum, 0, (int)F2, F3, false, false);
										FContainsObjectStreams = true;
										break;
								}
							}
							CurrObjNum++;
						}
					}
				}
				catch (Exception E)
				{
					if (!SBUtils.defaultExceptionHandler(E))
					{
						throw new EElPDFError(720906, "Invalid cross-reference stream: %s", E.getMessage());
					}
					else
					{
						throw E;
					}
				}
			}
			finally
			{
				byte[][] OutBufRef = new byte[][] { OutBuf };
				SBUtils.releaseArray(OutBufRef);
				OutBuf = OutBufRef[0];
				String[] FilterRef = new String[] { Filter };
				SBUtils.releaseString(FilterRef);
				Filter = FilterRef[0];
			}

			return result;
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Scans the whole file and keeps the last three objects and their start positions. An entry is
	 * recorded whenever "number number indirect-object" appears, using the position of the first
	 * number.
	 */
	protected final void rebuildXRef(TElStream f) 
	{
		byte[] ts = new byte[0];
		TElPDFObject o = null;
		TElPDFObject o1 = null;
		TElPDFObject o2 = null;
		long p = 0;
		long p1 = 0;
		long p2 = 0;
		long p3 = 0;
		long EofOfs = 0;

		if (FXrefs.getCount() > 0) clearXrefs();
		EofOfs = searchForEOFOffset(f, f.getLength());
		o = null; o1 = null; o2 = null;
		f.setPosition(0);
		p = 0;
		p1 = 0;
		p2 = 0;
		p3 = 0;

		try {
			while (EofOfs > p) 
			{
				try 
				{
					o = read1Obj(f);
				} 
				catch(Exception e) 
				{
					if (!SBUtils.defaultExceptionHandler(e)) 
					{
						// an unreadable object after "startxref" may be a cross-reference stream
						byte[][] tsRef = new byte[][] { ts };
						SBUtils.setLength(tsRef, (int)(f.getPosition() - p - 1));
						ts = tsRef[0];
						f.setPosition(p);
						f.read(ts, 0, ts != null ? ts.length : 0);
						if (SBPDFCore.arrCmp(ts,
								SBPDFCore.PDF_CONST_ARR_STARTXREF)
								&&
								((o1 instanceof TElPDFIndirect) ||
								o1 instanceof TElPDFComment)) 
						{
						}
						else throw e;
						// The last indirect object was the cross-reference stream itself. Its
						// ordinary entry is dropped, and the stream is parsed again from p3, where
						// its object number starts.
						FXrefs.removeXRef(FXrefs.getCount() - 1);
						FXRefStreamsUsed = true;
						o = readCrossRefStream(f, (int)p3);
						FXRefStreamObj = o;
						if (fTrailer == null) fTrailer =
								((TElPDFXRef)o).fTrailer;

					} 
					else throw e;
				}
				if ( o2 instanceof TElPDFReal && o1 instanceof TElPDFReal
						&& o instanceof TElPDFIndirect) 
				{
					FXrefs.addXRef((int)((TElPDFReal)o2).getIntValue(),
							(int)((TElPDFReal)o1).getIntValue(), p2, false, true);
				}
				o2 = o1; o1 = o;
				p3 = p2; p2 = p1; p1 = p;
				p = f.getPosition();
			}
		} 
		finally 
		{
			byte[][] tsRef = new byte[][] { ts };
			SBUtils.releaseArray(tsRef);
			ts = tsRef[0];
		}
		// A trailer taken from a cross-reference stream is used only when no trailer was found
		// before.
		if (fTrailer == null && o1 instanceof TElPDFXRef) 
			fTrailer =
				((TElPDFXRef)o1).fTrailer;
		// Data after the last EOF marker is scanned too. Here an unreadable object ends the scan
		// instead of raising an error.
		while (f.getLength() > p) 
		{
			try 
			{
				o = read1Obj(f);
				if (o2 instanceof TElPDFReal && o1 instanceof TElPDFReal
						&& o instanceof TElPDFIndirect) 
					FXrefs.addXRef((int)((TElPDFReal)o2).getIntValue(),
							(int)((TElPDFReal)o1).getIntValue(), p2, false, true);
			} 
			catch(Exception e) 
			{
				if (!SBUtils.defaultExceptionHandler(e)) 
					break;
				else throw e;
			}
			o2 = o1; o1 = o;
			p2 = p1; p1 = p;
			p = f.getPosition();
		}
		FPromptReassemble = true;
		FXRefRebuilded = true;
		// Root objects that were already loaded refer to the old table, so they are read again.
		if (fRoot.getCount() > 0) 
		{
			fRoot.clear();
			readRootObjs();
		}

	}

	/**
	 * Returning true tells the decompressor to keep sending output.
	 */
	protected final boolean handleZlibOutput(byte[] Buffer, int Size, TObject Param)
	{
		boolean result = false;
		int OldLen = 0;

		OldLen = FZlibOutputBuf != null ? FZlibOutputBuf.length : 0;
		byte[][] BufRef = new byte[][] { FZlibOutputBuf };
		SBUtils.setLength(BufRef, OldLen + Size);
		FZlibOutputBuf = BufRef[0];
		SBUtils.sbMove(Buffer, 0, FZlibOutputBuf,
				OldLen, Size);
		result = true;

		return result;
	}

	protected final byte[] pdf_eol()
	{
		byte[] result = new byte[0];

		result = SBUtils.bytesOfString(FNewLine);
		return result;
	}

	protected final boolean isEncrypted()
	{
		boolean result = false;
		TElPDFObject EncObj = null;

		// fTrailer must be set. An Encrypt entry counts only if it is a direct dictionary or a
		// reference that resolves to an object.
		EncObj = fTrailer.getItemByName("Encrypt");
		if (EncObj != null && (( EncObj instanceof TElPDFRef &&
				((TElPDFRef)EncObj).getObj() != null)
				|| (EncObj instanceof TElPDFDictionary)))
			result = true; else result = false;
		return result;
	}

	/**
	 * Returns false only when the progress handler asks to cancel. With no handler assigned it
	 * always returns true.
	 */
	protected final boolean doProgress(int Percent)
	{
		TSBBoolean Cancel = new TSBBoolean();
		boolean result;

		result = false;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (FOnProgress.method.code != null)
			TSBBoolean.assign(FOnProgress.invoke(this, Percent)).fpcDeepCopy(Cancel);
		result = TSBBoolean.not(Cancel);

		return result;
	}

	/**
	 * Any change of version means the file has to be written out again.
	 */
	public final void setVersion(int Value)
	{
		if (fVersion != Value)
		{
			fVersion = Value;
			FPromptReassemble = true;
		}
	}

	public TElPDFFile(TElStream aStream)
	{
		fOnCreateTemporaryStream = new TSBPDFCreateTemporaryStreamEvent();
		FFreeTempStream = new TSBBoolean();
		FOnProgress = new TSBPDFProgressEvent();
		FOnDecryptStream = new TSBPDFCallbackFunc();
		FOwnedObjects = new ArrayList();
		fStream = aStream;
		FXrefs = new TElPDFXRefs(this);
		fRoot = new TElPDFRefSortedArray(this);
		fRoot.FFile = this;
		byte[][] SpAfterRef = new byte[][] { ((TElPDFObject)fRoot).sp_after };
		SBUtils.setLength(SpAfterRef, 0);
		((TElPDFObject)fRoot).sp_after = SpAfterRef[0];
		fTouched = new ArrayList();
		fTrailer = null;
		fAssembleType = TPDFAssembleType.atAppendChanges;
		FPromptReassemble = false;
		FXRefRebuilded = false;
		FXRefStreamsUsed = false;
		FXRefStreamObj = null;
		FNewLine = "\n";
		byte[][] BufRef = new byte[][] { FZlibOutputBuf };
		SBUtils.setLength(BufRef, 0);
		FZlibOutputBuf = BufRef[0];
		FTempStream = null;
		TSBBoolean.assign(false).fpcDeepCopy(FFreeTempStream);
		FContainsObjectStreams = false;
		FSkipObjLoadingFromObjStream = false;
		fLastXrefPos = 0;
		fVersion = 0;

	}
	/**
	 * clear runs first, while the lists it may use still exist. Owned objects are freed before
	 * their list.
	 */
	@Override public void Destroy()
	{
		clear(false);
		Object[] __ObjRef = new Object[1];
		__ObjRef[0] =
				fTouched;
		SBUtils.freeAndNil(__ObjRef);
		fTouched = (ArrayList)__ObjRef[0];
		destroyOwnedObjects();
		__ObjRef[0] =
				FOwnedObjects;
		SBUtils.freeAndNil(__ObjRef);
		FOwnedObjects = (ArrayList)__ObjRef[0];
		FXrefs = null;
		fRoot = null;
		fStream = null;
		super.Destroy();

	}
	/**
	 * Only indirect objects are accepted. Each is wrapped in a reference with the same object and
	 * generation numbers and is tied to this file.
	 */
	public void add(TElPDFObject v) 
	{
		TElPDFRef r = null;

		if (!(v instanceof TElPDFIndirect))
			throw new EElPDFTypeError(720908,
					"Only indirect objects allowed");
		r = new TElPDFRef(this);
		r.FFile = this;
		r.fObjN = ((TElPDFIndirect)v).getObjNumber();
		r.fGenN = ((TElPDFIndirect)v).getGenNumber();
		r.fObj = (TElPDFIndirect)v; 
		r.refresh();
		v.FFile = this;
		fRoot.add(r);
	}

}
