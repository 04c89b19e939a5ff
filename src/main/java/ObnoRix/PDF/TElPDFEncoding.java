package ObnoRix.PDF;

import java.util.TreeMap;

/**
 * A font encoding: a base encoding and the glyph names of the codes that differ from it.
 */
public class TElPDFEncoding extends TElPDFCustomFontObject
{
	protected String FBaseEncoding = "";
	protected TreeMap<Integer, String> FDifferences = new TreeMap<Integer, String>();

	public void setBaseEncoding(String Value)
	{
		FBaseEncoding = Value;
	}

	/** The glyph name of the code, or an empty string where it has none. */
	public String getDifference(int Code)
	{
		String result = FDifferences.get(Code);
		return result == null ? "" : result;
	}

	public void setDifference(int Code, String GlyphName)
	{
		FDifferences.put(Code, GlyphName);
	}

	@Override
	protected TElPDFDictionary createDict(TElPDFDocument doc)
	{
		TElPDFDictionary result = super.createDict(doc);
		TElPDFArray differences = new TElPDFArray(doc.FPDFFile);
		int next = -1;
		SBPDFCore.addNameObjectToDictionary(result, "Type", "Encoding");
		if (FBaseEncoding.length() > 0)
			SBPDFCore.addNameObjectToDictionary(result, "BaseEncoding", FBaseEncoding);
		for (java.util.Map.Entry<Integer, String> e : FDifferences.entrySet())
		{
			if (e.getKey() != next)
				SBPDFCore.addIntObjectToArray(differences, e.getKey());
			SBPDFCore.addNameObjectToArray(differences, e.getValue());
			next = e.getKey() + 1;
		}
		if (differences.getCount() > 0)
			result.add("Differences", differences);
		return result;
	}
}
