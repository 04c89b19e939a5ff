/*
 * Holds one image's encoded bytes, size, colour settings and optional masking, and writes them
 * into an opened PDF document as an image XObject stream. setImageType overwrites the colour space
 * and bits per component, so explicit calls to setColorSpaceType or setBitsPerComponent must come
 * after it. addToDocument checks how the image type and mask fit together and builds the stream
 * dictionary. It writes a non-empty mask image first, so that a reference to it can go under Mask,
 * then stores the numbers the document assigns back into FObjNum and FGenNum. Colour-key ranges
 * are kept as a flat list of (min, max) integer pairs.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * TElPDFImage type declaration
 */
public class TElPDFImage extends TObject
{

    /**
     * the image's object number in the document
     */
    protected int FObjNum;
    /**
     * the image's generation number in the document
     */
    protected int FGenNum;

    /**
     * The ordinal of this type selects the filter, stencil handling and compression in
     * addToDocument.
     */
    protected TSBPDFImageType FImageType;

    /**
     * Written as the stream body unchanged. When a mask image has no bytes here, addToDocument
     * ignores that mask.
     */
    protected byte[] FData;

    protected int FWidth;

    protected int FHeight;
    /**
     * GetMaskImage is an alphamask description for the image
     */
    protected TElPDFImage FMaskImage;

    protected String FResourceName;

    /**
     * pairs of (min, max) color component values
     */
    protected ArrayList FMaskColorComponents;
    
    /**
     * Zero means no BitsPerComponent entry is written, except for type ordinal 1, which gets 8.
     */
    protected int FBitsPerComponent;
    
    protected TSBPDFColorSpaceType FColorSpaceType;
    
    protected boolean FInterpolate;
    
    public TElPDFImage()
    {
        super();
        FObjNum = 0;
        FGenNum = 0;
        FImageType = TSBPDFImageType.pitJPEG2000;
        FColorSpaceType = TSBPDFColorSpaceType.pcstNone;
        FBitsPerComponent = 0;
        FResourceName = SBStrUtils.EmptyString;
        FInterpolate = false;
        FMaskColorComponents = null;
        FMaskImage = null;
        // The one-element holder passes FData by reference so setLength can replace it, and the
        // result is read back.
        byte[][] a0 = new byte[1][];
        a0[0] = FData;
        SBUtils.setLength(a0, 0);
        FData = a0[0];
        FWidth = 0;
        FHeight = 0;
    }

    @Override
    public void Destroy()
    {
        // Each helper receives a one-element holder so it can clear the field, and the cleared
        // value is copied back. The mask image and the range list are freed here together with
        // this object.
        Object[] a0 = new Object[1];
        a0[0] = FMaskImage;
        SBUtils.freeAndNil(a0);
        FMaskImage = ((TElPDFImage) (a0[0]));
    	
    	Object[] a1 = new Object[1];
        a1[0] = FMaskColorComponents;
        SBUtils.freeAndNil(a1);
        FMaskColorComponents = ((ArrayList) (a1[0]));
    	
    	String[] s0 = new String[1];
    	s0[0] = FResourceName;
    	SBUtils.releaseString(s0);
    	FResourceName = s0[0]; 
    	
    	byte[][] a2 = new byte[1][]; 
    	a2[0] = FData;
    	SBUtils.releaseArray(a2);
    	FData = a2[0];
    	
        super.Destroy();
    }

    /**
     * Returns the pair index of the new range, taken as element count divided by two before
     * appending. For example, with 2 pairs stored (count 4) it returns 2, and the list grows to 6
     * elements.
     */
    public final int addMaskColorComponent(int minCC, int maxCC)
    {
        int result;
        result = 0;
        if (FMaskColorComponents == null)
        {
            FMaskColorComponents = new ArrayList();
        }
        result = FMaskColorComponents.getCount()>>>1;
        FMaskColorComponents.add(Integer.valueOf(minCC));
        FMaskColorComponents.add(Integer.valueOf(maxCC));
        return result;
    }

