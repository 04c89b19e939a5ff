package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject
{
	protected TElPDFArray fRoot;
	protected TElPDFDictionary fTrailer;
	protected TElPDFXRefs FXrefs;
	protected int fLastXrefPos;
	protected boolean FPromptReassemble;
	protected boolean FXRefStreamsUsed;
	protected TElPDFObject FXRefStreamObj;

	
	// Looks up the object found at the offset given by the XRefStm entry of the trailer and
	// stores it in FXRefStreamObj. If there is no such entry or object, FXRefStreamObj stays null.
	protected final void extractXRefStmObject()
	{
		int xrefStmOffset = 0;
		int xrefIdx = 0;
		int rootIdx = 0;
		FXRefStreamObj = null;
		xrefStmOffset = SBPDFCore.getIntObjectFromDictionary(fTrailer, "XRefStm", 0, false);
		if (xrefStmOffset > 0)
		{
			xrefIdx = 0;
			int stop1 = FXrefs.getCount() - 1;
			if (stop1 >= xrefIdx)
			{
				// The counter is decremented first so that this do/while visits every index from 0
				// to stop1; the same pattern is used for rootIdx.
				xrefIdx--;
				do
				{
					xrefIdx++;
					if (xrefStmOffset == FXrefs.getXRefs(xrefIdx).Ofs)
					{
						rootIdx = 0;
						int stop2 = (int)(fRoot.getCount() - 1L);
						if (stop2 >= rootIdx)
						{
							rootIdx--;
							do
							{
								rootIdx++;
								// Every item of fRoot is cast to TElPDFRef, so fRoot must hold
								// only references.
								if ((FXrefs.getXRefs(xrefIdx).ObjN == ((TElPDFRef)fRoot.getItems(rootIdx)).getObjNumber()) &&
									(FXrefs.getXRefs(xrefIdx).GenN == ((TElPDFRef)fRoot.getItems(rootIdx)).getGenNumber()))
								{
									FXRefStreamObj = ((TElPDFRef)fRoot.getItems(rootIdx)).getObj();
									return;
								}
							}
							while (stop2 > rootIdx); 
						}
						// Only the first cross-reference entry whose offset equals XRefStm is
						// considered; if no root reference matches it, FXRefStreamObj stays null.
						return;
					}
				}
				while (stop1 > xrefIdx); 
			}
		}
	}
	
	protected final void clearXrefs()
	{
		FXrefs.clear();
	}
	
	// Reads the cross-references from the given stream. Follows the Prev entries of the trailers,
	// reading the sections found earlier in the document structure.
	protected final void readCrossRefs(TElStream f)
	{
		// Buffer
		byte[] data = new byte[0];
		// Buffer
		byte[] token = new byte[0];
		// Buffer
		String text = "";
		// Previously used addresses of the cross-reference blocks and reference streams
		long[] prevAddresses = new long[0];
		long pos = 0;
		long prevPos = 0;
		long crPos = 0;
		long spanLen = 0;
		TElPDFObject obj = null;
		TElPDFObject prevObj = null;
		int startObj = 0;
		int count = 0;
		int gen = 0;
		int idx = 0;
		int xrefsCount = 0;
		long entryOfs = 0;
		long prevXref = 0;
		long ofs = 0;
		boolean free = false;
		boolean badFormat = false;
		boolean errorOccurred = false;
		// Cleared when the start of the stream is reached without finding the end-of-file marker
		boolean searchOffset = true;
		// Set when the tables that have been read are to be checked afterwards
		boolean checkXrefs = false;
		// Holders for the library calls that take their arguments by reference
		byte[][] dataRef = new byte[1][];
		byte[][] tokenRef = new byte[1][];
		long[][] addressesRef = new long[1][];
		long[] posRef = new long[1];
		String[] textRef = new String[1];
		pos = 0;
		prevPos = 0;
		crPos = 0;
		spanLen = 0;
		data = SBUtils.emptyArray();
		token = SBUtils.emptyArray();
		obj = null;
		prevObj = null;
		prevAddresses = new long[0];
		text = "";
		startObj = 0;
		count = 0;
		gen = 0;
		idx = 0;
		entryOfs = 0;
		prevXref = 0;
		ofs = 0;
		free = false;
		badFormat = false;
		errorOccurred = false;
		// Read up to the last 1024 bytes of the file
		pos = f.getLength();
		if (pos > 1024)
			pos = 1024;
		// ofs is the file offset of data[0] and moves back each time an earlier buffer is read.
		f.setPosition(f.getLength() - pos);
		ofs = f.getPosition();
		dataRef[0] = data;
		SBUtils.setLength(dataRef, (int)(pos));
		data = dataRef[0];
		tokenRef[0] = token;
		SBUtils.setLength(tokenRef, 0);
		token = tokenRef[0];
		addressesRef[0] = prevAddresses;
		SBUtils.setLength(addressesRef, 0);
		prevAddresses = addressesRef[0];
		try
		{
			dataRef[0] = data;
			SBPDFCore.readArr(f, dataRef);
			data = dataRef[0];
			// pos becomes the index of the last byte in the buffer.
			pos = pos - 1;
			do
			{
				prevPos = pos;
				dataRef[0] = data;
				posRef[0] = pos;
				crPos = SBPDFCore.findCrBack(dataRef, posRef);
				data = dataRef[0];
				pos = posRef[0];
				// A CR found within 2 bytes of the previous position belongs to a line ending or
				// an empty line, so the search steps back once more.
				if ((prevPos - crPos) <= 2)
				{
					dataRef[0] = data;
					posRef[0] = pos;
					crPos = SBPDFCore.findCrBack(dataRef, posRef);
					data = dataRef[0];
					pos = posRef[0];
				}
				// If the line starts at least 64 bytes into the buffer, check whether it is
				// the end-of-file marker.
				if (crPos >= 64)
				{
					posRef[0] = crPos;
					SBPDFCore.skipUntil(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					crPos = posRef[0];
					spanLen = crPos;
					posRef[0] = spanLen;
					SBPDFCore.skipWhile(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					spanLen = posRef[0];
					spanLen = spanLen - crPos;
					tokenRef[0] = token;
					SBUtils.setLength(tokenRef, 0);
					token = tokenRef[0];
					token = SBStrUtils.copy(data, (int)(crPos), (int)(spanLen));
					// here we trim token because it can be garbaged by spaces
					// and since we can occasionally be extending it later,
					// trimming does things easier
					tokenRef[0] = token;
					SBPDFUtils.trimArray(tokenRef);
					token = tokenRef[0];
					// Truncated markers such as "%%EO" or "%%" are also accepted as the
					// end-of-file line.
					if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("%%EOF")) || SBPDFCore.arrCmp(token,
						SBUtils.bytesOfString("%%EO")) || SBPDFCore.arrCmp(token, SBUtils.bytesOfString("%%")))
						break;
				}
				else
				{
					// If distance between the last CR and begin of the buffer is less than 64 bytes,
					// read a new buffer from the stream. We assume that 64 bytes are enough for
					// the %%EOF delimiter.
					if (ofs <= 64)
					{
						// the start of the stream is reached
						searchOffset = false;
						break;
					}
					// The next buffer is placed so that byte crPos + 2 of this one becomes its
					// last byte, at index 1023. For example, crPos 40 gives prevPos 42 and a step
					// of 981 bytes, so the line being examined is not split.
					if (prevPos > 128)
					{
						if (crPos < 0)
							// not found
							prevPos = 0;
						else
							// prev pos to start reading at
							prevPos = crPos + 2;
					}
					pos = 1023 - prevPos;
					// Near the start of the stream the step is limited to ofs, so the buffer is
					// never positioned before offset 0.
					if (pos >= ofs)
						pos = ofs;
					ofs = ofs - pos;
					f.setPosition(ofs);
					dataRef[0] = data;
					SBPDFCore.readArr(f, dataRef);
					data = dataRef[0];
					pos = 1023;
				}
			}
			while (pos > 0);
			if (searchOffset)
			{
				// Read the offset of the last cross-reference section from the line before
				// the end-of-file marker.
				dataRef[0] = data;
				posRef[0] = pos;
				crPos = SBPDFCore.findCrBack(dataRef, posRef);
				data = dataRef[0];
				pos = posRef[0];
				if (crPos >= 0)
				{
					posRef[0] = crPos;
					SBPDFCore.skipUntil(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					crPos = posRef[0];
					spanLen = crPos;
					posRef[0] = spanLen;
					SBPDFCore.skipWhile(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					spanLen = posRef[0];
					spanLen = spanLen - crPos;
					token = SBStrUtils.copy(data, (int)(crPos), (int)(spanLen));
					text = SBStrUtils.stringTrim(SBUtils.stringOfBytes(token));
					// 1) Try decoding the offset as-is; if not a number...
					// 2) Extract the last integer!
					crPos = SBStrUtils.strToIntDef(text, -1);
					if (crPos < 0)
					{
						pos = SBStrUtils.stringLastIndexOf(text, (char)' ');
						if (pos >= 1)
							crPos = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(text, (int)(pos + 1)), -1);
					}
					textRef[0] = text;
					SBUtils.releaseString(textRef);
					text = textRef[0];
					// This is stored even when no offset could be parsed, in which case it is -1.
					fLastXrefPos = (int)crPos;
					if (crPos >= 0)
					{
						try
						{
							while (true)
							{
								// Each section offset is recorded before it is read, so that the
								// Prev cycle check below also sees the current section.
								idx = prevAddresses != null ? prevAddresses.length : 0;
								addressesRef[0] = prevAddresses;
								SBUtils.setLength(addressesRef, idx + 1);
								prevAddresses = addressesRef[0];
								prevAddresses[idx] = crPos;
								f.setPosition(crPos);
								obj = read1Obj(f);
								if (obj instanceof TElPDFReal)
								{
									// A number here starts an indirect object, that is, a cross-reference stream
									FXRefStreamsUsed = true;
									obj = readCrossRefStream(f, (int)(crPos));
									// Because the chain is followed backwards, this ends up
									// holding the stream read last, which is the earliest one in
									// the file.
									FXRefStreamObj = obj;
								}
								if (!(obj != null && obj instanceof TElPDFXRef))
								{
									// Any object other than a cross-reference section ends the
									// chain through the exception handler below.
									throw new EElPDFError(720915, "Unsupported document version");
								}
								// Keep the first trailer dictionary that has been read.
								pos = 0;
								data = obj.getData();
								// The first trailer read belongs to the last section in the file,
								// so it is kept and earlier trailers are ignored.
								if (fTrailer == null)
								{
									fTrailer = ((TElPDFXRef)obj).fTrailer;
								}
								// If we have a reference to the previous cross-reference block, follow it.
								prevXref = -1;
								prevObj = ((TElPDFXRef)obj).fTrailer.getItemByName("Prev");
								if (prevObj != null)
								{
									if (prevObj != null && prevObj instanceof TElPDFReal)
									{
										if (((TElPDFReal)prevObj).getIsInt())
											prevXref = ((TElPDFReal)prevObj).getIntValue();
										else
											break;
									}
									else
										break;
								}
								if (!((TElPDFXRef)obj).FStreamUsed)
								{
									// parse normal cross-reference block here
									// first, get the xref token
									dataRef[0] = data;
									posRef[0] = pos;
									crPos = SBPDFCore.findCrOrSp(dataRef, posRef);
									data = dataRef[0];
									pos = posRef[0];
									token = SBStrUtils.copy(data, 0, (int)(1 + crPos));
									tokenRef[0] = token;
									SBPDFUtils.trimArray(tokenRef);
									token = tokenRef[0];
									if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("xref")))
									{
										// The count before this section is kept so that later
										// checks can tell whether this section has already added
										// entries.
										xrefsCount = FXrefs.getCount();
										while (true)
										{
											crPos = pos;
											dataRef[0] = data;
											posRef[0] = pos;
											spanLen = SBPDFCore.findCr(dataRef, posRef);
											data = dataRef[0];
											pos = posRef[0];
											token = SBStrUtils.copy(data, (int)(crPos), (int)(1 + spanLen - crPos));
											tokenRef[0] = token;
											SBPDFUtils.trimArray(tokenRef);
											token = tokenRef[0];
											// skip empty lines
											if ((token != null ? token.length : 0) == 0)
											{
												continue;
											}
											// check if we reached a trailer delimiter
											if (!(SBStrUtils.stringIndexOf(SBUtils.stringOfBytes(token), "trailer") < 1))
												break;
											else
											{
												// not trailer delimiter, try to read start entry and count
												text = SBUtils.stringOfBytes(token);
												// For a header line "0 6" the space is at position
												// 2, which gives start object 0 and count 6.
												count = SBStrUtils.stringIndexOf(text, (char)' ');
												if (count >= 1)
												{
													startObj = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(
														SBStrUtils.stringSubstring(text, 1, count - 1)), -1);
													if (startObj >= 0)
													{
														count = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBStrUtils.
															stringSubstring(text, count + 1)), -1);
														if (count >= 0)
														{
															// subsection header found; parse its entries
															if ((FXrefs.getCount() > xrefsCount) && (prevXref == -1))
																// entries have been read before in a section without Prev,
																// so the file is flagged as non-conforming
																badFormat = true;
															idx = startObj;
															// The entries of a subsection are numbered from
															// startObj to startObj + count - 1.
															while (idx < (startObj + count))
															{
																crPos = pos;
																dataRef[0] = data;
																posRef[0] = pos;
																spanLen = SBPDFCore.findCr(dataRef, posRef);
																data = dataRef[0];
																pos = posRef[0];
																token = SBStrUtils.copy(data, (int)(crPos), (int)(1 + spanLen - crPos));
																if ((token != null ? token.length : 0) == 0)
																{
																	// Empty lines do not advance idx and they clear the
																	// bad-format flag.
																	badFormat = false;
																	continue;
																}
																// An entry is expected to be 18 bytes long.
																if ((token != null ? token.length : 0) != 18)
																{
																	tokenRef[0] = token;
																	SBPDFUtils.trimArray(tokenRef);
																	token = tokenRef[0];
																	// If the trimmed entry is not 18 bytes long either, it is bad.
																	if ((token != null ? token.length : 0) != 18)
																		throw new EElPDFError(720916, "Bad cross-reference entry");
																	// probably, entry is damaged
																	else
																		badFormat = true;
																}
																// Check whether the entry ends with CRLF
																if (((pos - spanLen) != 3) || ((data[(int)(pos - 2)] &
																	0xFF) != 13) || ((data[(int)(pos - 1)] & 0xFF) != 10))
																	// this one happens for some files, on the other hand, some files contain \r separated
																	// entries what cuts 18 character string at the end - so we should
																	// accept both variants
																	badFormat = true;
																free = false;
																// 0x66 == 'f'
																if ((token[(int)(18 - 1)] & 0xFF) == 0x66)
																	free = true;
																else if ((token[(int)(18 - 1)] & 0xFF) != 0x6E)
																{
																	// unsupported type of the entry
																	idx++;
																	continue;
																}
																text = SBUtils.stringOfBytes(token);
																// Entry offset is the first 10 characters, generation comes after the space
																entryOfs = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBUtils
																	.stringOfBytes(SBStrUtils.copy(token, 0, 10))), -1);
																gen = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBUtils.
																	stringOfBytes(SBStrUtils.copy(token, 11, 5))), -1);
																if ((gen < 0) || (entryOfs < 0))
																{
																	// Bad entry: drop the entries read so far and go on with the next line
																	clearXrefs();
																	break;
																}
																// Free entries are stored with offset 0.
																if (!free)
																	ofs = entryOfs;
																else
																	ofs = 0;
																FXrefs.addXRef(idx, gen, ofs, false, false);
																idx++;
															}
														}
														else
														{
															// A malformed subsection header drops every entry
															// collected so far, including entries from later
															// sections, and ends parsing of this section.
															clearXrefs();
															break;
														}
													}
													else
													{
														clearXrefs();
														break;
													}
												}
												else
												{
													clearXrefs();
													break;
												}
											}
										}
									}
									else
										errorOccurred = true;
								}
								// no earlier cross-reference section
								if (prevXref <= 0)
								{
									checkXrefs = true;
									break;
								}
								// Check if this xref has been parsed before. If so, bail out immediately.
								for (idx = 0; idx < (prevAddresses != null ? prevAddresses.length : 0); idx++)
								{
									if (prevAddresses[idx] == prevXref)
									{
										throw new EElPDFError(720917, "Cycle previous cross-reference");
									}
								}
								crPos = prevXref;
							}
						}
						catch (Exception e)
						{
							// If the default handler does not claim the exception, it is treated
							// as a parse failure and leads to a rebuild.
							if (!SBUtils.defaultExceptionHandler(e))
							{
								errorOccurred = true;
								checkXrefs = true;
							}
							else
								throw e;
						}
					}
				}
			}
		}
		finally
		{
			dataRef[0] = data;
			SBUtils.releaseArray(dataRef);
			data = dataRef[0];
			tokenRef[0] = token;
			SBUtils.releaseArray(tokenRef);
			token = tokenRef[0];
			addressesRef[0] = prevAddresses;
			SBUtils.releaseArray(addressesRef);
			prevAddresses = addressesRef[0];
			textRef[0] = text;
			SBUtils.releaseString(textRef);
			text = textRef[0];
		}
		// checkXrefs is set only when the chain ended or failed. If no end-of-file marker or
		// offset was found, nothing is read and no rebuild happens.
		if (checkXrefs)
		{
			if (errorOccurred || (FXrefs.getCount() == 0))
			{
				rebuildXRef(f);
			}
			if (badFormat)
				FPromptReassemble = true;
		}
	}

}
