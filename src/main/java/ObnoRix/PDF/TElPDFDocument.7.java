package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject {
	protected TElPDFFile FPDFFile;
	/* a vector of files attached to this document */
	protected ArrayList FAttachedFiles;
	/* a vector of files removed from this document */
	protected ArrayList FRemovedAttachedFiles;
	protected int FAssemblyOptions;

	/**
	 * Writes pending attachment changes into the PDF object tree. Removed attachments are unlinked
	 * first, then new or modified ones are written. Returns true if anything was unlinked or
	 * written. Returns early, leaving later attachments still marked modified, if a name
	 * dictionary must be created and the document has no catalog.
	 */
	protected final boolean refreshAttachedFiles()
	{
		byte[] buf = new byte[0];
		String relationship = "";
		boolean result = false;
		int i = 0, j = 0;
		TElPDFFileAttachment att = null;
		TElPDFObject obj 		= null;
		TElPDFObject objRef 	= null;
		TElPDFObject objReal 	= null;
		TElPDFStream st = null;
		int fileIndex = 0;
		int objNum = 0, genNum = 0;
		int aobjNum = 0, agenNum = 0;
		TElPDFDictionary params 		= null;
		TElPDFDictionary atd 			= null;
		TElPDFDictionary efDict 		= null;
		TElPDFDictionary namesdict 		= null;
		TElPDFDictionary catdict 		= null;
		TElPDFDictionary embfilesdict	= null;
		TElPDFArray names 				= null;
		TElPDFArray limits 				= null;
		TElPDFArray af					= null;
		ArrayList kids					= null;
		boolean atdNew = false;
		boolean paramsNew = false;
		boolean xrefAdded = false;
		int refIndex = 0;
		
		objNum = 0;
		genNum = 0;		
		aobjNum = 0;
		agenNum = 0;		
		
		result = false;
		fileIndex = -1;
		while (fileIndex < (FRemovedAttachedFiles.getCount() - 1))
		{
			fileIndex ++;

			att = (TElPDFFileAttachment)(FRemovedAttachedFiles.getItem(fileIndex));

			if (att.FNamesObj == null)
				continue;

			i = -1;
			// The names array holds (name, value) pairs, so the value is at index 2i+1 and its
			// name at 2i. A names array of 6 entries gives pairs i = 0..2.
			while (i < ((att.FNamesObj.getCount() >>> 1) - 1))
			{
				i ++;
				objRef = att.FNamesObj.getItems(1 + (int)((i << 1)));
				
				if (!(objRef instanceof TElPDFRef))
					objReal = objRef;
				else
				{
					if (((TElPDFRef)objRef).getObj() == null)
						objReal = null;
					else
						objReal = ((TElPDFRef)objRef).getObj().getObj();
				}

				if (att.FAttObj != objReal)
					continue;

				// we've found it, let's remove

				// remove EF
				obj = att.FAttObj.getItemByName("EF");
				if (obj instanceof TElPDFRef)
					((TElPDFArray)att.FAttObj).remove(obj);
					
				// remove stream object from the file's root objects
				refIndex = FPDFFile.getRootObjectIndex(att.FStreamObj);
				if (refIndex >= 0)
				{
					try
					{
						FPDFFile.getRoot().remove(FPDFFile.getRoot().getItems(refIndex));
					}
					catch (Exception E)
					{
						if (SBUtils.defaultExceptionHandler(E))
							throw E;

					}
				}
				
				// remove the name and its reference from the names array
				obj = att.FNamesObj.getItems((int)((i << 1)));
				
				// The name is removed before its value. Both are removed by object, not by index.
				att.FNamesObj.remove(obj);
				att.FNamesObj.remove(objRef);

				// mark the names array for re-rendering
				att.FNamesObj.setRender(true);

				// The array may be nested in direct objects, so the walk climbs to the nearest
				// indirect object and re-registers that object in the cross-reference table.
				obj = ((TElPDFObject)att.FNamesObj).getParent();
				while ((obj != null) && (!(obj instanceof TElPDFIndirect)))
					obj = obj.getParent();

				if (obj instanceof TElPDFIndirect)
					((TElPDFIndirect)obj).xrefAdd();

				// remove attachment object from the file's root objects
				refIndex = FPDFFile.getRootObjectIndex(att.FAttObj);
				if (refIndex >= 0)
				{
					try
					{
						FPDFFile.getRoot().remove(FPDFFile.getRoot().getItems(refIndex));
					}
					catch (Exception E)
					{
						if (SBUtils.defaultExceptionHandler(E))
							throw E;

					}
				}

				result = true;
				// Only the first matching pair is unlinked for each removed attachment.
				break;
			}
		}

		fileIndex = -1;
		while (fileIndex < (FAttachedFiles.getCount() - 1))
		{
			fileIndex ++;

			att = (TElPDFFileAttachment)(FAttachedFiles.getItem(fileIndex));

			// Unmodified attachments that already have a names object are skipped. Attachments
			// with no names object are always written.
			if (!att.FModified && (att.FNamesObj != null))
				continue;

			result = true;
			if (att.FStreamObj != null)
			{
				atdNew = false;
				st = att.FStreamObj;
				
				// These keys describe the old encoding. The stream is refilled with raw bytes and
				// compressed again below, so they would be stale.
				st.getDict().removeItemByName("Filter");
				st.getDict().removeItemByName("DL");
				st.getDict().removeItemByName("DecodeParms");
			}
			else
			{
				atdNew = true;
				st = SBPDFCore.createStream(FPDFFile);
				((TElPDFArray)st.getDict()).setRender(true);
				att.FStreamObj = st;
			}

			{
				byte[][] bufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder, 0);
				bufHolder[0] = buf;
				// The buffer is sized to the whole data stream and read from position 0, whatever
				// the stream's current position.
				SBUtils.setLength(bufHolder, (int)(att.FDataStream.getLength()));
				buf = bufHolder[0];
			}
			((TElStream)att.FDataStream).setPosition(0);
			att.FDataStream.read(buf, 0, ((buf == null) ? 0 : (buf.length)));
			
			st.setCR2(SBUtils.bytesOfString(FPDFFile.getNewLine()));
			st.setStream(buf);

			st.getDict().addName("Subtype", att.FSubType, true);
			
			// fill Params
			obj = st.getDict().getItemByName("Params");
			if (obj instanceof TElPDFRef)
			{
				if (((TElPDFRef)obj).getObj() == null)
					obj = null;
				else
					obj = ((TElPDFRef)obj).getObj().getObj();
			}

			if (!(obj instanceof TElPDFDictionary))
			{
				paramsNew = true;
				params = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)params).setRender(true);
			}
			else
			{
				paramsNew = false;
				params = (TElPDFDictionary)obj;
			}

			params.addInt("Size", att.getSize(), true);
			// Bit 2 of FAssemblyOptions is passed through to the date encoder for both dates.
			params.addString("CreationDate", SBPDFCore.encodePDFDate(att.getCreationDate(),
				(FAssemblyOptions & 2) == 2), 
				TPDFStringEncoding.seBinary, true);
				
			params.addString("ModDate", SBPDFCore.encodePDFDate(att.getModificationDate(),
				(FAssemblyOptions & 2) == 2), 
				TPDFStringEncoding.seBinary, true);

			params.addString("CheckSum", SBUtils.stringOfBytes(att.getMD5Checksum()),
				TPDFStringEncoding.seHexadecimal, true);

			if (params.getParent() instanceof TElPDFIndirect)
				((TElPDFIndirect)params.getParent()).xrefAdd();

			// Only a newly created Params dictionary is attached. An existing one was updated in
			// place.
			if (paramsNew)
				st.getDict().add(SBUtils.bytesOfString("Params"), params);

			SBPDFCore.compressStream(st, false);

			if (atdNew)
			{
				int[] objNumHolder = {objNum};
				int[] genNumHolder = {genNum};
				createIndirectObject(st, objNumHolder, genNumHolder);
				objNum = objNumHolder[0];
				genNum = genNumHolder[0];
			}
			else
			{
				if (st.getParent() instanceof TElPDFIndirect)
				{
					objNum = ((TElPDFIndirect)st.getParent()).getObjNumber();
					genNum = ((TElPDFIndirect)st.getParent()).getGenNumber();
					((TElPDFIndirect)st.getParent()).xrefAdd();
				}
				else
				{
					// -1 marks a stream that is not an indirect object. No EF/F reference is
					// created for it below.
					objNum = -1;
					genNum = -1;
				}
			}

			if (att.FAttObj != null)
			{
				atdNew = false;
				atd = (TElPDFDictionary)(att.FAttObj);
			}
			else
			{
				atdNew = true;
				atd = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)atd).setRender(true);
			}

			if ((((att.FFilename == null) ? 0 : att.FFilename.length()) > 0))
				atd.addString("F", att.FFilename,
					TPDFStringEncoding.seBinary, true);

			if ((((att.FUnicodeFilename == null) ? 0 : att.FUnicodeFilename.length()) > 0))
				atd.addString("UF", SBUtils.stringOfBytes(SBPDFCore.encodeTextString(att.FUnicodeFilename)),
					TPDFStringEncoding.seBinary, true);

			// Relationship values 1..4 map to the standard names. 5 takes a custom name. Anything
			// else gives no relationship, and an existing AFRelationship key is then removed.
			j = att.getAssociatedFileRelationship();
			if (j >= 1)
			{
				j--;
				if (j == 0)
					relationship = "Source";
				else if (j == 1)
					relationship = "Data";
				else if (j == 2)
					relationship = "Alternative";
				else if (j == 3)
					relationship = "Supplement";
				else if (j == 4)
					relationship = att.getAssociatedFileRelationshipName();
				else
					relationship = "";
			}
			else
				relationship = "";
			if ((((relationship == null) ? 0 : relationship.length()) <= 0))
			{
				if (!atdNew)
					atd.removeItemByName("AFRelationship");
			}
			else
			{
				atd.addName("AFRelationship", relationship, true);
			}

			atd.addString("Desc", SBUtils.stringOfBytes(SBPDFCore.encodeTextString(att.FDescription)),
				TPDFStringEncoding.seBinary, true);

			atd.addName("Type", "Filespec", true);

			// fill EF
			obj = atd.getItemByName("EF");
			if (obj instanceof TElPDFRef)
			{
				if (((TElPDFRef)obj).getObj() == null)
					obj = null;
				else
					obj = ((TElPDFRef)obj).getObj().getObj();
			}

			if (!(obj instanceof TElPDFDictionary))
			{
				// paramsNew is reused here to mean the EF dictionary is new.
				paramsNew = true;
				efDict = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)efDict).setRender(true);
			}
			else
			{
				paramsNew = false;
				efDict = (TElPDFDictionary)(obj);
			}
			
			// now fill the EF dictionary
			if ((objNum >= 0) && (genNum >= 0) && (efDict.getItemByName("F") == null))
				SBPDFCore.addReferenceToDictionary(efDict, "F", createReference(objNum, genNum));
				
			if (paramsNew)
				atd.add(SBUtils.bytesOfString("EF"), efDict);				

			if (atdNew)
			{
				int[] objNumHolder = {aobjNum};
				int[] genNumHolder = {agenNum};
				createIndirectObject(atd, objNumHolder, genNumHolder);
				aobjNum = objNumHolder[0];
				agenNum = genNumHolder[0];
			}
			else
			{
				if (!(atd.getParent() instanceof TElPDFIndirect))
				{
					aobjNum = -1;
					agenNum = -1;
				}
				else
				{
					aobjNum = ((TElPDFIndirect)atd.getParent()).getObjNumber();
					agenNum = ((TElPDFIndirect)atd.getParent()).getGenNumber();
					((TElPDFIndirect)atd.getParent()).xrefAdd();
				}
			}

			if (att.getAssociatedFilePDFObject() != null)
			{
				obj = att.getAssociatedFilePDFObject().getItemByName("AF");
				if (obj instanceof TElPDFRef)
				{
					if (((TElPDFRef)obj).getObj() == null)
						obj = null;
					else
						obj = ((TElPDFRef)obj).getObj().getObj();
				}

				if (!(obj instanceof TElPDFArray))
				{
					af = new TElPDFArray(FPDFFile);
					af.setRender(true);
					att.getAssociatedFilePDFObject().add("AF", af);
				}
				else
					af = (TElPDFArray)(obj);

				if ((aobjNum >= 0) && (agenNum >= 0))
					af.add(createReference(aobjNum, agenNum));

				if (att.getAssociatedFilePDFObject().getParent() instanceof TElPDFIndirect)
					((TElPDFIndirect)att.getAssociatedFilePDFObject().getParent()).xrefAdd();

			}

			// register the attachment in the document's EmbeddedFiles name tree
			namesdict = getDocumentNameDictionary();
			// If the catalog has no Names entry, a new indirect name dictionary is created and
			// referenced from it.
			if (namesdict == null)
			{
				catdict = getDocumentCatalog();
				if (catdict == null)
					return result;

				// no root namedictionary yet - time to create one!
				namesdict = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)namesdict).setRender(true);

				int[] objNumHolder = {objNum};
				int[] genNumHolder = {genNum};
				createIndirectObject(namesdict, objNumHolder, genNumHolder);
				objNum = objNumHolder[0];
				genNum = genNumHolder[0];
				catdict.add(SBUtils.bytesOfString("Names"), createReference(objNum, genNum));

				if (catdict.getParent() instanceof TElPDFIndirect)
					((TElPDFIndirect)catdict.getParent()).xrefAdd();

			}

			if (att.FNamesObj == null)
				att.FNamesObj = namesdict;
				
			// obtain the EmbeddedFiles dictionary
			embfilesdict = null;
			xrefAdded = false;
			obj = namesdict.getItemByName("EmbeddedFiles");
			if (obj != null)
			{
				if ((obj instanceof TElPDFRef) && (((TElPDFRef)obj).getObj() != null))
				{
					obj = ((TElPDFRef)obj).getObj().getObj();
					if (obj instanceof TElPDFDictionary)
						embfilesdict = (TElPDFDictionary)(obj);
						
				}
				else
				{
					if (obj instanceof TElPDFDictionary)
						embfilesdict = (TElPDFDictionary)(obj);
						
				}
			}
			else
			{
				embfilesdict = new TElPDFDictionary(FPDFFile);
				((TElPDFArray)embfilesdict).setRender(true);
				
				int[] objNumHolder = {objNum};
				int[] genNumHolder = {genNum};
				createIndirectObject(embfilesdict, objNumHolder, genNumHolder);
				objNum = objNumHolder[0];
				genNum = genNumHolder[0];
				
				SBPDFCore.addReferenceToDictionary(namesdict, "EmbeddedFiles", createReference(objNum, genNum));
				((TElPDFArray)namesdict).setRender(true);
				if (namesdict.getParent() instanceof TElPDFIndirect)
					((TElPDFIndirect)namesdict.getParent()).xrefAdd();

				// The new EmbeddedFiles dictionary was registered by createIndirectObject, so the
				// xrefAdd further down is skipped for it.
				xrefAdded = true;
			}

			if (embfilesdict != null)
			{
				// Candidates are searched from the end. The first choice is a leaf (no Kids) that
				// already has a Names array, then any leaf, then the first node. The expanded list
				// is always freed.
				kids = expandKids(embfilesdict);
				try
				{
					embfilesdict = null;
					i = kids.getCount() - 1;
					if (i >= 0)
					{
						i++;
						do
						{
							i--;
							if ((((TElPDFDictionary)(kids.getItem(i))).getItemByName("Kids") == null) && 
								(SBPDFCore.getArrayObjectFromDictionary((TElPDFDictionary)(kids.getItem(i)), 
								"Names", false) != null))
							{
								embfilesdict = (TElPDFDictionary)(kids.getItem(i));
								break;
							}

						}
						while (!(i <= 0));
					}
					if (embfilesdict == null)
					{
						i = kids.getCount() - 1;
						if (i >= 0)
						{
							i++;
							do
							{
								i--;
								if ((((TElPDFDictionary)(kids.getItem(i))).getItemByName("Kids") == null))
								{
									embfilesdict = (TElPDFDictionary)(kids.getItem(i));
									break;
								}

							}
							while (!(i <= 0));
						}
						if ((embfilesdict == null) && (kids.getCount() > 0))
							embfilesdict = (TElPDFDictionary)(kids.getItem(0));

					}

				}
				finally
				{
					Object tempObj [] = {kids};
					SBUtils.freeAndNil(tempObj);
					kids = (ArrayList)(tempObj[0]);
				}
			}

			if (embfilesdict != null)
			{
				names = SBPDFCore.getArrayObjectFromDictionary(embfilesdict, "Names", false);
				if (names == null)
				{
					names = new TElPDFArray(FPDFFile);
					names.setRender(true);
					embfilesdict.setItemByName("Names", names);
				}

				// A names entry is added only when the attachment had no filespec object yet.
				// Existing attachments are already in the tree.
				if (att.FAttObj == null)
				{
					if (((att.getObjectName() == null) ? 0 : att.getObjectName().length()) == 0)
					{
						// build a name from the greatest name of the preceding attachments and a random number
						relationship = SBStrUtils.EmptyString;
						// The name is the greatest name among the preceding attachments with the
						// random number appended. For example, "b7" followed by 3 gives "b73". For
						// the first attachment the name is the number alone.
						i = fileIndex - 1;
						j = 0;
						if (i >= j)
						{
							j--;
							do
							{
								j ++;
								if (SBUtils.compareStr(relationship, ((TElPDFFileAttachment)(FAttachedFiles.getItem(j))).getObjectName()) < 0)
									relationship = ((TElPDFFileAttachment)(FAttachedFiles.getItem(j))).getObjectName();
							}
							while (!(i <= j));
						}

						String[] nameHolder = new String[1];
						system.fpc_initialize_array_unicodestring(nameHolder, 0);
						nameHolder[0] = "";
						system.fpc_unicodestr_concat(nameHolder, relationship,
							SBStrUtils.intToStr(SBRandom.sbRndGenerate(10) & 0xffffffffL));
						att.setObjectName(nameHolder[0]);
					}
	
					SBPDFCore.addStringObjectToArray(names, SBPDFCore.encodeTextStringUnicode(att.FObjectName),
						TPDFStringEncoding.seBinary);

					if ((aobjNum >= 0) && (agenNum >= 0))
						names.add(createReference(aobjNum, agenNum));

					limits = SBPDFCore.getArrayObjectFromDictionary(embfilesdict, "Limits", false);
					// Limits are widened only when they hold exactly two strings. They are
					// compared against the encoded name, the same form stored in Names.
					if ((limits != null) && (limits.getCount() == 2)) 
						if  ((limits.getItems(0) instanceof TElPDFString) &&
							 (limits.getItems(1) instanceof TElPDFString))
						{
							// set limits
							relationship = SBUtils.stringOfBytes(SBPDFCore.encodeTextStringUnicode(att.FObjectName));
							if (SBUtils.compareStr(((TElPDFString)(limits.getItems(0))).getStr(), relationship) > 0)
								((TElPDFString)(limits.getItems(0))).setStr(relationship);

							if (SBUtils.compareStr(relationship, ((TElPDFString)(limits.getItems(1))).getStr()) > 0)
								((TElPDFString)(limits.getItems(1))).setStr(relationship);

						}

					// Setting FAttObj marks the attachment as registered, so a later pass does not
					// add a second names entry.
					att.FAttObj = atd;
				}

				// register the changed EmbeddedFiles dictionary unless it has just been created
				if (!xrefAdded)
				{
					if (embfilesdict.getParent() instanceof TElPDFIndirect)
						((TElPDFIndirect)embfilesdict.getParent()).xrefAdd();

				}

			}
			// Cleared even when no EmbeddedFiles dictionary could be found.
			att.FModified = false;
		}

		return result;
	}
}
