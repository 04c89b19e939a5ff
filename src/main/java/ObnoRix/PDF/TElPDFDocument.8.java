package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElPDFDocument extends TSBBaseObject  {

	protected TElPDFFile FPDFFile;
	protected ArrayList FSignatureEntries;
	protected boolean FDecrypted;
	protected boolean FSignAndEncrypt;
	protected boolean FAdobe8Compatibility;

	/**
	 * Prepares only the first signature entry whose FCalculated is false, then stops. It builds or
	 * updates the AcroForm, the field, the lock, the widget and the page Annots, plus the
	 * signature value dictionary. Earlier calculated entries are left untouched, and if every
	 * entry is calculated only the AcroForm setup runs.
	 */
	protected final void preCalculateSignatures(boolean IncrementalUpdate) {
		// frame shared with the nested helper routines
		$SBPDF$$_fpc_nestedvars$1464 Nested = new $SBPDF$$_fpc_nestedvars$1464();
		Nested.$hiddenEncodingDiff = new int[0];
		String SigName = "";
		TElPDFObject[] Annots = new TElPDFObject[0];
		Nested.$hiddenAcroForm = null;
		Nested.$hiddenPage = null;
		Nested.$hiddenWidgetWidth = 0;
		Nested.$hiddenWidgetHeight = 0;
		Nested.$hiddenEncodingCount = 0;
		Nested.$hiddenFirstChar = 0;
		TElPDFDocument Doc = null;
		int K = 0;
		int i = 0;
		int j = 0;
		TElPDFSignature Sig = null;
		TElPDFObject Root = null;
		TElPDFObject Obj = null;
		TElPDFObject Fields = null;
		TElPDFObject AnnotsObj = null;
		TElPDFObject Annot = null;
		TElPDFObject NewObj = null;
		TElPDFObject KidObj = null;
		TElPDFDictionary Field = null;
		TElPDFDictionary SigWidget = null;
		TElPDFDictionary V = null;
		TElPDFArray Between = null;
		int ObjNum = 0;
		int GenNum = 0;
		int[] ObjNumRef = null;
		int[] GenNumRef = null;
		int SX1 = 0;
		int SY1 = 0;
		int SX2 = 0;
		int SY2 = 0;
		TElPDFObject Lock = null;
		TElPDFDictionary Perms = null;
		TElPDFObject CurrPage = null;
		TElPDFRef AnnotRef = null;
		ArrayList UsedAnnots = null;
		int UsedIdx = 0;
		int[][] EncodingDiffRef = null;

		Doc = this;
		Nested.$self = this;

		// The helper routines read these through Nested. The encoding table holds 128 entries
		// starting at character 32, and it is released in the outer finally block.
		Nested.FirstChar = 32;

		EncodingDiffRef = new int[][]{Nested.EncodingDiff};
		SBUtils.setLength(EncodingDiffRef, 128, false);
		Nested.EncodingDiff = EncodingDiffRef[0];
		ObjNum = 0;
		GenNum = 0;

		try
		{
			// Objects written from here on use CRLF line endings.
			Doc.FPDFFile.setNewLine("\r\n");

			// K stops at the first entry of type 1 or 2. If there is none, K equals the count and
			// the next loop does nothing.
			K = 0;
			while ((Doc.FSignatureEntries.getCount() > K) && (((TElPDFSignature) (Doc.FSignatureEntries.getItem(K))).getSignatureType() != 2) && (((TElPDFSignature) (Doc.FSignatureEntries.getItem(K))).getSignatureType() != 1))
				K = K + 1;

			// Type 2 is treated as the MDP signature. An uncalculated type 2 entry after position
			// K is rejected, so a new one is accepted only as the first type 1 or 2 entry.
			for (i = (K+1); i <= (Doc.FSignatureEntries.getCount() - 1); i++)
				if (((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).getSignatureType() == 2)
					if (!((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FCalculated)
						throw new EElPDFError(721181, "There is only one MDP signature allowed (it should be a first signature over a document)");

			// Root must be a reference that resolves to a dictionary. Anything else, including a
			// dangling reference, stops the whole preparation.
			Root = Doc.FPDFFile.getTrailer().getItemByName("Root");
			if ((Root == null) || !((Root instanceof TElPDFRef)) || (((TElPDFRef) Root).getObj() == null) || !((((TElPDFRef) Root).getObj().getObj() instanceof TElPDFDictionary)))
				throw new EElPDFDocumentError(720970, "Invalid ROOT entry");

			((TElPDFRef) Root).getObj().xrefAdd();
			// From here on, every modified object that lives in an indirect wrapper gets xrefAdd
			// on that wrapper. That is the pattern the rest of this method follows.
			Root = (TElPDFObject) (((TElPDFRef) Root).getObj().getObj());

			((TElPDFDictionary) Root).setRender(true);

			Nested.AcroForm = ((TElPDFDictionary) Root).getItemByName("AcroForm");
			// A missing AcroForm, or a reference to a missing object, is replaced by a new
			// indirect dictionary. The dangling key is removed first so Root does not end up
			// holding two AcroForm entries.
			if ((Nested.AcroForm == null) || (((Nested.AcroForm instanceof TElPDFRef)) && (((TElPDFRef) Nested.AcroForm).getObj() == null)))
			{
				if (((Nested.AcroForm instanceof TElPDFRef)) && (((TElPDFRef) Nested.AcroForm).getObj() == null))
					((TElPDFDictionary) Root).removeItemByName("AcroForm");

				Nested.AcroForm = new TElPDFDictionary(Doc.FPDFFile);
				ObjNumRef = new int[]{ObjNum};
				GenNumRef = new int[]{GenNum};
				Doc.createIndirectObject(Nested.AcroForm, ObjNumRef, GenNumRef);
				ObjNum = ObjNumRef[0];
				GenNum = GenNumRef[0];
				((TElPDFDictionary) Root).add(SBUtils.bytesOfString("AcroForm"), Doc.createReference((int) ObjNum, (int) GenNum));
				((TElPDFDictionary) Root).setRender(true);
			}
			else
				if ((Nested.AcroForm instanceof TElPDFRef)
				)
				{

					if (!((((TElPDFRef) Nested.AcroForm).getObj().getObj() instanceof TElPDFDictionary)))
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

					((TElPDFRef) Nested.AcroForm).getObj().xrefAdd();
					Nested.AcroForm = (TElPDFObject) (((TElPDFRef) Nested.AcroForm).getObj().getObj());
				}
				else
					if (!((Nested.AcroForm instanceof TElPDFDictionary)
					))
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

			((TElPDFDictionary) Nested.AcroForm).setRender(true);

			// A default appearance is added only when DA is not already a string, so an existing
			// one is kept.
			if (!(((((TElPDFDictionary) Nested.AcroForm).getItemByName("DA")) instanceof TElPDFString)
			))
				SBPDFCore.addStringObjectToDictionary(((TElPDFDictionary) Nested.AcroForm), "DA", SBUtils.bytesOfString("/Helv 0 Tf 0 g "), TPDFStringEncoding.seBinary);

			Fields = ((TElPDFDictionary) Nested.AcroForm).getItemByName("Fields");
			if (Fields != null)
			{

				if ((Fields instanceof TElPDFRef)
				)
				{
					// Fields must resolve to an array. A missing Fields entry gets a new indirect
					// empty array.
					if ((((TElPDFRef) Fields).getObj() == null) || !((((TElPDFRef) Fields).getObj().getObj() instanceof TElPDFArray)))
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

					((TElPDFRef) Fields).getObj().xrefAdd();
					Fields = (TElPDFObject) (((TElPDFRef) Fields).getObj().getObj());
				}
				else
					if (((Fields instanceof TElPDFArray)
					))
					{

						((TElPDFArray) Fields).setRender(true);
					}
					else
						throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");

			}
			else
			{
				Fields = new TElPDFArray(Doc.FPDFFile);
				ObjNumRef = new int[]{ObjNum};
				GenNumRef = new int[]{GenNum};
				Doc.createIndirectObject(Fields, ObjNumRef, GenNumRef);
				ObjNum = ObjNumRef[0];
				GenNum = GenNumRef[0];
				((TElPDFDictionary) Nested.AcroForm).add(SBUtils.bytesOfString("Fields"), Doc.createReference((int) ObjNum, (int) GenNum));
			}

			((TElPDFArray) Fields).setBetween(SBUtils.bytesOfString(" "));
			((TElPDFArray) Fields).setRender(true);

			// SigFlags must be a numeric object. Whatever it held before is overwritten with 3,
			// which sets both signature flags defined by PDF.
			Obj = ((TElPDFDictionary) Nested.AcroForm).getItemByName("SigFlags");
			if (Obj != null)
			{

				if (!((Obj instanceof TElPDFReal)
				))
					throw new EElPDFDocumentError(720969, "Invalid AcroForm entry");
				else
					((TElPDFReal) Obj).setIntValue(3L);
			}
			else
			{
				Obj = new TElPDFReal(Doc.FPDFFile);
				((TElPDFReal) Obj).setIntValue(3L);
				((TElPDFDictionary) Nested.AcroForm).add(SBUtils.bytesOfString("SigFlags"), Obj);
			}

			if ((Doc.getAssemblyOptions() & 1) == 1)
				$preCalculateSignatures$3913$setupAcrobatWorkaroundForSignature(Nested, ((TElPDFDictionary) Nested.AcroForm));

			for (i = 0; i <= (Doc.FSignatureEntries.getCount() - 1); i++)
			{
				if (!((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FCalculated)
				{

					// An entry that already carries a field object reuses it. AnnotRef stays null,
					// so the later Annots step does not append a new reference to the page.
					if (((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FObject != null)
					{

						Field = (TElPDFDictionary) (((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FObject);
						AnnotRef = null;
					}
					else
					{
						Field = new TElPDFDictionary(Doc.FPDFFile);
						Field.setRender(true);
						ObjNumRef = new int[]{ObjNum};
						GenNumRef = new int[]{GenNum};
						Doc.createIndirectObject(Field, ObjNumRef, GenNumRef);
						ObjNum = ObjNumRef[0];
						GenNum = GenNumRef[0];
						((TElPDFArray) Fields).add(Doc.createReference((int) ObjNum, (int) GenNum));
						// Grows the local Annots array by one for each new field created in this
						// call.
						j = Annots != null ? Annots.length : 0;
						Annots = (TElPDFObject[]) system.fpc_setlength_dynarr_generic(Annots, new TElPDFObject[j + 1], false, true);
						AnnotRef = Doc.createReference((int) ObjNum, (int) GenNum);
						Annots[j] = (TElPDFObject) AnnotRef;
						((TElPDFSignature) (Doc.FSignatureEntries.getItem(i))).FObject = (TElPDFObject) Field;
					}

					Field.setRender(true);

					Sig = (TElPDFSignature) (Doc.FSignatureEntries.getItem(i));
					// An empty field skips the handler checks here and the V dictionary below.
					// Only the field, lock and widget are written.
					if (!Sig.FEmptyField)
					{
						if (Sig.getHandler() == null)
							throw new EElPDFDocumentError(721157, "Security handler is not assigned");

						if (!Sig.getHandler().isSignatureHandler())
							throw new EElPDFDocumentError(721162, "Security handler not intended for signing");

						Sig.getHandler().preInitializeSigning(Doc.FPDFFile);
					}

					if (!Sig.FPreserveFieldInfo)
					{
						((TElPDFArray) Field).clear();

						SBPDFCore.addNameObjectToDictionary(Field, "FT", "Sig");

						if ((Sig.FSignatureName != null) && (Sig.FSignatureName.length() != 0))
							SigName = Sig.FSignatureName;
						else
							SigName = $preCalculateSignatures$3913$generateSignatureName(Nested);

						Sig.FSignatureName = SigName;

						// Only the first empty lock-field name is filled in with this signature's
						// name.
						for (j = 0; j <= (Sig.getLockFields().getCount() - 1); j++)
						{
							String LockField = Sig.getLockFields().getString(j);
							if ((LockField == null) || (LockField.length() == 0))
							{
								Sig.getLockFields().setString(j, SigName);
								break;
							}
						}

						SBPDFCore.addStringObjectToDictionary(Field, "T", SBPDFCore.encodeTextString(SigName), TPDFStringEncoding.seBinary);
					}
					else
						if (((((TElPDFObject) Field).getParent()) instanceof TElPDFIndirect
						))
							((TElPDFIndirect) (((TElPDFObject) Field).getParent())).xrefAdd();

					Lock = null;
					// For an explicit element signature the lock uses action 1 with P set to 1.
					// Otherwise LockAction 255 falls back to action 2 over this signature's own
					// field.
					if (Sig.getSignatureType() == 2)
					{
						Lock = new TElPDFDictionary(Doc.FPDFFile);
						if (!Sig.FExplicitElementSignature)
						{
							if (Sig.getLockAction() != (short)255)
							{
								SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), Sig.getLockAction());
								SBPDF.addFieldMDPFieldsToDictionary(Doc, ((TElPDFDictionary) Lock), Sig.getLockFields());
							}
							else
							{
								SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), (short) 2);
								SBPDF.addFieldMDPFieldsToDictionary(Doc, ((TElPDFDictionary) Lock), Sig.FSignatureName);
							}
						}
						else
						{
							SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), (short) 1);
							SBPDFCore.addIntObjectToDictionary(((TElPDFDictionary) Lock), "P", (int)1);
						}
					}
					else
					{
						if ((Sig.getSignatureType() == 1) && (Sig.getLockAction() != (short)255))
						{
							Lock = new TElPDFDictionary(Doc.FPDFFile);

							SBPDF.addFieldMDPActionToDictionary(((TElPDFDictionary) Lock), Sig.getLockAction());

							SBPDF.addFieldMDPFieldsToDictionary(Doc, ((TElPDFDictionary) Lock), Sig.getLockFields());

							SBPDFCore.addIntObjectToDictionary(((TElPDFDictionary) Lock), "P", $preCalculateSignatures$3913$signatureAllowedChangesToInt(Nested, Sig.getLockAllowedChanges()));
						}
					}

					// The lock becomes a new indirect object. Any previous Lock key is removed
					// first, so the field holds one reference only.
					if (Lock != null)
					{
						SBPDFCore.addNameObjectToDictionary(((TElPDFDictionary) Lock), "Type", "SigFieldLock");
						((TElPDFDictionary) Lock).setRender(true);
						ObjNumRef = new int[]{ObjNum};
						GenNumRef = new int[]{GenNum};
						Doc.createIndirectObject(Lock, ObjNumRef, GenNumRef);
						ObjNum = ObjNumRef[0];
						GenNum = GenNumRef[0];

						Obj = ((TElPDFDictionary) Field).getItemByName("Lock");

						if (Obj != null)
							((TElPDFArray) Field).remove(Obj);

						SBPDFCore.addReferenceToDictionary(((TElPDFDictionary) Field), "Lock", Doc.createReference((int) ObjNum, (int) GenNum));
					}

					// Clamps the page index to the range 0 to count minus 1. With zero pages it
					// becomes -1, so Page is null and the widget block is skipped.
					if (Sig.getPage() < 0)
						Sig.setPage(0);

					if (Sig.getPage() >= Doc.getPageInfoCount())
						Sig.setPage(Doc.getPageInfoCount() - 1);

					if ((Sig.getPage() < 0) || (Sig.getPage() >= Doc.getPageInfoCount()))
						Nested.Page = null;
					else
					{
						Nested.Page = Doc.getPageInfo(Sig.getPage()).FPageObj;
						// The page's indirect wrapper is needed because the widget's P entry
						// refers to the page by object and generation number.
						Nested.Page = Nested.Page.getParent();
						if (!((Nested.Page instanceof TElPDFIndirect)
						))
							Nested.Page = null;
					}

					if (!Sig.getWidgetProps().showOnMoreThanOnePage() || (Sig.getSignatureType() == 2))
						$preCalculateSignatures$3913$excludeDuplicateAnnotsReferences(Nested, Nested.Page);

					if ((Nested.Page != null) && (!Sig.FPreserveFieldInfo || Sig.getWidgetProps().FIgnoreExistingAppearance))
					{
						SigWidget = Field;

						// A preserved field that is not itself an annotation uses its first Kid
						// with Type Annot as the widget.
						if (Sig.FPreserveFieldInfo && (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(SigWidget, "Type", "", false), "Annot") != 0))
						{
							Obj = SBPDFCore.getArrayObjectFromDictionary(SigWidget, "Kids", false);
							if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null))
								Obj = (TElPDFObject) (((TElPDFRef) Obj).getObj().getObj());

							if ((Obj instanceof TElPDFArray)
							)
							{
								for (j = 0; j <= (int) (((TElPDFArray) Obj).getCount() - 1); j++)
								{
									KidObj = ((TElPDFArray) Obj).getItems(j);
									if ((KidObj instanceof TElPDFRef) && (((TElPDFRef) KidObj).getObj() != null))
										KidObj = (TElPDFObject) (((TElPDFRef) KidObj).getObj().getObj());

									if (KidObj instanceof TElPDFDictionary
									)
										if ((system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary) KidObj), "Type", "", false), "Annot") == 0))
										{
											SigWidget = (TElPDFDictionary) KidObj;
											if ((KidObj.getParent() instanceof TElPDFIndirect))
												((TElPDFIndirect) KidObj.getParent()).xrefAdd();
											break;
										}

								}
							}
						}

						SBPDFCore.addNameObjectToDictionary(SigWidget, "Type", "Annot", true);

						SBPDFCore.addNameObjectToDictionary(SigWidget, "Subtype", "Widget", true);

						// F is always set for the first entry or a rebuilt field when entry 0 is
						// not MDP. After an MDP first entry with Adobe8Compatibility on, a visible
						// signature is rejected and an invisible one gets 128.
						if (!((i > 0) && (((TElPDFSignature) (Doc.FSignatureEntries.getItem(0))).FSignatureType == 2)))
						{
							if ((i == 0) || !Sig.FPreserveFieldInfo)
								SBPDFCore.addIntObjectToDictionary(SigWidget, "F", $preCalculateSignatures$3913$encodeWidgetProps(Nested, Sig.getWidgetProps()), true);
						}
						else
							if (!Sig.FPreserveFieldInfo)
								if (!Doc.FAdobe8Compatibility)
									SBPDFCore.addIntObjectToDictionary(SigWidget, "F", $preCalculateSignatures$3913$encodeWidgetProps(Nested, Sig.getWidgetProps()), true);
								else
								{
									if (!Sig.getInvisible())
										throw new EElPDFSignatureError(721182, "Current signature settings will make existent MDP signature invalid in Adobe Acrobat 8 and lower. Please either disable compatibility mode (Adobe8Compatibility property) or make signature invisible.");
									else
										SBPDFCore.addIntObjectToDictionary(SigWidget, "F", (int)128, true);
								}

						Obj = (TElPDFObject) Doc.createReference(((TElPDFIndirect) Nested.Page).getObjNumber(), ((TElPDFIndirect) Nested.Page).getGenNumber());
						SBPDFCore.addReferenceToDictionary(SigWidget, "P", ((TElPDFRef) Obj), true);

						SX1 = 0;
						SY1 = 0;
						SX2 = 0;
						SY2 = 0;

						if (!Sig.getInvisible())
						{
							if (!Sig.getWidgetProps().getAutoSize())
							{
								Nested.WidgetWidth = Sig.getWidgetProps().getWidth();
								Nested.WidgetHeight = Sig.getWidgetProps().getHeight();
							}
							else
							{
								if (!Sig.getWidgetProps().getAutoFontSize())
								{
									// For example, section title 10, title 12 and section text 8
									// give 20 + 24 + 48 + 8 = 100. Each size is rounded up first,
									// and the widget is square.
									Nested.WidgetHeight = (int)(Math.ceil((double)(Sig.getWidgetProps().getSectionTitleFontSize())) * 2 + Math.ceil((double)(Sig.getWidgetProps().getTitleFontSize())) * 2 + Math.ceil((double)(Sig.getWidgetProps().getSectionTextFontSize())) * 6) + 8;
									Nested.WidgetWidth = Nested.WidgetHeight;
								}
								else
								{
									Nested.WidgetWidth = 70;
									Nested.WidgetHeight = 70;
								}
							}

							// Rotations of 90 or 270 give 90 here, so width and height are swapped
							// before positioning.
							if ((Sig.getWidgetProps().getRotate() % 180) == 90)
							{
								j = Nested.WidgetWidth;
								Nested.WidgetWidth = Nested.WidgetHeight;
								Nested.WidgetHeight = j;
							}

							if (!Sig.getWidgetProps().getAutoPos())
							{
								SX1 = Sig.getWidgetProps().getOffsetX();
								SY1 = Sig.getWidgetProps().getOffsetY();
								SX2 = Sig.getWidgetProps().getOffsetX() + Nested.WidgetWidth;
								SY2 = Sig.getWidgetProps().getOffsetY() + Nested.WidgetHeight;
							}
							else
								if (!Doc.getPageInfo(Sig.getPage()).cropBoxEmpty()
								)
								{
									// Auto position puts the widget at the upper right, 55 in from
									// the right edge and 45 down from the top, with no value below
									// 0. For example, crop URX 612 and URY 792 with a 100x70
									// widget give 457,677 to 557,747.
									SX1 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURX()) - Nested.WidgetWidth - 55);
									SY1 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURY()) - Nested.WidgetHeight - 45);
									SX2 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURX()) - 55);
									SY2 = (int) SBUtils.max(0L, (int) system.fpc_round_real(Doc.getPageInfo(Sig.getPage()).getCropURY()) - 45);
								}
								else
								{
									SX1 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getWidth() - Nested.WidgetWidth - 55);
									SY1 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getHeight() - Nested.WidgetHeight - 45);
									SX2 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getWidth() - 55);
									SY2 = (int) SBUtils.max(0L, Doc.getPageInfo(Sig.getPage()).getHeight() - 45);
								}

							$preCalculateSignatures$3913$createSignatureWidgetAppearance(Nested, Sig, SigWidget);

							if (!Sig.FPreserveFieldInfo)
								SBPDFCore.addStringObjectToDictionary(SigWidget, "DA", SBUtils.bytesOfString("/Helv 0 Tf 0 g "), TPDFStringEncoding.seBinary);

							if (SigWidget.getItemByName("MK") == null)
							{
								Obj = new TElPDFDictionary(Doc.FPDFFile);
								((TElPDFDictionary) Obj).setRender(true);
								SigWidget.add(SBUtils.bytesOfString("MK"), Obj);
							}

						}
						else
							$preCalculateSignatures$3913$createInvisibleSignatureWidgetAppearance(Nested, SigWidget);

						// The page Annots array is touched only for visible widgets, or when
						// option bit 2 is set.
						if (!Sig.getInvisible() || ((Sig.getOptions() & 2) == 2))
						{
							if ((AnnotRef == null) || (Nested.Page == null))
							{
								if (Nested.Page != null)
								{
									AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).getItemByName("Annots");
									if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
									{
										// An indirect Annots array is replaced by a direct copy in
										// the page dictionary, so the change is written with the
										// page. A non-array target is replaced by an empty array.
										AnnotsObj = (TElPDFObject) (((TElPDFRef) AnnotsObj).getObj().getObj());
										if (!((AnnotsObj instanceof TElPDFArray)
										))
											NewObj = new TElPDFArray(Doc.FPDFFile);
										else
											NewObj = (TElPDFObject) (((TElPDFArray) AnnotsObj).createCopy());
										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).removeItemByName("Annots");
										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).add(SBUtils.bytesOfString("Annots"), NewObj);
										((TElPDFArray) NewObj).setBetween(SBUtils.bytesOfString(" "));
									}
								}
							}
							else
							{
								AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).getItemByName("Annots");
								if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() == null))
								{
									((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).removeItemByName("Annots");
									AnnotsObj = null;
								}
								if (AnnotsObj != null)
								{
									if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
									{
										AnnotsObj = (TElPDFObject) (((TElPDFRef) AnnotsObj).getObj().getObj());
										if (!((AnnotsObj instanceof TElPDFArray)
										))
											NewObj = new TElPDFArray(Doc.FPDFFile);
										else
											NewObj = (TElPDFObject) (((TElPDFArray) AnnotsObj).createCopy());

										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).removeItemByName("Annots");
										((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).add(SBUtils.bytesOfString("Annots"), NewObj);
										AnnotsObj = NewObj;
									}
									if ((AnnotsObj instanceof TElPDFArray)
									)
									{
										((TElPDFArray) AnnotsObj).add(AnnotRef);
										((TElPDFArray) AnnotsObj).setRender(true);
										if ((((TElPDFArray) (AnnotsObj)).getParent() != null) && ((((TElPDFArray) (AnnotsObj)).getParent()) instanceof TElPDFIndirect)
										)
											((TElPDFIndirect) (((TElPDFArray) (AnnotsObj)).getParent())).xrefAdd();
									}
								}
								else
								{
									AnnotsObj = new TElPDFArray(Doc.FPDFFile);
									((TElPDFArray) AnnotsObj).add(AnnotRef);

									((TElPDFArray) AnnotsObj).setRender(true);
									((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).add(SBUtils.bytesOfString("Annots"), AnnotsObj);
								}

								if (AnnotsObj instanceof TElPDFArray)
								{
									Between = (TElPDFArray) AnnotsObj;
									((TElPDFArray) Between).setBetween(SBUtils.bytesOfString(" "));
								}
							}

						}

						// Rect is rewritten unless a preserved field also uses auto position, in
						// which case its existing Rect stays.
						if (!Sig.FPreserveFieldInfo || !Sig.getWidgetProps().getAutoPos())
						{
							if (SigWidget.getItemByName("Rect") != null)
								SigWidget.removeItemByName("Rect");

							SBPDFCore.addRectangleObjectToDictionary(SigWidget, "Rect", (int)SX1, (int)SY1, (int)SX2, (int)SY2);
						}

						((TElPDFIndirect) Nested.Page).xrefAdd();
					}

					// UsedAnnots records the Annots arrays that already hold AnnotRef. A shared
					// array therefore receives the reference only once, however many pages use it.
					if (Sig.getWidgetProps().showOnMoreThanOnePage())
					{
						UsedAnnots = new ArrayList();
						try
						{

							AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) Nested.Page).getObj()).getItemByName("Annots");
							if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
								UsedAnnots.add(((TElPDFRef) AnnotsObj).getObj().getObj());


							for (j = 0; j <= (Doc.getPageInfoCount() - 1); j++)
								if (Sig.getWidgetProps().tElPDFSignatureWidgetProps$PagesToPlaceOn$public$getter$744(j))
								{
									CurrPage = Doc.getPageInfo(j).FPageObj;
									CurrPage = CurrPage.getParent();
									if ((Nested.Page != CurrPage) && ((CurrPage instanceof TElPDFIndirect)
									))
									{

										if (AnnotRef != null)
										{
											AnnotsObj = ((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).getItemByName("Annots");
											if (AnnotsObj != null)
											{

												if ((AnnotsObj instanceof TElPDFRef) && (((TElPDFRef) AnnotsObj).getObj() != null))
												{
													AnnotsObj = (TElPDFObject) (((TElPDFRef) AnnotsObj).getObj().getObj());
													if (!((AnnotsObj instanceof TElPDFArray)
													))
														NewObj = new TElPDFArray(Doc.FPDFFile);
													else
														NewObj = (TElPDFObject) (((TElPDFArray) AnnotsObj).createCopy());
													((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).removeItemByName("Annots");
													((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).add(SBUtils.bytesOfString("Annots"), NewObj);
													AnnotsObj = NewObj;
												}

												// The lookup uses ArrayList.indexOf, which compares
												// with equals.
												UsedIdx = ((java.util.ArrayList) UsedAnnots).indexOf(AnnotsObj);
												if ((AnnotsObj instanceof TElPDFArray) && (UsedIdx < 0))
												{
													((TElPDFArray) AnnotsObj).add(AnnotRef);
													((TElPDFArray) AnnotsObj).setRender(true);
													if ((((TElPDFArray) (AnnotsObj)).getParent() != null) && ((((TElPDFArray) (AnnotsObj)).getParent()) instanceof TElPDFIndirect)
													)
														((TElPDFIndirect) (((TElPDFArray) (AnnotsObj)).getParent())).xrefAdd();
													UsedAnnots.add(AnnotsObj);
												}
												if ((AnnotsObj instanceof TElPDFArray) && (UsedIdx >= 0))
												{
												}
											}
											else
											{
												AnnotsObj = new TElPDFArray(Doc.FPDFFile);
												((TElPDFArray) AnnotsObj).add(AnnotRef);
												((TElPDFArray) AnnotsObj).setRender(true);
												((TElPDFDictionary) ((TElPDFIndirect) CurrPage).getObj()).add(SBUtils.bytesOfString("Annots"), AnnotsObj);
											}

											if (AnnotsObj instanceof TElPDFArray
											)
											{
												Between = (TElPDFArray) AnnotsObj;
												((TElPDFArray) Between).setBetween(SBUtils.bytesOfString(" "));
											}

										}

										((TElPDFIndirect) CurrPage).xrefAdd();
									}
								}

						}
						finally
						{
							Object[] UsedAnnotsRef = new Object[]{UsedAnnots};
							SBUtils.freeAndNil(UsedAnnotsRef);
							UsedAnnots = (ArrayList) UsedAnnotsRef[0];
						}
					}

					// V takes the last ObjNum and GenNum. Perms and DocMDP below reuse them, so no
					// other indirect object may be created between these steps.
					if (!Sig.FEmptyField)
					{
						V = new TElPDFDictionary(Doc.FPDFFile);

						V.setRender(true);

						$preCalculateSignatures$3913$setupSignatureInfo(Nested, Sig, V);

						ObjNumRef = new int[]{ObjNum};
						GenNumRef = new int[]{GenNum};
						Doc.createIndirectObject(V, ObjNumRef, GenNumRef);
						ObjNum = ObjNumRef[0];
						GenNum = GenNumRef[0];
						((TElPDFDictionary) Field).add(SBUtils.bytesOfString("V"), Doc.createReference((int) ObjNum, (int) GenNum));

						if (Sig.getSignatureType() == 2)
						{
							Perms = SBPDFCore.getDictionaryObjectFromDictionary(((TElPDFDictionary) Root), "Perms", false);
							if (Perms == null)
							{
								Perms = new TElPDFDictionary(Doc.FPDFFile);
								((TElPDFDictionary) Perms).add(SBUtils.bytesOfString("DocMDP"), Doc.createReference((int) ObjNum, (int) GenNum));
								Perms.setRender(true);
								((TElPDFDictionary) Root).add(SBUtils.bytesOfString("Perms"), Perms);
							}
							else
							{
								((TElPDFDictionary) Perms).add(SBUtils.bytesOfString("DocMDP"), Doc.createReference((int) ObjNum, (int) GenNum));
								Perms.setRender(true);
							}

							// Under an MDP signature, every page annotation without an NM that is
							// not a signature field gets a GUID name. The name is encrypted when
							// the document is being encrypted or was decrypted.
							for (j = 0; j <= (Doc.getPageInfoCount() - 1); j++)
							{
								Obj = (TElPDFObject) Doc.getPageInfo(j).FPageObj.getItemByName("Annots");
								if ((Obj instanceof TElPDFRef) && (((TElPDFRef) Obj).getObj() != null))
									Obj = (TElPDFObject) (((TElPDFRef) Obj).getObj().getObj());

								if (Obj instanceof TElPDFArray
								)
								{
									for (K = 0; K <= (int) (((TElPDFArray) Obj).getCount() - 1); K++)
									{
										Annot = ((TElPDFArray) Obj).getItems(K);
										if ((Annot instanceof TElPDFRef) && (((TElPDFRef) Annot).getObj() != null))
											Annot = (TElPDFObject) (((TElPDFRef) Annot).getObj().getObj());

										if (Annot instanceof TElPDFDictionary
										)
										{
											if (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(((TElPDFDictionary) Annot), "FT", "", false), "Sig") == 0)
												continue;

											byte[] NameBytes = SBPDFCore.getStringObjectFromDictionary(((TElPDFDictionary) Annot), "NM", false);
											if ((NameBytes == null) || (NameBytes.length == 0))
											{
												NewObj = SBPDFCore.addStringObjectToDictionary(((TElPDFDictionary) Annot), "NM", SBUtils.bytesOfString(SBUtils.generateGUID()), TPDFStringEncoding.seBinary);
												if ((((TElPDFDictionary) (Annot)).getParent()) instanceof TElPDFIndirect
												)
													((TElPDFIndirect) (((TElPDFDictionary) (Annot)).getParent())).xrefAdd();
												if (Doc.FSignAndEncrypt || Doc.FDecrypted)
													Doc.encryptCallback(NewObj);
											}
										}
									}
								}
							}
						}
						else
							if (Sig.getSignatureType() == 1)
								Sig.clearByteRanges();
					}

					// only the first signature that is not calculated yet is prepared
					break;
				}
			}
		}
		finally
		{
			// Runs even when preparation throws, releasing the encoding table and the signature
			// name.
			EncodingDiffRef = new int[][]{Nested.EncodingDiff};
			SBUtils.releaseArray(EncodingDiffRef, 0);
			Nested.EncodingDiff = EncodingDiffRef[0];
			String[] SigNameRef = new String[]{SigName};
			SBUtils.releaseString(SigNameRef);
			SigName = SigNameRef[0];
		}
	}
}