    /**
     * Index counts pairs. It is doubled to an element position, and removing twice at that
     * position takes the min and then the max that shifts into its place. For example, Index 1
     * removes elements 2 and 3.
     */
    public final void deleteMaskColorComponent(int Index)
    {
        if (FMaskColorComponents == null || Index < 0 || (Index << 1) >= FMaskColorComponents.getCount())
            throw new EElPDFError(720899, "Index out of bounds (%d)", Index);

        Index <<= 1;
        FMaskColorComponents.removeAt(Index);
        FMaskColorComponents.removeAt(Index);
    }

    /**
     * A list that was never created reports zero pairs.
     */
    public final int getMaskColorComponentCount()
    {
        int result;
        result = 0;
        if (FMaskColorComponents == null)
            result = 0;
        else
            result = FMaskColorComponents.getCount()>>>1;

        return result;
    }

    /**
     * The min of pair Index is stored at element 2*Index.
     */
    protected final int getMaskColorComponentsMin(int Index)
    {
        int result;
    
        if (FMaskColorComponents == null || Index < 0 || (Index << 1) >= FMaskColorComponents.getCount())
        {
            throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
        }
    
        result = ((Number) (FMaskColorComponents.getItem(Index << 1))).intValue();
        return result;
    }
    
    /**
     * The max is stored at element 2*Index+1, and the bound is checked against that element.
     */
    protected final int getMaskColorComponentsMax(int Index)
    {
        int result;
    
        if (FMaskColorComponents == null || Index < 0 || ((Index << 1) + 1) >= FMaskColorComponents.getCount())
        {
            throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
        }
    
        result = ((Number) (FMaskColorComponents.getItem((Index << 1) + 1))).intValue();
        return result;
    }

    /**
     * Public pass-throughs to the protected min and max readers, with the same out-of-bounds
     * error.
     */
    public final int tElPDFImage$MaskColorComponentsMin$public$getter$145(int Index)
    {
        int result = 0;
        result = getMaskColorComponentsMin(Index);
        return result;
    }

    public final int tElPDFImage$MaskColorComponentsMax$public$getter$148(int Index)
    {
        int result = 0;
        result = getMaskColorComponentsMax(Index);
        return result;
    }

    /**
     * Ordinals 1 and 4 get an RGB colour space and every other ordinal gets none. Bits per
     * component become 0 for ordinal 0, 1 for stencil ordinals 2 and 3, and 8 otherwise.
     */
    public final void setImageType(TSBPDFImageType Value)
    {
        FImageType = Value;
    
        if (FImageType.fpcOrdinal() == 1 || FImageType.fpcOrdinal() == 4)
        {
            FColorSpaceType = TSBPDFColorSpaceType.pcstRGB;
        }
        else
        {
            FColorSpaceType = TSBPDFColorSpaceType.pcstNone;
        }
    
        if (getImageType().fpcOrdinal() == 0)
        {
            FBitsPerComponent = 0;
        }
        else if (getImageType().fpcOrdinal() == 2 || getImageType().fpcOrdinal() == 3)
        {
            /* stencil masks use one bit per component */
            FBitsPerComponent = 1;
        }
        else
        {
            FBitsPerComponent = 8;
        }

    }

