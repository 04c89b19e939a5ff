package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import java.util.Collections;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFFile extends TObject
{
	protected int fVersion;

	protected TElPDFArray fRoot;

	protected TElPDFXRefs FXrefs;

	protected boolean FPromptReassemble;

	protected boolean FXRefRebuilded;

	protected TElPDFObject FXRefStreamObj;

	protected byte[] FZlibOutputBuf;

	protected boolean FSkipObjLoadingFromObjStream; 

	protected final void  readDocumentVersion(TElStream f)
	{
		String verText = "";
		byte[] buf = new byte[0];
		TElPDFObject obj = null;
		int dotPos = 0;
		// The header must be at the very start of the stream. The stream is left positioned after
		// the objects read here.
		f.setPosition(0);
		fVersion = 0;
		// A failure to read the first object propagates to the caller; the second read, below, is
		// caught and only flags the header.
		obj = read1Obj(f);
		try 
		{
			if (!(obj instanceof TElPDFComment))
			{
				FPromptReassemble = true;
				return;
			}
			else
				verText =SBStrUtils. stringTrim(SBUtils.stringOfBytes(((TElPDFComment)obj).getComment()));
			
			if (!SBStrUtils.stringStartsWith(verText, "PDF-"))
			{
				FPromptReassemble = true;
				return;
			}
			else
				verText =SBStrUtils. stringSubstring(verText, 5);
			
			dotPos =SBStrUtils. stringIndexOf(verText, (new Character((char)(46))));
			if (dotPos >= 1)
			{
				// version is kept as major * 100 + minor, e.g. "1.7" gives 170
				try 
				{
					if ((verText != null?verText.length() : 0) > dotPos)
						fVersion =SBStrUtils. strToInt(SBStrUtils.stringSubstring(verText, dotPos + 1));
					// A one-digit minor is scaled by ten, so "1.7" gives 70 for the minor part,
					// and a two-digit minor is used as is. "1." leaves the minor at 0, so the
					// result is 100.
					if (fVersion < 10)
						fVersion *= 10;
					fVersion += SBStrUtils.strToInt(SBStrUtils.stringSubstring(verText, 1, dotPos - 1)) * 100;
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e)) 
						throw e; 

					fVersion = 0;
					FPromptReassemble = true;
				}
			}
			else
				fVersion = SBStrUtils.strToIntDef(verText, 0) * 100;
			
			try 
			{
				obj = read1Obj(f);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e)) 
					throw e; 

				obj = null;
				FPromptReassemble = true;
			}

			if (!(obj instanceof TElPDFComment))
			{
				FPromptReassemble = true;
				return;
			}
			else
			{
				buf = ((TElPDFComment)obj).getComment();
				// A short binary comment is flagged, but its bytes are still checked.
				if ((buf != null?buf.length : 0) < 4)
					FPromptReassemble = true;
				
				// the second header comment should hold only bytes of 128 and above, line breaks aside
				for (int n = 0, stop = ((buf != null?buf.length : 0) - 1); n <= stop; n++)
				{
					if ((buf[n] & 0xff) < 128 && buf[n] != 10 && buf[n] != 13)
					{
						FPromptReassemble = true;
						break;
					}
				}
				byte[][] bufRef = new byte[][] { buf };
				SBUtils.releaseArray(bufRef);
				buf = bufRef[0];
			}
		}
		finally
		{
			String[] verTextRef = new String[] { verText };
			SBUtils.releaseString(verTextRef);
			verText = verTextRef[0];
		}
	}

	protected final TElPDFIndirect  loadObjByRef(TElStream f, int aObjN, int aGenN)
	{
		TElPDFIndirect result = null;
		int entryIdx = 0;
		int readObjN = 0;
		int readGenN = 0;
		long p = 0;
		long sp = 0;
		TElPDFObject obj = null;
		result = null;
		try 
		{
			entryIdx = FXrefs.find(aObjN, aGenN);
			if (entryIdx >= 0)
			{
				// A nonzero entry type marks an object stored inside an object stream. When
				// FSkipObjLoadingFromObjStream is set, such objects come back as null.
				if (FXrefs.getXRefs(entryIdx).FEntryType.fpcOrdinal() != 0)
				{
					if (!FSkipObjLoadingFromObjStream)
						result = loadObjFromObjStream(aObjN, FXrefs.getXRefs(entryIdx).FStreamObj, FXrefs.getXRefs(entryIdx).FStreamIndex);
				}
				else
				{
					p = FXrefs.getXRefs(entryIdx).Ofs;
					// An offset of zero, or one at or past the end of the file, yields null
					// instead of an error.
					if (p > 0 && f.getLength() > p)
					{
						sp = f.getPosition();
						f.setPosition(p);
						obj = read1Obj(f);
						if (!(obj instanceof TElPDFReal) || !(((TElPDFReal)obj).getIsInt()))
							throw new EElPDFParseError(720908, "Indirect object expected");
						
						readObjN = (int)((TElPDFReal)obj).getIntValue();
						obj = read1Obj(f);
						if (!(obj instanceof TElPDFReal) || !(((TElPDFReal)obj).getIsInt()))
							throw new EElPDFParseError(720908, "Indirect object expected");
						
						readGenN = (int)((TElPDFReal)obj).getIntValue();
						// The header at the offset must name exactly the requested object and
						// generation.
						if (aObjN != readObjN || aGenN != readGenN)
							throw new EElPDFParseError(720918, "Possible error in Xref table: indirect expected %d:%d, got %d:%d", aObjN, aGenN, readObjN, readGenN);
						
						obj = read1Obj(f);
						if (!(obj instanceof TElPDFIndirect))
							throw new EElPDFParseError(720908, "Indirect object expected");
						
						result = (TElPDFIndirect)obj;
						result.fObjN = aObjN;
						result.fGenN = aGenN;
						// The loaded object is detached from the parent it got while parsing.
						result.getObj().FParent = null;
						f.setPosition(sp);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) 
				throw e; 

			// Once FXRefRebuilded is set, parse errors are rethrown rather than starting another
			// rebuild and retry. Errors of any other type are always rethrown.
			if ((e instanceof EElPDFParseError) || (e instanceof EElPDFSilentError))
			{
				if (FXRefRebuilded)
					throw e;
				else
				{
					// the xref table is broken: rebuild it once and retry
					rebuildXRef(f);
					result = loadObjByRef(f, aObjN, aGenN);
				}
			}
			else
				throw e;
		}

		return result;
	}

	protected final TElPDFIndirect  loadObjFromObjStream(int ObjNumber, int StreamObjNumber, int ObjIndex)
	{
		try
		{
			TZlibContext Ctx = new TZlibContext();
			String StrmType = "";
			String Filter = "";
			TElPDFIndirect result = null;
			int I = 0;
			TElPDFRef Strm = null;
			TElPDFStream ObjStrm = null;
			int N = 0;
			int First = 0;
			TElMemoryStream Stream = null;
			TElPDFObject Obj = null;
			TElPDFIndirect Ind = null;
			Stream = null;
			result = null;
			Strm = ((TElPDFRefSortedArray)fRoot).find(StreamObjNumber, 0);
			if (Strm != null && Strm.getObj() != null && Strm.getObj().getObj() instanceof TElPDFStream)
			{
				ObjStrm = (TElPDFStream)Strm.getObj().getObj();
				// the object stream is parsed only once; later calls use the cached objects
				if ((ObjStrm.FDecompressed != null?ObjStrm.FDecompressed.length : 0) == 0)
				{
					StrmType =SBPDFCore.getNameObjectFromDictionary(ObjStrm.getDict(), "Type", "", true);
					if (SBUtils.compareStr(StrmType, "ObjStm") != 0)
						throw new EElPDFError(720903, "Invalid object stream");
					
					N =SBPDFCore.getIntObjectFromDictionary(ObjStrm.getDict(), "N", 0, true);
					First =SBPDFCore.getIntObjectFromDictionary(ObjStrm.getDict(), "First", 0, true);
					Filter =SBPDFCore.getNameObjectFromDictionary(ObjStrm.getDict(), "Filter", "", false);
					// Filter may also be an array; in that case only its first name is used.
					if ( (Filter==null?0:Filter.length()) == 0)
					{
						Obj = ObjStrm.getDict().getItemByName("Filter");
						if (Obj instanceof TElPDFArray && ((TElPDFArray)Obj).getCount() > 0)
							Obj = ((TElPDFArray)Obj).getItems(0);
						
						if (Obj instanceof TElPDFName)
							Filter = ((TElPDFName)Obj).getName();
					}

					// Any filter other than FlateDecode, or none, leaves the stream bytes as they
					// are.
					if (SBUtils.compareStr(Filter, "FlateDecode") != 0)
						FZlibOutputBuf = ObjStrm.getStream();
					else
					{
						SBZlib.initializeDecompressionEx(Ctx, true);
						try 
						{
							// The buffer is emptied so the output callback starts from nothing.
							byte[][] outBufRef = new byte[][] { FZlibOutputBuf };
							SBUtils.setLength(outBufRef, 0);
							FZlibOutputBuf = outBufRef[0];
							SBZlib.decompressEx(Ctx, ObjStrm.getStream(), (ObjStrm.getStream() != null?ObjStrm.getStream().length : 0), (TSBZLibOutputFunc) new TSBZLibOutputFunc(this,"handleZlibOutput",new Class[] { byte[].class, int.class, TObject.class }), null);
						}
						finally
						{
							SBZlib.finalizeDecompressionEx(Ctx);
						}

					}
					
					ObjStrm.FDecompressed = FZlibOutputBuf;

					// Each object needs at least one byte in the header pairs, so an N above the
					// buffer length cannot be valid; First must also fall inside the buffer.
					if (N < 0 || N > (FZlibOutputBuf != null?FZlibOutputBuf.length : 0) || First < 0 || First > (FZlibOutputBuf != null?FZlibOutputBuf.length : 0))
						throw new EElPDFError(720903, "Invalid object stream");

					Stream = new TElMemoryStream();
					try 
					{
						Stream.write(FZlibOutputBuf, 0, (FZlibOutputBuf != null?FZlibOutputBuf.length : 0));
						Stream.setPosition(0);
						int[][] objNumbersRef = new int[][] { ObjStrm.FObjNumbers };
						SBUtils.setLength(objNumbersRef, N);
						ObjStrm.FObjNumbers = objNumbersRef[0];
						int[][] objOffsetsRef = new int[][] { ObjStrm.FObjOffsets };
						SBUtils.setLength(objOffsetsRef, N);
						ObjStrm.FObjOffsets = objOffsetsRef[0];
						// the stream starts with N pairs of object number and offset
						for (I = 0; I <= N - 1; I++)
						{
							Obj = read1Obj(Stream);
							if (!(Obj instanceof TElPDFReal) || !(((TElPDFReal)Obj).getIsInt()))
								throw new EElPDFError(720903, "Invalid object stream");
							
							ObjStrm.FObjNumbers[I] = (int)((TElPDFReal)Obj).getIntValue();
							Obj = read1Obj(Stream);
							if (!(Obj instanceof TElPDFReal) || !(((TElPDFReal)Obj).getIsInt()))
								throw new EElPDFError(720903, "Invalid object stream");
							
							ObjStrm.FObjOffsets[I] = (int)((TElPDFReal)Obj).getIntValue();
						}
						ObjStrm.FObjs = (TElPDFObject[])system.fpc_setlength_dynarr_generic(ObjStrm.FObjs, new TElPDFObject[N], false, true);
						for (I = 0; I <= (ObjStrm.FObjs != null?ObjStrm.FObjs.length : 0) - 1; I++)
							ObjStrm.FObjs[I] = null;
						
						for (I = 0; I <= (ObjStrm.FObjNumbers != null?ObjStrm.FObjNumbers.length : 0) - 1; I++)
						{
							// Offsets are relative to First: with First 20 and offset 15, the
							// object is read at byte 35. Entries pointing outside the buffer are
							// skipped and their slot stays null.
							if (ObjStrm.FObjOffsets[I] < 0 || (long)First + ObjStrm.FObjOffsets[I] >= (FZlibOutputBuf != null?FZlibOutputBuf.length : 0))
								continue;
							Stream.setPosition(First + ObjStrm.FObjOffsets[I]);
							Obj = read1Obj(Stream);
							if (Obj != null)
							{
								// Objects get a trailing newline so they serialise on their own
								// line.
								if ((Obj.sp_after != null?Obj.sp_after.length : 0) == 0)
									Obj.sp_after = SBUtils.bytesOfString(getNewLine());
								
								Ind = new TElPDFIndirect(this);
								Ind.fObjN = ObjStrm.FObjNumbers[I];
								// Objects inside an object stream always have generation 0, and
								// the stream itself is looked up with generation 0 as well.
								Ind.fGenN = 0;
								Ind.fObj = Obj;
								Ind.FCompressed = true;
								Ind.FStreamObjNumber = StreamObjNumber;
								Ind.FStreamObjIndex = I;
								Obj.FParent = Ind;
								ObjStrm.FObjs[I] = Ind;
							}
						}
					}
					finally
					{
						Object[] streamRef = new Object[] { Stream };
						SBUtils.freeAndNil(streamRef);
						Stream = (TElMemoryStream)streamRef[0];
					}
				}
				// The first matching number wins. A number not listed in the stream gives null.
				for (I = 0; I <= (ObjStrm.FObjNumbers != null?ObjStrm.FObjNumbers.length : 0) - 1; I++)
					if (ObjStrm.FObjNumbers[I] == ObjNumber)
					{
						result = (TElPDFIndirect)ObjStrm.FObjs[I];
						return result;
					}
				
			}

			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}

	protected final void  verifyRefObjs(TElStream f)
	{
		TXrefSortByOfs XrefSortByOfs = null;
		ArrayList Refs = null;
		TElPDFObject o = null;
		long p = 0;
		long PrevP = 0;
		long sp = 0;
		int I = 0;
		int n1 = 0;
		int n2 = 0;
		int PrevN1 = 0;
		int PrevN2 = 0;
		int ObjN = 0;
		int GenN = 0;
		Refs = new ArrayList(FXrefs.FEntries.getCount());
		try 
		{
			// Only uncompressed entries have file offsets, so only those are checked.
			for (I = 0; I <= FXrefs.FEntries.getCount() - 1; I++)
				if (FXrefs.getXRefs(I).FEntryType.fpcOrdinal() == 0)
					Refs.add(FXrefs.FEntries.getItem(I));
			
			XrefSortByOfs = new TXrefSortByOfs();
			 Collections.sort(Refs, XrefSortByOfs);
			// Offsets must be positive, so -1 forces the first header read.
			PrevP = -1;
			PrevN1 = 0;
			PrevN2 = 0;
			// entries sharing an offset with a neighbour are checked against the object header found there
			for (I = 0; I <= Refs.getCount() - 1; I++)
			{
				p = ((TElPDFXrefEntry)Refs.getItem(I)).Ofs;
				if (p > 0 && f.getLength() > p)
					if (I > 0 && ((TElPDFXrefEntry)Refs.getItem(I - 1)).Ofs == p || Refs.getCount() - 1 > I && ((TElPDFXrefEntry)Refs.getItem(I + 1)).Ofs == p)
					{
						// Consecutive entries at the same offset reuse the header read for the
						// previous one, so each offset is read only once.
						if (PrevP == p)
						{
							n1 = PrevN1;
							n2 = PrevN2;
						}
						else
						{
							sp = f.getPosition();
							f.setPosition(p);
							o = read1Obj(f);
							if (!(o instanceof TElPDFReal) || !(((TElPDFReal)o).getIsInt()))
								throw new EElPDFParseError(720908, "Indirect object expected");
							
							n1 = (int)((TElPDFReal)o).getIntValue();
							o = read1Obj(f);
							if (!(o instanceof TElPDFReal) || !(((TElPDFReal)o).getIsInt()))
								throw new EElPDFParseError(720908, "Indirect object expected");
							
							n2 = (int)((TElPDFReal)o).getIntValue();
							f.setPosition(sp);
							PrevP = p;
							PrevN1 = n1;
							PrevN2 = n2;
						}
						ObjN = ((TElPDFXrefEntry)Refs.getItem(I)).ObjN;
						GenN = ((TElPDFXrefEntry)Refs.getItem(I)).GenN;
						// Example: entries 5 0 and 7 0 both at offset 1200, where the header reads
						// "7 0". Object 5 is then removed from fRoot, and entry 7 is kept.
						if (ObjN != n1 || GenN != n2)
						{
							o = findObj(ObjN, GenN);
							if (o != null)
								fRoot.remove(o);
						}
					}
			}
		}
		finally
		{
			Object[] refsRef = new Object[] { Refs };
			SBUtils.freeAndNil(refsRef);
			Refs = (ArrayList)refsRef[0];
		}
	}

	protected final void  writeXrefTable(TElStream f, ArrayList ar, boolean Complete, boolean SkipStartXref)
	{
		$SBPDFCore$$_fpc_nestedvars$502 nestedVars = new $SBPDFCore$$_fpc_nestedvars$502();
		byte[] tmp = new byte[0];
		byte[][] tmpRef = null;
		String tmpStr = "";
		int i = 0;
		int j = 0;
		int k = 0;
		int xrpos = 0;
		TXrefSortByGen XrefSortByGen = null;
		TXrefSortByObj XrefSortByObj = null;
		TElPDFXrefEntry E1 = null;
		TElPDFXrefEntry E2 = null;
		TElPDFObject XrStm = null;
		long Ofs = 0;
		nestedVars.f = f;
		nestedVars.ar = ar;
		// The offset of the "xref" keyword is taken before anything is written; it is the value
		// written after startxref.
		xrpos = (int)nestedVars.f.getPosition();
		tmp = SBUtils.bytesOfString("xref\r\n");
		SBPDFCore.writeArr(nestedVars.f, tmp);
		tmpRef = new byte[][] { tmp };
		SBUtils.releaseArray(tmpRef);
		tmp = tmpRef[0];
		Ofs = nestedVars.f.getPosition();
		if (!Complete)
		{
			XrefSortByGen = new TXrefSortByGen();
			 Collections.sort(nestedVars.ar, XrefSortByGen);
			i = 1;
			j = 1;
			k = 0;
			// each run of consecutive object numbers is written as one subsection
			while (nestedVars.ar.getCount() >= i)
			{
				if (k != 0)
					if (k + 1 != ((TElPDFXrefEntry)nestedVars.ar.getItem(i - 1)).ObjN)
					{
						$writeXrefTable$1557$writeSubsection(nestedVars, j - 1, i - 2);
						k = 0;
						continue;
					}
					else
						k++;
				else
				{
					j = i;
					k = ((TElPDFXrefEntry)nestedVars.ar.getItem(i - 1)).ObjN;
				}

				i++;
			}
			if (k != 0)
				$writeXrefTable$1557$writeSubsection(nestedVars, j - 1, i - 2);
			
		}
		else
		{
			XrefSortByObj = new TXrefSortByObj();
			 Collections.sort(nestedVars.ar, XrefSortByObj);
			i = 0;
			// of entries with the same object number only the one with the highest generation is kept
			while (nestedVars.ar.getCount() - 1 > i)
			{
				E1 = (TElPDFXrefEntry)nestedVars.ar.getItem(i);
				E2 = (TElPDFXrefEntry)nestedVars.ar.getItem(i + 1);
				if (E2.ObjN != E1.ObjN)
				{
					i++;
					continue;
				}
				// After a removal i stays put, so the surviving entry is compared with the next
				// one.
				if (E2.GenN <= E1.GenN)
					nestedVars.ar.removeAt(i + 1);
				else
					nestedVars.ar.removeAt(i);
			}
			$writeXrefTable$1557$writeAllAsASingleSection(nestedVars);
			// XRefStm is updated to the xref stream's offset, or dropped when there is no xref
			// stream object.
			XrStm = getTrailer().getItemByName("XRefStm");
			if (XrStm != null && XrStm instanceof TElPDFReal)
				if (FXRefStreamObj == null)
					getTrailer().removeItemByName("XRefStm");
				else
					((TElPDFReal)XrStm).setIntValue(FXRefStreamObj.FOffset);
			
		}

		// Nothing written since the "xref" line means no entries, so an empty "0 0" subsection
		// keeps the table well formed.
		if (nestedVars.f.getPosition() == Ofs)
		{
			tmp = SBUtils.bytesOfString("0 0\r\n");
			SBPDFCore.writeArr(nestedVars.f, tmp);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
		}
		tmp = SBUtils.bytesOfString("trailer\r\n");
		SBPDFCore.writeArr(nestedVars.f, tmp);
		tmpRef = new byte[][] { tmp };
		SBUtils.releaseArray(tmpRef);
		tmp = tmpRef[0];
		SBPDFCore.writeArr(nestedVars.f, ((TElPDFObject)getTrailer()).getData());
		// With SkipStartXref the table ends after the trailer, with no startxref or %%EOF; a final
		// CRLF is always written.
		if (!SkipStartXref)
		{
			tmpStr = "\r\nstartxref\r\n";
			tmp = SBUtils.bytesOfString(tmpStr);
			SBPDFCore.writeArr(nestedVars.f, tmp);
			String[] tmpStrRef = new String[] { tmpStr };
			SBUtils.releaseString(tmpStrRef);
			tmpStr = tmpStrRef[0];
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
			tmp = SBUtils.bytesOfString(SBStrUtils.intToStr(xrpos));
			SBPDFCore.writeArr(nestedVars.f, tmp);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
			tmp = SBUtils.bytesOfString("\r\n%%EOF");
			SBPDFCore.writeArr(nestedVars.f, tmp);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
		}
		SBPDFCore.writeArr(nestedVars.f, TByteArrayConst.assign(SBConstants.CRLFByteArray));
	}

}
