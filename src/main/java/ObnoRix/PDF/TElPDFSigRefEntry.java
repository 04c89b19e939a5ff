/*
 * Holds one signature reference. loadFromDictionary turns the names in a SigRef dictionary into
 * small codes through three lookup tables, and createDict turns the codes back into names in a new
 * dictionary. Because the codes index the same tables in both directions, the order of the table
 * entries must stay as it is. createDict always writes a zero digest value and a DigestLocation
 * array of two zeros.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import org.freepascal.rtl.TObject;

/**
 * A signature reference (ISO 32000-1, 12.8.1): its transform method (1 DocMDP, 2 UR, 3
 * FieldMDP), digest method (1 MD5, 2 SHA-1), digest value, the object it covers, and the
 * transform parameters (P for DocMDP; the action, 1 All, 2 Include, 3 Exclude, and fields for
 * FieldMDP).
 */
public class TElPDFSigRefEntry extends TObject
{
	protected int FTransformMethod;
	protected short FDigestMethod;
	protected byte[] FDigestValue = new byte[0];
	protected TElPDFObject FData;
	protected int FP;
	protected short FAction;
	protected TElStringList FFields = new TElStringList();

	/**
	 * Index 0 is the empty string and stands for a name that was not found; indexOf starts at 1,
	 * so the empty name never matches it.
	 */
	private static final String[] TRANSFORMS = { "", "DocMDP", "UR", "FieldMDP" };
	private static final String[] DIGESTS = { "", "MD5", "SHA1" };
	private static final String[] ACTIONS = { "", "All", "Include", "Exclude" };

	public int getTransformMethod()
	{
		return FTransformMethod;
	}

	public short getDigestMethod()
	{
		return FDigestMethod;
	}

	public short getFieldMDPAction()
	{
		return FAction;
	}

	public TElStringList getFieldMDPFields()
	{
		return FFields;
	}

	/** Reads the entry from a signature reference dictionary. */
	public void loadFromDictionary(TElPDFDictionary Dict)
	{
		TElPDFDictionary params;
		TElPDFArray fields;
		FTransformMethod = indexOf(TRANSFORMS, SBPDFCore.getNameObjectFromDictionary(Dict, "TransformMethod", "", false));
		// A missing DigestMethod reads as "MD5" and gives 1; a name outside the table, such as
		// "SHA256", gives 0.
		FDigestMethod = (short)indexOf(DIGESTS, SBPDFCore.getNameObjectFromDictionary(Dict, "DigestMethod", "MD5", false));
		FDigestValue = SBPDFCore.getStringObjectFromDictionary(Dict, "DigestValue", false);
		FData = Dict.getItemByName("Data");
		params = SBPDFCore.getDictionaryObjectFromDictionary(Dict, "TransformParams", false);
		// The field list is cleared even when TransformParams is absent; FP and FAction keep their
		// earlier values in that case.
		FFields.clear();
		if (params != null)
		{
			// P is 2 when the parameters have no P entry.
			FP = SBPDFCore.getIntObjectFromDictionary(params, "P", 2, false);
			FAction = (short)indexOf(ACTIONS, SBPDFCore.getNameObjectFromDictionary(params, "Action", "", false));
			fields = SBPDFCore.getArrayObjectFromDictionary(params, "Fields", false);
			// Items of Fields that are not strings are skipped; each string is decoded as a text
			// string before it is stored.
			for (int i = 0; fields != null && i < fields.getCount(); i++)
				if (fields.getItems(i) instanceof TElPDFString)
					FFields.add(SBPDFCore.decodeTextString(SBUtils.bytesOfString(((TElPDFString)fields.getItems(i)).getStr())));
		}
	}

	private static int indexOf(String[] Names, String Name)
	{
		for (int i = 1; i < Names.length; i++)
			if (Names[i].equals(Name))
				return i;
		return 0;
	}

	/**
	 * Makes the signature reference dictionary, with a zero digest value of the digest method's
	 * length and a digest location that the document fills in when it signs.
	 */
	public TElPDFDictionary createDict(TElPDFDocument Doc)
	{
		TElPDFDictionary result = new TElPDFDictionary(Doc.FPDFFile);
		TElPDFDictionary params = new TElPDFDictionary(Doc.FPDFFile);
		TElPDFArray location = new TElPDFArray(Doc.FPDFFile);
		SBPDFCore.addNameObjectToDictionary(result, "Type", "SigRef");
		SBPDFCore.addNameObjectToDictionary(result, "TransformMethod", TRANSFORMS[FTransformMethod]);
		SBPDFCore.addNameObjectToDictionary(params, "Type", "TransformParams");
		SBPDFCore.addNameObjectToDictionary(params, "V", "1.2");
		// Only DocMDP (1) writes P. Every other method, UR included, gets the FieldMDP action, and
		// it gets the field list as well unless the action is All (1).
		if (FTransformMethod == 1)
			SBPDFCore.addIntObjectToDictionary(params, "P", FP);
		else
		{
			SBPDF.addFieldMDPActionToDictionary(params, FAction);
			if (FAction != 1)
				SBPDF.addFieldMDPFieldsToDictionary(Doc, params, FFields);
		}
		result.add("TransformParams", params);
		if (FData != null)
			result.add("Data", FData);
		// Any digest method other than SHA-1, including 0, is written as MD5 with 16 zero bytes;
		// SHA-1 gets 20 zero bytes, the length of a SHA-1 digest.
		SBPDFCore.addNameObjectToDictionary(result, "DigestMethod", DIGESTS[FDigestMethod == 2 ? 2 : 1]);
		SBPDFCore.addStringObjectToDictionary(result, "DigestValue", new byte[FDigestMethod == 2 ? 20 : 16],
			TPDFStringEncoding.seHexadecimal);
		// Writes two zero integers, each followed by ten spaces that leave room after the number.
		for (int i = 0; i < 2; i++)
		{
			SBPDFCore.addIntObjectToArray(location, 0);
			location.getItems(i).setAfter(SBUtils.bytesOfString("          "));
		}
		// The array gets no white space after its opening bracket.
		location.setBefore(new byte[0]);
		location.setRender(true);
		result.add("DigestLocation", location);
		return result;
	}
}