    /**
     * Only type ordinals 0 to 4 are accepted. The method returns the indirect object that the
     * document creates for the finished stream.
     */
    protected final TElPDFIndirect addToDocument(TElPDFDocument Doc)
    {
        String s = "";
        TElPDFIndirect result;
        TElPDFStream ImageObj;
        TElPDFDictionary ImageDict;
        TElPDFArray arr;
        TElPDFIndirect indImage;
        result = null;
        ImageObj = null;
        ImageDict = null;
        arr = null;
        indImage = null;

        /* first, check if document is opened */
        if (!Doc.getOpened())
            throw new EElPDFError(720967, "Document is not opened");

        /* check for image type */
        if (!(FImageType.fpcOrdinal() == 0 || FImageType.fpcOrdinal() == 1 || FImageType.fpcOrdinal() == 4 || FImageType.fpcOrdinal() == 2 || FImageType.fpcOrdinal() == 3))
            throw new EElPDFError(720981, "Unsupported image type");

        // The pairing is checked only when a mask with data or at least one colour range exists.
        // The base image must then be ordinal 0, 1 or 4, and a mask image, if one exists, must be
        // stencil ordinal 2 or 3.
        if ((FMaskImage != null && (((FMaskImage.FData == null)?0:FMaskImage.FData.length)) > 0) || (FMaskColorComponents != null && FMaskColorComponents.getCount() > 0))
        {
            if (!((FImageType.fpcOrdinal() == 0 || FImageType.fpcOrdinal() == 1 || FImageType.fpcOrdinal() == 4) && (FMaskImage == null || (FMaskImage.FImageType.fpcOrdinal() == 2 || FMaskImage.FImageType.fpcOrdinal() == 3))))
                throw new EElPDFError(720982, "Unsupported mask image type");
        }

        /* create pdf object */
        ImageObj = SBPDFCore.createStream(Doc.FPDFFile);
        // Every image gets Type, Subtype, Width and Height entries, whatever its kind.
        ImageDict = ImageObj.getDict();
        SBPDFCore.addNameObjectToDictionary(ImageDict, "Type", "XObject");
        SBPDFCore.addNameObjectToDictionary(ImageDict, "Subtype", "Image");
        SBPDFCore.addIntObjectToDictionary(ImageDict, "Width", FWidth);
        SBPDFCore.addIntObjectToDictionary(ImageDict, "Height", FHeight);


        /* set filter */
        if (FImageType.fpcOrdinal() == 0)
            SBPDFCore.addNameObjectToDictionary(ImageDict, "Filter", "JPXDecode");

        if (FImageType.fpcOrdinal() == 1)
        {
            SBPDFCore.addNameObjectToDictionary(ImageDict, "Filter", "DCTDecode");
            // This entry is added only when the value is not positive, and the later BPC step adds
            // one only when it is positive, so exactly one BitsPerComponent entry is written.
            if (FBitsPerComponent <= 0)
                SBPDFCore.addIntObjectToDictionary(ImageDict, "BitsPerComponent", 8);
        }

        /* set colorspace */
        if (FColorSpaceType.fpcOrdinal() != 0)
        {
            // A colour space ordinal other than 1, 2 or 3 raises an error here.
            if (FColorSpaceType.fpcOrdinal() == 2)
                s = "DeviceRGB";
            else if (FColorSpaceType.fpcOrdinal() == 3)
                s = "DeviceCMYK";
            else if (FColorSpaceType.fpcOrdinal() == 1)
                s = "DeviceGray";
            else
                throw new EElPDFError(720983, "Unsupported color space type");

            SBPDFCore.addNameObjectToDictionary(ImageDict, "ColorSpace", s);
        }


        /* set BPC */
        if (FBitsPerComponent >  0)
            SBPDFCore.addIntObjectToDictionary(ImageDict, "BitsPerComponent", FBitsPerComponent);

        /* add interpolate setting */
        if (FInterpolate)
            SBPDFCore.addBooleanObjectToDictionary(ImageDict, "Interpolate", true);

        /* if image is a stencil mask */
        if (FImageType.fpcOrdinal() == 2 || FImageType.fpcOrdinal() == 3)
        {
            // The Decode array is [0 1] for ordinal 2 and [1 0] for ordinal 3; the second maps
            // sample values the inverse way.
            SBPDFCore.addBooleanObjectToDictionary(ImageDict, "ImageMask", true);

            arr = new TElPDFArray(Doc.FPDFFile);
            if (FImageType.fpcOrdinal() == 2)
            {
                SBPDFCore.addIntObjectToArray(arr, 0);
                SBPDFCore.addIntObjectToArray(arr, 1);
            }
            else
            {
                SBPDFCore.addIntObjectToArray(arr, 1);
                SBPDFCore.addIntObjectToArray(arr, 0);
            }

            arr.setRender(true);
            ImageDict.add(SBUtils.bytesOfString("Decode"), arr);
        }

        /* setup image mask, if present */
        if (FMaskImage != null && (((FMaskImage.FData == null)?0:FMaskImage.FData.length)) > 0)
        {
            // The mask image is added as its own indirect object before this one, and it takes
            // precedence over colour ranges when both are present.
            indImage = FMaskImage.addToDocument(Doc);
            SBPDFCore.addReferenceToDictionary(ImageDict, "Mask", Doc.createReference(indImage.getObjNumber(), indImage.getGenNumber()));
        }
        else if (FMaskColorComponents != null && FMaskColorComponents.getCount() >  0)
        {
            arr = new TElPDFArray(Doc.FPDFFile);
            // Ranges are copied in stored order: pairs (10,20) and (200,255) become [10 20 200
            // 255].
            for(int i = 0, __end_1 = FMaskColorComponents.getCount() - 1; i <= __end_1; i++)
                SBPDFCore.addIntObjectToArray(arr, ((Number) (FMaskColorComponents.getItem(i))).intValue());

            arr.setRender(true);
            ImageDict.add(SBUtils.bytesOfString("Mask"), arr);
        }

        ImageObj.setStream(FData);

        // Ordinals 4, 2 and 3 are compressed here. Ordinals 0 and 1 are stored as given under the
        // filter named above.
        if (FImageType.fpcOrdinal() == 4 || FImageType.fpcOrdinal() == 2 || FImageType.fpcOrdinal() == 3)
            SBPDFCore.compressStream(ImageObj, false);

        ImageDict.setRender(true);

    	// createIndirectObject receives the current numbers through one-element arrays, and
    	// whatever it leaves there is read back into the fields.
    	int[] objnum = new int[1];
    	int[] gennum = new int[1];
    	 
    	objnum[0] = FObjNum;
    	gennum[0] = FGenNum;
        result = Doc.createIndirectObject(ImageObj, objnum, gennum);
    	FObjNum = objnum[0];
    	FGenNum = gennum[0];
        
        return result;

    }

