/*
 * Holds the appearance settings for a PDF signature widget: annotation flags, captions and text,
 * font sizes, size and offset, rotation, background image and stretch, custom appearance data, and
 * the fonts, font objects and images drawn into it. A per-page boolean array records which pages
 * get the widget. Its length comes from the owner's owner at construction, and single entries are
 * read or written only through bounds-checked accessors, while the show-on-all-pages pair and
 * showOnMoreThanOnePage work on the array as a whole. Items added to the font, font-object and
 * image lists are freed by the matching clear method, which Destroy calls before freeing each list
 * itself. The three event handlers are exchanged through fpcDeepCopy, so getters hand out a fresh
 * object rather than the stored one.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElPDFSignatureWidgetProps extends TObject
{
	/**
	 * Owning signature; the constructor reads its own FOwner to learn the page count that sizes
	 * FPagesToPlaceOn.
	 */
	TElPDFSignature FOwner;

	boolean FPrint;

	boolean FNoZoom;

	boolean FNoRotate;

	boolean FNoView;

	boolean FReadOnly;

	boolean FLocked;

	boolean FToggleNoView;

	boolean FLockedContents;

	boolean FShowTimestamp;

	String FHeader;

	String FSignerInfo;

	String FAlgoInfo;

	/**
	 * Turned off by addFont when a CID font is added, together with FSaveStringsInUnicodeEncoding
	 * being turned on.
	 */
	boolean FAutoAdjustEncoding;

	boolean FAutoText;

	boolean FAutoFontSize;

	boolean FAutoSize;

	boolean FAutoPos;

	boolean FAutoStretchBackground;

	int FWidth;

	int FHeight;

	int FOffsetX;

	int FOffsetY;

	double FTitleFontSize;

	double FTimestampFontSize;

	double FSectionTitleFontSize;

	double FSectionTextFontSize;

	TElPDFImage FBackground;

	TSBPDFWidgetBackgroundStyle FBackgroundStyle;

	double FStretchX;

	double FStretchY;

	/**
	 * Kept by setRotate to one of 0, 90, 180 or 270.
	 */
	int FRotate;

	String FSignerCaption;

	String FAlgorithmCaption;

	String FDateCaptionFormat;

	byte[] FCustomAppearance;

	boolean FIgnoreExistingAppearance;

	/**
	 * Items here are freed by clearFonts and so belong to this object once added; FFontObjectList
	 * and FImageList follow the same rule.
	 */
	ArrayList/*<TElPDFCustomFont>*/ FFontList;

	ArrayList/*<TElPDFCustomFontObject>*/ FFontObjectList;

	ArrayList/*<TElPDFImage>*/ FImageList;

	/**
	 * Besides user entries, addImage with coordinates appends one entry per placed image holding
	 * its drawing commands.
	 */
	TElPDFSignatureWidgetTextList FCustomText;

	/**
	 * One flag per page, with a length fixed when the object is built; it has zero length when
	 * there is no owner chain, and stays null after the parameterless constructor, which every
	 * page method treats as length zero.
	 */
	boolean[] FPagesToPlaceOn;

	boolean FSaveStringsInUnicodeEncoding;

	boolean FHideDefaultText;

	boolean FCompressWidgetData;

	String FCustomBackgroundContentStream;

	boolean FShowVisualStatus;

	String FCustomVisualStatusMatrix;

	Date FSigningTime;

	TSBPDFConvertStringToAnsiEvent FOnConvertStringToAnsi;

	TSBPDFLookupGlyphNameEvent FOnLookupGlyphName;

	TSBPDFLookupGlyphWidthEvent FOnLookupGlyphWidth;

	/**
	 * Valid indexes run from 0 to length minus 1, and anything else throws error 720899. With
	 * three pages, index 3 or -1 throws, and with a null or empty array every index throws.
	 */
	final boolean getPagesToPlaceOn(int Index)
	{
		boolean result = false;
		if ((Index >= 0) && ((FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) > Index))
		{
			result = FPagesToPlaceOn[Index];
			return result;
		}
		else
		{
			throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
		}
	}

	/**
	 * Returns false at the first cleared flag, so [true, false, true] stops at index 1. An empty
	 * or null array has no cleared flag and yields true.
	 */
	public final boolean getShowOnAllPages()
	{
		boolean result = false;
		int i = 0;
		i = 0;
		while (i <= (FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) - 1)
		{
			if (!FPagesToPlaceOn[i])
			{
				result = false;
				return result;
			}
			i++;
		}
		result = true;

		return result;
	}

	/**
	 * Same bounds rule as the getter, so the array can never grow through this method.
	 */
	final void setPagesToPlaceOn(int Index, boolean Value)
	{
		if ((Index >= 0) && ((FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) > Index))
			FPagesToPlaceOn[Index] = Value;
		else
		{
			throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
		}
	}

	public final void setRotate(int Value)
	{
		// Java's remainder keeps the sign, so -90 stays -90 here and the next step lifts it to
		// 270. 450 becomes 90 and 720 becomes 0, while 45 reaches the default branch and throws.
		Value %= 360;
		if (Value < 0)
			Value += 360;
		switch (Value)
		{
			case 0:
			case 90:
			case 180:
			case 270:
				FRotate = Value;
				break;
			default:
				throw new EElPDFError(720900, "The number of degrees must be a multiple of 90.");
		}
	}

	public final void setShowOnAllPages(boolean Value)
	{
		int firstPageToPlaceOn = 0;
		int i = 0;
		if (!Value)
		{
			// keep only the first selected page, or the first page if none was selected
			firstPageToPlaceOn = -1;
			i = 0;
			while (i <= (FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) - 1)
			{
				// Every flag after the first set one is cleared, and clearing earlier unset flags
				// changes nothing. [false, true, true] becomes [false, true, false].
				if ((firstPageToPlaceOn < 0) && (FPagesToPlaceOn[i]))
					firstPageToPlaceOn = i;
				else
					FPagesToPlaceOn[i] = false;
				i++;
			}
			// Runs only when no flag was set, so [false, false] becomes [true, false]. An empty
			// array stays empty.
			if ((firstPageToPlaceOn < 0) && ((FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) > 0))
				FPagesToPlaceOn[0] = true;
		}
		else
		{
			// Setting true marks every existing page; the array length is not changed.
			i = 0;
			while (i <= (FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) - 1)
			{
				FPagesToPlaceOn[i] = true;
				i++;
			}
		}
	}

	/**
	 * Returns true as soon as a second set flag is met: [false, true, false, true] returns at
	 * index 3 after counting index 1. Zero or one set flag, or an empty array, gives false.
	 */
	final boolean showOnMoreThanOnePage()
	{
		boolean result = false;
		int i = 0;
		int pageCount = 0;
		pageCount = 0;
		i = 0;
		while (i <= (FPagesToPlaceOn != null ? FPagesToPlaceOn.length : 0) - 1)
		{
			if (FPagesToPlaceOn[i])
			{
				if (pageCount > 0)
				{
					result = true;
					return result;
				}
				pageCount++;
			}
			i++;
		}
		result = false;

		return result;
	}

	/**
	 * Fills in the defaults that drawing starts from: the print and locked flags, every automatic
	 * layout option on, a 70 by 70 size, fixed font sizes, a stretch of 66 on both axes, default
	 * captions, and empty lists, texts and custom appearance.
	 */
	public TElPDFSignatureWidgetProps(TElPDFSignature Owner)
	{
		FOnConvertStringToAnsi = new TSBPDFConvertStringToAnsiEvent();
		FOnLookupGlyphName = new TSBPDFLookupGlyphNameEvent();
		FOnLookupGlyphWidth = new TSBPDFLookupGlyphWidthEvent();
		FOwner = Owner;
		FPrint = true;
		FLocked = true;
		FNoZoom = false;
		FNoRotate = false;
		FNoView = false;
		FReadOnly = false;
		FToggleNoView = false;
		FLockedContents = false;
		FHeader = SBStrUtils.EmptyString;
		FSignerInfo = SBStrUtils.EmptyString;
		FAlgoInfo = SBStrUtils.EmptyString;
		FAutoAdjustEncoding = true;
		FAutoText = true;
		FAutoFontSize = true;
		FAutoSize = true;
		FAutoPos = true;
		FAutoStretchBackground = true;
		FShowTimestamp = true;

		FWidth = 70;
		FHeight = 70;
		FOffsetX = 0;
		FOffsetY = 0;
		FTitleFontSize = 8.77;
		FTimestampFontSize = 4.89;
		FSectionTitleFontSize = 7;
		FSectionTextFontSize = 5;
		FBackground = new TElPDFImage();
		FBackgroundStyle = TSBPDFWidgetBackgroundStyle.pbsDefault;
		FStretchX = 66;
		FStretchY = 66;
		FRotate = 0;
		FSignerCaption = "Signer:";
		FAlgorithmCaption = "Public key:";
		FDateCaptionFormat = SBStrUtils.EmptyString;
		FCustomAppearance = new byte[0];
		FIgnoreExistingAppearance = false;
		FFontList = new ArrayList();
		FFontObjectList = new ArrayList();
		FImageList = new ArrayList();
		// The page array is sized from the owner's owner page info count only when both links
		// exist; otherwise the widget starts with no pages to place on.
		if ((FOwner == null) || (FOwner.FOwner == null))
			FPagesToPlaceOn = new boolean[0];
		else
			FPagesToPlaceOn = new boolean[FOwner.FOwner.getPageInfoCount()];
		FSaveStringsInUnicodeEncoding = false;
		FCustomText = new TElPDFSignatureWidgetTextList();
		FHideDefaultText = false;
		FCompressWidgetData = false;
		FCustomBackgroundContentStream = SBStrUtils.EmptyString;

		FShowVisualStatus = false;
		FCustomVisualStatusMatrix = SBStrUtils.EmptyString;

		FSigningTime = SBUtils.emptyDateTime();
	}

	@Override
	public void Destroy()
	{
		// Each free or release helper receives a one-element array so it can replace the slot, and
		// the slot is then copied back into the field.
		Object[] o1 = new Object[] { FCustomText };
		SBUtils.freeAndNil(o1);
		FCustomText = (TElPDFSignatureWidgetTextList)o1[0];
		Object[] o2 = new Object[] { FBackground };
		SBUtils.freeAndNil(o2);
		FBackground = (TElPDFImage)o2[0];
		// The fonts are cleared before their list is freed, so each font is freed while the list
		// still holds it; the font objects and images below follow the same order.
		clearFonts();
		Object[] o3 = new Object[] { FFontList };
		SBUtils.freeAndNil(o3);
		FFontList = (ArrayList)o3[0];
		clearFontObjects();
		Object[] o4 = new Object[] { FFontObjectList };
		SBUtils.freeAndNil(o4);
		FFontObjectList = (ArrayList)o4[0];
		clearImages();
		Object[] o5 = new Object[] { FImageList };
		SBUtils.freeAndNil(o5);
		FImageList = (ArrayList)o5[0];
		String[] s6 = new String[] { FHeader };
		SBUtils.releaseString(s6);
		FHeader = s6[0];
		String[] s7 = new String[] { FSignerInfo };
		SBUtils.releaseString(s7);
		FSignerInfo = s7[0];
		String[] s8 = new String[] { FAlgoInfo };
		SBUtils.releaseString(s8);
		FAlgoInfo = s8[0];
		String[] s9 = new String[] { FSignerCaption };
		SBUtils.releaseString(s9);
		FSignerCaption = s9[0];
		String[] s10 = new String[] { FAlgorithmCaption };
		SBUtils.releaseString(s10);
		FAlgorithmCaption = s10[0];
		String[] s11 = new String[] { FDateCaptionFormat };
		SBUtils.releaseString(s11);
		FDateCaptionFormat = s11[0];
		byte[][] b1 = new byte[][] { FCustomAppearance };
		SBUtils.releaseArray(b1);
		FCustomAppearance = b1[0];
		boolean[][] z1 = new boolean[][] { FPagesToPlaceOn };
		SBUtils.releaseArray(z1);
		FPagesToPlaceOn = z1[0];
		String[] s12 = new String[] { FCustomBackgroundContentStream };
		SBUtils.releaseString(s12);
		FCustomBackgroundContentStream = s12[0];
		String[] s13 = new String[] { FCustomVisualStatusMatrix };
		SBUtils.releaseString(s13);
		FCustomVisualStatusMatrix = s13[0];
		// Runs after every field of this class is released, so the base class destroy comes last.
		super.Destroy();
	}

	/**
	 * Adding a CID font switches strings to Unicode and turns off automatic encoding adjustment.
	 * Adding a non-CID font afterwards does not undo this, but the setters still can.
	 */
	public final void addFont(TElPDFCustomFont Font)
	{
		FFontList.add(Font);
		if (Font instanceof TElPDFCIDFont)
		{
			FSaveStringsInUnicodeEncoding = true;
			FAutoAdjustEncoding = false;
		}
	}

	public final void addFontObject(TElPDFCustomFontObject FontObject)
	{
		FFontObjectList.add(FontObject);
	}

	public final void addImage(TElPDFImage Image)
	{
		FImageList.add(Image);
	}

	/**
	 * Adds the image and also queues drawing commands for it as a new custom text entry, placing
	 * the image at X, Y scaled to SizeX by SizeY.
	 */
	public final void addImage(TElPDFImage Image, double X, double Y, double SizeX, double SizeY)
	{
		int k = 0;
		int i = 0;
		FImageList.add(Image);
		String resourceName = Image.getResourceName();
		// A null resource name counts as empty, so the image gets a generated name in both cases.
		i = (resourceName == null) ? 0 : resourceName.length();
		if (i == 0)
		{
			String s1 = "";
			// The name is "ImgRes" followed by a random number below 1000000000, and masking with
			// 0xffffffffL reads the value as unsigned before it is turned into text.
			s1 += "ImgRes" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(1000000000) & 0xffffffffL);
			Image.setResourceName(s1);
		}
		// k is the index of the freshly added entry, and only that entry receives the image's
		// data.
		k = getCustomText().add();
		// The fragment is the PDF operator sequence q, matrix cm, /name Do, Q. It saves the
		// graphics state, applies the matrix built from size and position, draws the named image
		// resource, then restores the state. For an image named ImgRes5 it reads "q <matrix> cm
		// /ImgRes5 Do Q" ending in CRLF.
		getCustomText().getTextData(k).setCustomData(SBStrUtils.format("q %s cm /%s Do Q\r\n", new Object[] { SBPDF.formatTransformationMatrix(SizeX, SizeY, X, Y), Image.getResourceName() }));
	}

	/**
	 * Frees each font, nulls its slot, then empties the list, so nothing in the list still points
	 * at a freed font. clearFontObjects and clearImages below do the same for their lists.
	 */
	public final void clearFonts()
	{
		int i = 0;
		i = 0;
		while (i <= FFontList.getCount() - 1)
		{
			((TElPDFCustomFont)FFontList.getItem(i)).Free();
			FFontList.setItem(i, null);
			i++;
		}
		FFontList.clear();
	}

	public final void clearFontObjects()
	{
		int i = 0;
		i = 0;
		while (i <= FFontObjectList.getCount() - 1)
		{
			((TElPDFCustomFontObject)FFontObjectList.getItem(i)).Free();
			FFontObjectList.setItem(i, null);
			i++;
		}
		FFontObjectList.clear();
	}

	public final void clearImages()
	{
		int i = 0;
		i = 0;
		while (i <= FImageList.getCount() - 1)
		{
			((TElPDFImage)FImageList.getItem(i)).Free();
			FImageList.setItem(i, null);
			i++;
		}
		FImageList.clear();
	}

	public String getAlgorithmInfo()
	{
		String result = "";
		result = FAlgoInfo;
		return result;
	}

	public void setAlgorithmInfo(String value)
	{
		FAlgoInfo = value;
	}

	public boolean getAutoAdjustEncoding()
	{
		boolean result = false;
		result = FAutoAdjustEncoding;
		return result;
	}

	public void setAutoAdjustEncoding(boolean value)
	{
		FAutoAdjustEncoding = value;
	}

	public boolean getAutoText()
	{
		boolean result = false;
		result = FAutoText;
		return result;
	}

	public void setAutoText(boolean value)
	{
		FAutoText = value;
	}

	public boolean getAutoFontSize()
	{
		boolean result = false;
		result = FAutoFontSize;
		return result;
	}

	public void setAutoFontSize(boolean value)
	{
		FAutoFontSize = value;
	}

	public boolean getAutoSize()
	{
		boolean result = false;
		result = FAutoSize;
		return result;
	}

	public void setAutoSize(boolean value)
	{
		FAutoSize = value;
	}

	public boolean getAutoPos()
	{
		boolean result = false;
		result = FAutoPos;
		return result;
	}

	public void setAutoPos(boolean value)
	{
		FAutoPos = value;
	}

	public boolean getAutoStretchBackground()
	{
		boolean result = false;
		result = FAutoStretchBackground;
		return result;
	}

	public void setAutoStretchBackground(boolean value)
	{
		FAutoStretchBackground = value;
	}

	public String getHeader()
	{
		String result = "";
		result = FHeader;
		return result;
	}

	public void setHeader(String value)
	{
		FHeader = value;
	}

	public int getHeight()
	{
		int result = 0;
		result = FHeight;
		return result;
	}

	public void setHeight(int value)
	{
		FHeight = value;
	}

	public boolean getLocked()
	{
		boolean result = false;
		result = FLocked;
		return result;
	}

	public void setLocked(boolean value)
	{
		FLocked = value;
	}

	public boolean getLockedContents()
	{
		boolean result = false;
		result = FLockedContents;
		return result;
	}

	public void setLockedContents(boolean value)
	{
		FLockedContents = value;
	}

	public boolean getNoRotate()
	{
		boolean result = false;
		result = FNoRotate;
		return result;
	}

	public void setNoRotate(boolean value)
	{
		FNoRotate = value;
	}

	public boolean getNoView()
	{
		boolean result = false;
		result = FNoView;
		return result;
	}

	public void setNoView(boolean value)
	{
		FNoView = value;
	}

	public boolean getNoZoom()
	{
		boolean result = false;
		result = FNoZoom;
		return result;
	}

	public void setNoZoom(boolean value)
	{
		FNoZoom = value;
	}

	public boolean getPrint()
	{
		boolean result = false;
		result = FPrint;
		return result;
	}

	public void setPrint(boolean value)
	{
		FPrint = value;
	}

	public boolean getReadOnly()
	{
		boolean result = false;
		result = FReadOnly;
		return result;
	}

	public void setReadOnly(boolean value)
	{
		FReadOnly = value;
	}

	public boolean getToggleNoView()
	{
		boolean result = false;
		result = FToggleNoView;
		return result;
	}

	public void setToggleNoView(boolean value)
	{
		FToggleNoView = value;
	}

	public boolean getShowTimestamp()
	{
		boolean result = false;
		result = FShowTimestamp;
		return result;
	}

	public void setShowTimestamp(boolean value)
	{
		FShowTimestamp = value;
	}

	public String getSignerInfo()
	{
		String result = "";
		result = FSignerInfo;
		return result;
	}

	public void setSignerInfo(String value)
	{
		FSignerInfo = value;
	}

	public int getWidth()
	{
		int result = 0;
		result = FWidth;
		return result;
	}

	public void setWidth(int value)
	{
		FWidth = value;
	}

	public int getOffsetX()
	{
		int result = 0;
		result = FOffsetX;
		return result;
	}

	public void setOffsetX(int value)
	{
		FOffsetX = value;
	}

	public int getOffsetY()
	{
		int result = 0;
		result = FOffsetY;
		return result;
	}

	public void setOffsetY(int value)
	{
		FOffsetY = value;
	}

	public double getTitleFontSize()
	{
		double result = 0;
		result = FTitleFontSize;
		return result;
	}

	public void setTitleFontSize(double value)
	{
		FTitleFontSize = value;
	}

	public double getTimestampFontSize()
	{
		double result = 0;
		result = FTimestampFontSize;
		return result;
	}

	public void setTimestampFontSize(double value)
	{
		FTimestampFontSize = value;
	}

	public double getSectionTitleFontSize()
	{
		double result = 0;
		result = FSectionTitleFontSize;
		return result;
	}

	public void setSectionTitleFontSize(double value)
	{
		FSectionTitleFontSize = value;
	}

	public double getSectionTextFontSize()
	{
		double result = 0;
		result = FSectionTextFontSize;
		return result;
	}

	public void setSectionTextFontSize(double value)
	{
		FSectionTextFontSize = value;
	}

	/**
	 * Has no setter, so the background object created in the constructor lives until Destroy frees
	 * it.
	 */
	public TElPDFImage getBackground()
	{
		TElPDFImage result = null;
		result = FBackground;
		return result;
	}

	public TSBPDFWidgetBackgroundStyle getBackgroundStyle()
	{
		TSBPDFWidgetBackgroundStyle result = TSBPDFWidgetBackgroundStyle.pbsDefault;
		result = FBackgroundStyle;
		return result;
	}

	public void setBackgroundStyle(TSBPDFWidgetBackgroundStyle value)
	{
		FBackgroundStyle = value;
	}

	public double getStretchX()
	{
		double result = 0;
		result = FStretchX;
		return result;
	}

	public void setStretchX(double value)
	{
		FStretchX = value;
	}

	public double getStretchY()
	{
		double result = 0;
		result = FStretchY;
		return result;
	}

	public void setStretchY(double value)
	{
		FStretchY = value;
	}

	public int getRotate()
	{
		int result = 0;
		result = FRotate;
		return result;
	}

	public String getSignerCaption()
	{
		String result = "";
		result = FSignerCaption;
		return result;
	}

	public void setSignerCaption(String value)
	{
		FSignerCaption = value;
	}

	public String getAlgorithmCaption()
	{
		String result = "";
		result = FAlgorithmCaption;
		return result;
	}

	public void setAlgorithmCaption(String value)
	{
		FAlgorithmCaption = value;
	}

	public String getDateCaptionFormat()
	{
		String result = "";
		result = FDateCaptionFormat;
		return result;
	}

	public void setDateCaptionFormat(String value)
	{
		FDateCaptionFormat = value;
	}

	/**
	 * Returns the stored array itself, so changes to it by the caller reach this object. The
	 * setter likewise keeps the caller's array.
	 */
	public byte[] getCustomAppearance()
	{
		byte[] result = new byte[0];
		result = FCustomAppearance;
		return result;
	}

	public void setCustomAppearance(byte[] value)
	{
		FCustomAppearance = value;
	}

	/**
	 * Callers add and edit entries through the returned list, and addImage relies on the same
	 * instance.
	 */
	public TElPDFSignatureWidgetTextList getCustomText()
	{
		TElPDFSignatureWidgetTextList result = null;
		result = FCustomText;
		return result;
	}

	public boolean getHideDefaultText()
	{
		boolean result = false;
		result = FHideDefaultText;
		return result;
	}

	public void setHideDefaultText(boolean value)
	{
		FHideDefaultText = value;
	}

	public boolean getCompressWidgetData()
	{
		boolean result = false;
		result = FCompressWidgetData;
		return result;
	}

	public void setCompressWidgetData(boolean value)
	{
		FCompressWidgetData = value;
	}

	public String getCustomBackgroundContentStream()
	{
		String result = "";
		result = FCustomBackgroundContentStream;
		return result;
	}

	public void setCustomBackgroundContentStream(String value)
	{
		FCustomBackgroundContentStream = value;
	}

	public boolean getShowVisualStatus()
	{
		boolean result = false;
		result = FShowVisualStatus;
		return result;
	}

	public void setShowVisualStatus(boolean value)
	{
		FShowVisualStatus = value;
	}

	public String getCustomVisualStatusMatrix()
	{
		String result = "";
		result = FCustomVisualStatusMatrix;
		return result;
	}

	public void setCustomVisualStatusMatrix(String value)
	{
		FCustomVisualStatusMatrix = value;
	}

	public Date getSigningTime()
	{
		Date result = null;
		result = FSigningTime;
		return result;
	}

	public void setSigningTime(Date value)
	{
		FSigningTime = value;
	}

	public boolean getIgnoreExistingAppearance()
	{
		boolean result = false;
		result = FIgnoreExistingAppearance;
		return result;
	}

	public void setIgnoreExistingAppearance(boolean value)
	{
		FIgnoreExistingAppearance = value;
	}

	/**
	 * Public wrapper over the package-private getter, with the same bounds check and error.
	 */
	public final boolean tElPDFSignatureWidgetProps$PagesToPlaceOn$public$getter$744(int Index)
	{
		boolean result = false;
		result = getPagesToPlaceOn(Index);
		return result;
	}

	/**
	 * Public wrapper over the package-private setter, with the same bounds check and error.
	 */
	public final void tElPDFSignatureWidgetProps$PagesToPlaceOn$public$setter$745(int Index, boolean Value)
	{
		setPagesToPlaceOn(Index, Value);
	}

	public boolean getSaveStringsInUnicodeEncoding()
	{
		boolean result = false;
		result = FSaveStringsInUnicodeEncoding;
		return result;
	}

	public void setSaveStringsInUnicodeEncoding(boolean value)
	{
		FSaveStringsInUnicodeEncoding = value;
	}

	/**
	 * Builds a new handler and copies the stored one into it, so changing the returned object
	 * leaves this widget's handler as it was. The other two event getters work the same way.
	 */
	public TSBPDFConvertStringToAnsiEvent getOnConvertStringToAnsi()
	{
		TSBPDFConvertStringToAnsiEvent result = new TSBPDFConvertStringToAnsiEvent();
		FOnConvertStringToAnsi.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given handler into the object already held rather than replacing the field, so
	 * the field keeps the same instance. The other two event setters work the same way.
	 */
	public void setOnConvertStringToAnsi(TSBPDFConvertStringToAnsiEvent value)
	{
		value.fpcDeepCopy(FOnConvertStringToAnsi);
	}

	public TSBPDFLookupGlyphNameEvent getOnLookupGlyphName()
	{
		TSBPDFLookupGlyphNameEvent result = new TSBPDFLookupGlyphNameEvent();
		FOnLookupGlyphName.fpcDeepCopy(result);
		return result;
	}

	public void setOnLookupGlyphName(TSBPDFLookupGlyphNameEvent value)
	{
		value.fpcDeepCopy(FOnLookupGlyphName);
	}

	public TSBPDFLookupGlyphWidthEvent getOnLookupGlyphWidth()
	{
		TSBPDFLookupGlyphWidthEvent result = new TSBPDFLookupGlyphWidthEvent();
		FOnLookupGlyphWidth.fpcDeepCopy(result);
		return result;
	}

	public void setOnLookupGlyphWidth(TSBPDFLookupGlyphWidthEvent value)
	{
		value.fpcDeepCopy(FOnLookupGlyphWidth);
	}

	/**
	 * Creates only the three handler objects and leaves every other field at its Java default, so
	 * the lists, strings, background and page array are null.
	 */
	public TElPDFSignatureWidgetProps()
	{
		FOnConvertStringToAnsi = new TSBPDFConvertStringToAnsiEvent();
		FOnLookupGlyphName = new TSBPDFLookupGlyphNameEvent();
		FOnLookupGlyphWidth = new TSBPDFLookupGlyphWidthEvent();
	}
}
