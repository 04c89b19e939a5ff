package ObnoRix.PDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFDocument extends TSBBaseObject {
    protected TElPDFFile FPDFFile;

// Creates the form XObject stream used as the normal appearance of a signature widget.
public static final TElPDFStream $createSignatureWidgetAppearance$5497$$createSignatureWidgetAppearance$5497$createNStream($SBPDF$$_fpc_nestedvars$3426 scope)
{
    // The stream is a Form XObject with an identity Matrix and a 100 by 100 BBox at the origin, so
    // its content is drawn in unscaled units within that box.
    TElPDFStream result = null;
    TElPDFDictionary Resources = null;
    TElPDFArray Matrix = null;
    TElPDFArray BBox = null;
    TElPDFArray ProcSet = null;
    result = SBPDFCore.createStream(scope.$parentfp.$self.FPDFFile);
    SBPDFCore.addNameObjectToDictionary(result.getDict(), "Subtype", "Form");
    Matrix = new TElPDFArray(scope.$parentfp.$self.FPDFFile);
    // The six values 1 0 0 1 0 0 form the identity transformation matrix.
    SBPDFCore.addRealObjectToArray(Matrix, 1.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    SBPDFCore.addRealObjectToArray(Matrix, 1.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    SBPDFCore.addRealObjectToArray(Matrix, 0.0);
    result.getDict().add(SBUtils.bytesOfString("Matrix"), Matrix);
    SBPDFCore.addNameObjectToDictionary(result.getDict(), "Type", "XObject");
    BBox = new TElPDFArray(scope.$parentfp.$self.FPDFFile);
    SBPDFCore.addRealObjectToArray(BBox, 0.0);
    SBPDFCore.addRealObjectToArray(BBox, 0.0);
    SBPDFCore.addRealObjectToArray(BBox, 100.0);
    SBPDFCore.addRealObjectToArray(BBox, 100.0);
    result.getDict().add(SBUtils.bytesOfString("BBox"), BBox);
    SBPDFCore.addIntObjectToDictionary(result.getDict(), "FormType", 1);
    Resources = new TElPDFDictionary(scope.$parentfp.$self.FPDFFile);
    Resources.setRender(true);
    result.getDict().add(SBUtils.bytesOfString("Resources"), Resources);
    // The ProcSet array holds only the PDF procedure set.
    ProcSet = new TElPDFArray(scope.$parentfp.$self.FPDFFile);
    SBPDFCore.addNameObjectToArray(ProcSet, "PDF");
    Resources.add(SBUtils.bytesOfString("ProcSet"), ProcSet);
    return result;
}

public static final void $preCalculateSignatures$3913$createInvisibleSignatureWidgetAppearance($SBPDF$$_fpc_nestedvars$1464 scope, TElPDFDictionary V)
{
    TElPDFDictionary AP = null;

    AP = new TElPDFDictionary(scope.$self.FPDFFile);
    AP.setRender(true);
    // Any existing AP entry is removed first, so V ends up with only the new empty appearance
    // dictionary and the widget draws nothing.
    if (V.getItemByName("AP") != null)
        V.removeItemByName("AP");
    V.add(SBUtils.bytesOfString("AP"), AP);
}

// Generate a unique signature name.
public static final String $preCalculateSignatures$3913$generateSignatureName($SBPDF$$_fpc_nestedvars$1464 scope)
{
	String result = "";
	String name = "";
	int index = 0;
	
	try
	{
		// Candidates are tried as Signature1, Signature2 and so on. If Signature1 and Signature2
		// are already in FUsedSignatureNames, the result is Signature3.
		index = 1;
		// The loop ends only when it finds a free name. Recording that name means later calls
		// never return it again.
		while (true)
		{
			name = "Signature" + SBStrUtils.intToStr(index);
			if (scope.$self.FUsedSignatureNames.indexOf(name) == -1)
			{
				result = name;
				scope.$self.FUsedSignatureNames.add(name);
				return result;
			}
			index++;
		}
	}
	finally
	{
		String[] nameRef = new String[] { name };
		SBUtils.releaseString(nameRef);
		name = nameRef[0];
	}
}

// Adds a default appearance string and default resources (Helvetica and
// ZapfDingbats fonts with their encoding) to the form dictionary when missing.
public static final void $preCalculateSignatures$3913$setupAcrobatWorkaroundForSignature($SBPDF$$_fpc_nestedvars$1464 scope, TElPDFDictionary FormDict)
{
	TElPDFDictionary Field = null;
	TElPDFDictionary SubField = null;
	TElPDFArray Diff = null;
	int objNum1 = 0;
	int objNum2 = 0;
	int objNum3 = 0;
	int genNum1 = 0;
	int genNum2 = 0;
	int genNum3 = 0;
	objNum1 = 0;
	objNum2 = 0;
	objNum3 = 0;
	genNum1 = 0;
	genNum2 = 0;
	genNum3 = 0;
	byte[] defaultAppearance = SBPDFCore.getStringObjectFromDictionary(FormDict, "DA", false);
	// A null DA and a zero-length DA are both treated as missing.
	if ((defaultAppearance != null ? defaultAppearance.length : 0) == 0)
		SBPDFCore.addStringObjectToDictionary(FormDict, "DA", SBUtils.bytesOfString("/Helv 0 Tf 0 g "), TPDFStringEncoding.seBinary);
	if (SBPDFCore.getDictionaryObjectFromDictionary(FormDict, "DR", false) == null)
	{
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Encoding");
		Diff = new TElPDFArray(scope.$self.FPDFFile);
		Diff.setRender(true);
		// The Differences array is left empty.
		Field.add(SBUtils.bytesOfString("Differences"), Diff);
		Field.setRender(true);
		// createIndirectObject returns the new object and generation numbers through these
		// one-element arrays.
		int[] objNumRef = new int[] { objNum1 };
		int[] genNumRef = new int[] { genNum1 };
		scope.$self.createIndirectObject(Field, objNumRef, genNumRef);
		objNum1 = objNumRef[0];
		genNum1 = genNumRef[0];
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(Field, "Subtype", "Type1");
		SBPDFCore.addNameObjectToDictionary(Field, "Name", "Helv");
		SBPDFCore.addNameObjectToDictionary(Field, "BaseFont", "Helvetica");
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Font");
		Field.add(SBUtils.bytesOfString("Encoding"), scope.$self.createReference(objNum1, genNum1));
		Field.setRender(true);
		objNumRef = new int[] { objNum2 };
		genNumRef = new int[] { genNum2 };
		scope.$self.createIndirectObject(Field, objNumRef, genNumRef);
		objNum2 = objNumRef[0];
		genNum2 = genNumRef[0];
		// Unlike Helv, the ZaDb font gets no Encoding entry.
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(Field, "Subtype", "Type1");
		SBPDFCore.addNameObjectToDictionary(Field, "Name", "ZaDb");
		SBPDFCore.addNameObjectToDictionary(Field, "BaseFont", "ZapfDingbats");
		SBPDFCore.addNameObjectToDictionary(Field, "Type", "Font");
		Field.setRender(true);
		objNumRef = new int[] { objNum3 };
		genNumRef = new int[] { genNum3 };
		scope.$self.createIndirectObject(Field, objNumRef, genNumRef);
		objNum3 = objNumRef[0];
		genNum3 = genNumRef[0];
		// DR maps the names Helv and ZaDb to the two font objects. The names match the /Helv used
		// in the default DA string.
		Field = new TElPDFDictionary(scope.$self.FPDFFile);
		SubField = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addReferenceToDictionary(SubField, "Helv", scope.$self.createReference(objNum2, genNum2));
		SBPDFCore.addReferenceToDictionary(SubField, "ZaDb", scope.$self.createReference(objNum3, genNum3));
		SubField.setRender(true);
		Field.add(SBUtils.bytesOfString("Font"), SubField);
		SubField = new TElPDFDictionary(scope.$self.FPDFFile);
		SBPDFCore.addReferenceToDictionary(SubField, "PDFDocEncoding", scope.$self.createReference(objNum1, genNum1));
		SubField.setRender(true);
		Field.add(SBUtils.bytesOfString("Encoding"), SubField);
		Field.setRender(true);
		((TElPDFDictionary) scope.AcroForm).add(SBUtils.bytesOfString("DR"), Field);
	}
}

// Gives every other page that shares this page's Annots array its own copy of that array.
public static final void $preCalculateSignatures$3913$excludeDuplicateAnnotsReferences($SBPDF$$_fpc_nestedvars$1464 scope, TElPDFObject page)
{
        TElPDFObject currPage = null;
        TElPDFObject newAnnots = null;
        TElPDFObject baseAnnots = null;
        TElPDFObject pageAnnots = null;
        TElPDFArray baseAnnotsArr = null;
        int ObjNum = 0;
        int GenNum = 0;
        int pageIndex = 0;
        int annotIndex = 0;
        // Nothing happens unless the page is indirect and its Annots entry is a reference to an
        // indirect array.
        if (page instanceof TElPDFIndirect)
        {
                ObjNum = 0;
                GenNum = 0;
                baseAnnots = ((TElPDFDictionary)((TElPDFIndirect)page).getObj()).getItemByName("Annots");
                if ((baseAnnots != null) && (baseAnnots instanceof TElPDFRef))
                {
                        baseAnnots = ((TElPDFRef)baseAnnots).getObj();
                        if ((baseAnnots != null) && (((TElPDFIndirect)baseAnnots).getObj() instanceof TElPDFArray))
                        {
                                baseAnnotsArr = (TElPDFArray)((TElPDFIndirect)baseAnnots).getObj();
                                for (pageIndex = 0; pageIndex <= scope.$self.getPageInfoCount() - 1; pageIndex++)
                                {
                                        currPage = scope.$self.getPageInfo(pageIndex).FPageObj;
                                        // The parent of FPageObj is compared and edited here, not
                                        // FPageObj itself.
                                        currPage = currPage.getParent();
                                        // The page in scope.Page keeps the original array. Every
                                        // other page whose Annots resolves to the same object gets
                                        // a copy.
                                        if (!(scope.Page == currPage) && currPage instanceof TElPDFIndirect)
                                        {
                                                pageAnnots = ((TElPDFDictionary)(((TElPDFIndirect)currPage).getObj())).getItemByName("Annots");
                                                // Sharing is detected by object identity of the
                                                // resolved array, not by comparing contents.
                                                if ((pageAnnots != null) && (pageAnnots instanceof TElPDFRef) && (((TElPDFRef)pageAnnots).getObj() == baseAnnots))
                                                {
                                                        // The copy holds new references to the same
                                                        // annotation objects, so the annotations themselves
                                                        // are still shared. Entries that are not references
                                                        // are dropped.
                                                        newAnnots = new TElPDFArray(scope.$self.FPDFFile);
                                                        for (annotIndex = 0; annotIndex <= baseAnnotsArr.getCount() - 1; annotIndex++)
                                                        {
                                                                if (baseAnnotsArr.getItems((int)annotIndex) instanceof TElPDFRef)
                                                                        ((TElPDFArray)newAnnots).add(scope.$self.createReference(((TElPDFRef)baseAnnotsArr.getItems((int)annotIndex)).getObjNumber(), ((TElPDFRef)baseAnnotsArr.getItems((int)annotIndex)).getGenNumber()));
                                                        }
                                                        ((TElPDFArray)newAnnots).setRender(true);
                                                        // Each sharing page gets its own new indirect array,
                                                        // and ObjNum and GenNum are overwritten on every
                                                        // copy.
                                                        int[] objNumRef = new int[] { ObjNum };
                                                        int[] genNumRef = new int[] { GenNum };
                                                        scope.$self.createIndirectObject(newAnnots, objNumRef, genNumRef);
                                                        ObjNum = objNumRef[0];
                                                        GenNum = genNumRef[0];
                                                        ((TElPDFDictionary)((TElPDFIndirect)currPage).getObj()).setItemByName("Annots", scope.$self.createReference(ObjNum, GenNum));
                                                        ((TElPDFIndirect)currPage).xrefAdd();
                                                }
                                        }
                                }
                        }
                }
        }
}

}