    public TSBPDFImageType getImageType()
    {
        TSBPDFImageType result = TSBPDFImageType.pitJPEG2000;
        result = FImageType;
        return result;
    }

    public byte[] getData()
    {
        byte[] result = new byte[0];
        result = FData;
        return result;
    }

    public void setData(byte[] Value)
    {
        FData = Value;
    }

    public int getWidth()
    {
        int result = 0;
        result = FWidth;
        return result;
    }

    public void setWidth(int Value)
    {
        FWidth = Value;
    }

    public int getHeight()
    {
        int result = 0;
        result = FHeight;
        return result;
    }

    public void setHeight(int Value)
    {
        FHeight = Value;
    }

    /**
     * Creates an empty mask on first access. Because a mask without data is skipped by
     * addToDocument, calling this getter alone adds no Mask entry.
     */
    public final TElPDFImage getMaskImage()
    {
        TElPDFImage result;
        if (FMaskImage == null)
            FMaskImage = new TElPDFImage();

        result = FMaskImage;
        return result;
    }

    public int getBitsPerComponent()
    {
        int result = 0;
        result = FBitsPerComponent;
        return result;
    }

    public void setBitsPerComponent(int Value)
    {
        FBitsPerComponent = Value;
    }

    public TSBPDFColorSpaceType getColorSpaceType()
    {
        TSBPDFColorSpaceType result = TSBPDFColorSpaceType.pcstNone;
        result = FColorSpaceType;
        return result;
    }

    public void setColorSpaceType(TSBPDFColorSpaceType Value)
    {
        FColorSpaceType = Value;
    }

    public boolean getInterpolate()
    {
        boolean result = false;
        result = FInterpolate;
        return result;
    }

    public void setInterpolate(boolean Value)
    {
        FInterpolate = Value;
    }

    public String getResourceName()
    {
        String result = "";
        result = FResourceName;
        return result;
    }

    public void setResourceName(String Value)
    {
        FResourceName = Value;
    }

	/**
	 * Runs the empty typed-constant helper once when the class loads.
	 */
	static 
	{

		fpc_init_typed_consts_helper();
	}


    public static void fpc_init_typed_consts_helper() 
    {
    }


}
