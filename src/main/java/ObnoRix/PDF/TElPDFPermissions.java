package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * What an encrypted document lets its user do: the permission bits of the P value (ISO 32000-1,
 * 7.6.3.2, table 22; for public-key recipients, 7.6.4.3, table 24).
 */
public class TElPDFPermissions extends TObject
{
	public boolean FPrinting;
	public boolean FModification;
	public boolean FCopying;
	public boolean FAnnotations;
	public boolean FFillingForms;
	public boolean FAccessibilityExtraction;
	public boolean FAssembly;
	public boolean FHighQualityPrinting;

	public void disableAll()
	{
		FPrinting = false;
		FModification = false;
		FCopying = false;
		FAnnotations = false;
		FFillingForms = false;
		FAccessibilityExtraction = false;
		FAssembly = false;
		FHighQualityPrinting = false;
	}

	/** Reads the bits of P; revision 2 has no bits 9 to 12, which follow bits 6, 5, 4 and 3. */
	public void load(int P, int Revision)
	{
		FPrinting = bit(P, 3);
		FModification = bit(P, 4);
		FCopying = bit(P, 5);
		FAnnotations = bit(P, 6);
		FFillingForms = bit(P, Revision >= 3 ? 9 : 6);
		FAccessibilityExtraction = bit(P, Revision >= 3 ? 10 : 5);
		FAssembly = bit(P, Revision >= 3 ? 11 : 4);
		FHighQualityPrinting = bit(P, Revision >= 3 ? 12 : 3);
	}

	/**
	 * The P value: the permitted bits, and the bits that must be set (7, 8 and 13 to 32). For a
	 * public-key recipient (PublicKey set) bit 2 stands for all permissions at once.
	 */
	public int save(int Revision, boolean PublicKey)
	{
		int result = 0xFFFFF0C0;
		result |= flag(FPrinting, 3) | flag(FModification, 4) | flag(FCopying, 5) | flag(FAnnotations, 6);
		if (Revision >= 3)
			result |= flag(FFillingForms, 9) | flag(FAccessibilityExtraction, 10) | flag(FAssembly, 11)
				| flag(FHighQualityPrinting, 12);
		else
			result |= 0xF00;
		if (PublicKey && (result | 2) == -2)
			result |= 2;
		return result;
	}

	private static boolean bit(int P, int Bit)
	{
		return (P & (1 << (Bit - 1))) != 0;
	}

	private static int flag(boolean Value, int Bit)
	{
		return Value ? 1 << (Bit - 1) : 0;
	}
}
