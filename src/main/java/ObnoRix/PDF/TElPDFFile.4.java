package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject
{
	protected TElStream fStream;
	protected TElPDFArray fRoot;
	protected TElPDFDictionary fTrailer;
	protected TElPDFXRefs FXrefs;

	// Reads a cross-reference table (if present) and the trailer dictionary, keeping the raw bytes as the xref data
	public static final TElPDFXRef $read1Obj$1523$readXref($SBPDFCore$$_fpc_nestedvars$492 parent, boolean HasXref)
    {
        // Collects every byte read, including whitespace, so the stored xref data keeps the table
        // and trailer as they appear in the stream.
        TElPDFXRef result = null;
        byte[][] buffer = new byte[][] { new byte[0] };
        result = null;
        // The buffer starts at 128 bytes, and i tracks the fill position that every addB call
        // advances.
        SBUtils.setLength(buffer, 128); int[] i = new int[] { 0 }; int index = 0; TElPDFObject obj = null;
        byte[][] token = new byte[][] { new byte[0] };
        SBUtils.setLength(token, 0);
		try
		{
			if (HasXref)
			{
				SBPDFCore.addB(buffer, i, SBUtils.bytesOfString("xref"));
				SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
				do
				{
					token[0] = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
					// A token that is not an integer ends the subsections; it must then be the
					// "trailer" keyword. A literal "-1" also ends the loop, since it equals the
					// default.
					if (SBStrUtils.strToIntDef(SBUtils.stringOfBytes(token[0]), -1) == -1)
						break;
					SBPDFCore.addB(buffer, i, token[0]);
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					token[0] = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
					SBPDFCore.addB(buffer, i, token[0]);
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					index = SBStrUtils.strToIntDef(SBUtils.stringOfBytes(token[0]), -1);
					// The second number of a subsection header is its entry count. A negative
					// count is rejected; zero adds no entry lines.
					if (index < 0)
						throw new EElPDFParseError(720901, "Invalid reference table");
					while (index > 0)
					{
						// Each entry is taken as one whole line, so entry fields are not parsed
						// here.
						SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }), true, null));
						SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
						index--;
					}
				} while (true);
				SBPDFUtils.trimArray(token);
				if (!SBPDFCore.arrCmp(token[0], SBUtils.bytesOfString("trailer")))
					throw new EElPDFParseError(720901, "Invalid reference table");
				SBPDFCore.addB(buffer, i, token[0]);
			}
			else
				SBPDFCore.addB(buffer, i, SBUtils.bytesOfString("trailer"));
			SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
			// Steps back one byte so read1Obj starts at the byte that ended the whitespace run.
			parent.f.setPosition(parent.f.getPosition() - 1L);
			obj = parent.$self.read1Obj(parent.f);
			if (obj != null)
			{
				if (obj instanceof TElPDFDictionary)
				{
					if (parent.f.read(parent.c, 0, 1) != 1)
						parent.eof = true;
					SBPDFCore.addB(buffer, i, obj.getData());
					SBPDFCore.addB(buffer, i, obj.getAfter());
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					// Tokens between the dictionary and "startxref" are skipped, and only the last
					// token read is stored. The loop also stops at end of stream.
					do
					{
						$read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSpsDelims", new Class[] { byte.class }), true, null);
						token[0] = $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
						SBPDFUtils.trimArray(token);
					} while (!parent.eof && !SBPDFCore.arrCmp(token[0], SBPDFCore.PDF_CONST_ARR_STARTXREF));
					SBPDFCore.addB(buffer, i, token[0]);
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					// Keeps the two lines after "startxref" with their trailing whitespace.
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }), true, null));
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }), true, null));
					SBPDFCore.addB(buffer, i, $read1Obj$1523$getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					result = new TElPDFXRef(parent.$self);
					result.setTrailer((TElPDFDictionary)obj);
					((TElPDFObject)result).setData(SBPDFCore.normB(buffer, i[0]));
				}
				else
                    throw new EElPDFParseError(720901, "Invalid reference table");
			}
			else
                throw new EElPDFParseError(720901, "Invalid reference table");
			return result;
		}
		finally
		{
			SBUtils.releaseArray(token);
			SBUtils.releaseArray(buffer);
		}
    }

	/**
	 * Mode 1 reads until the end of an array and mode 2 until the end of a dictionary. Any other
	 * mode treats both end markers as errors.
	 */
	protected final void readObjs(TElStream f, TElPDFArray array, int mode)
    {
        $SBPDFCore$$_fpc_nestedvars$493 nestedVars = new $SBPDFCore$$_fpc_nestedvars$493();
		
		nestedVars.a = array; nestedVars.mode = mode; nestedVars.n = 0;
        nestedVars.value = false;
		TElPDFObject obj = null;
		try
		{
			while (f.getLength() >= f.getPosition())
			{
				obj = read1Obj(f);
				if (obj == null)
					break;
				if (obj instanceof TElPDFComment)
					continue;
				if (obj instanceof TPDFEndA)
				{
					if (nestedVars.mode != 1)
                        throw new EElPDFParseError(720909, "Bad object");
					break;
				}
				else
					if (obj instanceof TPDFEndD)
					{
						if (nestedVars.mode != 2)
                            throw new EElPDFParseError(720909, "Bad object");
						break;
					}
					else
					{
						// Up to two integers are held back in n1/n2 because "a b R" and "a b obj"
						// only become references or indirect objects at the third token. Any other
						// object flushes them first.
						if (!((obj instanceof TElPDFReal) && ((TElPDFReal)obj).getIsInt()) && !(obj instanceof TElPDFIndirect) && !(obj instanceof TElPDFRef))
							$readObjs$1526$cleanUpNums(nestedVars);
						// In dictionary mode a key is expected whenever no value is pending, and
						// the key must be a name.
						if ((nestedVars.mode == 2) && !nestedVars.value)
						{
							if (!(obj instanceof TElPDFName))
                                throw new EElPDFParseError(720909, "Bad object");
							$readObjs$1526$cleanUpNums(nestedVars);
							nestedVars.di = ((TElPDFName)obj).getName();
							nestedVars.di_sp = obj.getAfter();
							nestedVars.value = true;
						}
						else
							if ((obj instanceof TElPDFReal) && ((TElPDFReal)obj).getIsInt())
							{
								if (nestedVars.n != 0)
								{
									if (nestedVars.n == 1)
									{
										nestedVars.n2 = (TElPDFReal)obj;
										nestedVars.n++;
									}
									else
										if (nestedVars.n == 2)
										{
											$readObjs$1526$addObj(nestedVars, nestedVars.n1);
											nestedVars.n1 = nestedVars.n2;
											nestedVars.n2 = (TElPDFReal)obj;
										}
								}
								else
								{
									nestedVars.n1 = (TElPDFReal)obj;
									nestedVars.n++;
								}
							}
							else
							{
								if (obj instanceof TElPDFIndirect)
								{
									if (nestedVars.n != 2)
                                        throw new EElPDFParseError(720902, "Invalid indirect object");
									((TElPDFIndirect)obj).setObjNumber((int)nestedVars.n1.getIntValue());
									((TElPDFIndirect)obj).setGenNumber((int)nestedVars.n2.getIntValue());
									nestedVars.n = 0;
								}
								else
									if (obj instanceof TElPDFRef)
									{
										if (nestedVars.n != 2)
                                            throw new EElPDFParseError(720900, "Invalid reference");
										((TElPDFRef)obj).setNumbers((int)nestedVars.n1.getIntValue(), (int)nestedVars.n2.getIntValue());
										nestedVars.n = 0;
									}
									else
										$readObjs$1526$cleanUpNums(nestedVars);
								$readObjs$1526$addObj(nestedVars, obj);
							}
					}
			}
			// Flushes integers still held when the input ends.
			$readObjs$1526$cleanUpNums(nestedVars);
		}
		finally
		{
			String[] di = new String[] { nestedVars.di };
			SBUtils.releaseString(di);
			nestedVars.di = di[0];
			byte[][] diSp = new byte[][] { nestedVars.di_sp };
			SBUtils.releaseArray(diSp);
			nestedVars.di_sp = diSp[0];
		}
    }

	public static final void $readObjs$1526$addObj($SBPDFCore$$_fpc_nestedvars$493 parent, TElPDFObject obj)
    {
        if (parent.mode != 2)
			parent.a.add(obj);
		else
		{
			obj.setBetween(parent.di_sp);
			((TElPDFDictionary)parent.a).add(SBUtils.bytesOfString(parent.di), obj);
			parent.value = false;
		}
    }

	public static final void $readObjs$1526$cleanUpNums($SBPDFCore$$_fpc_nestedvars$493 parent)
    {
        if (parent.n == 1)
			$readObjs$1526$addObj(parent, parent.n1);
		else
			if (parent.n == 2)
			{
				// Two held integers cannot be stored under one dictionary key.
				if (parent.mode == 2)
                    throw new EElPDFParseError(720909, "Bad object");
				parent.a.add(parent.n1);
				parent.a.add(parent.n2);
			}
		parent.n = 0;
    }

	protected final void readRootObjs()
    {
        TElPDFObject rd = null;
		int i = 0;
		TElPDFXrefEntry x = null;
		TElPDFRef r = null;
		if (fTrailer != null)
		{
			rd = fTrailer.getItemByName("Root");
			if ((rd != null) && (rd instanceof TElPDFRef))
			{
				// The first pass adds entries whose type ordinal is not 1 and whose offset is
				// positive, then verifies them. Type-1 entries are added only afterwards.
				if (!doProgress(0))
                    throw new EElPDFError(720901, "Operation was interrupted by user");
				i = 0;
				for (int stop = FXrefs.getCount() - 1; i <= stop; i++)
				{
					x = FXrefs.getXRefs(i);
					if (x.FEntryType.fpcOrdinal() != 1)
					{
						if (x.Ofs <= 0L)
							continue;
						r = new TElPDFRef(this);
                        ((TElPDFObject)r).FFile = this;
						r.fObjN = x.ObjN;
						r.fGenN = x.GenN;
						r.refresh();
						fRoot.add(r);
					}
					// Each pass covers half the progress range. With 10 entries, i = 4 reports 20
					// here and 70 in the second pass. An empty table skips both loops, so nothing
					// divides by zero.
					if (!doProgress(i * 50 / FXrefs.getCount()))
                        throw new EElPDFError(720901, "Operation was interrupted by user");
				}
				verifyRefObjs(fStream);
				i = 0;
				for (int stop = FXrefs.getCount() - 1; i <= stop; i++)
				{
					x = FXrefs.getXRefs(i);
					if (x.FEntryType.fpcOrdinal() == 1)
					{
						r = new TElPDFRef(this);
                        ((TElPDFObject)r).FFile = this;
						r.fObjN = x.ObjN;
						r.fGenN = x.GenN;
						r.refresh();
						fRoot.add(r);
					}
					if (!doProgress(i * 50 / FXrefs.getCount() + 50))
                        throw new EElPDFError(720901, "Operation was interrupted by user");
				}
				// The result is ignored, so no interruption is raised once both passes have
				// finished.
				doProgress(100);
			}
			else
                throw new EElPDFParseError(720910, "Bad document trailer");
		}
		else
            throw new EElPDFParseError(720910, "Bad document trailer");
    }
}
