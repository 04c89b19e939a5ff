package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * A signature, or an empty signature field, that is to be removed when the document is saved,
 * and how.
 */
public class TElPDFRemovedSignatureInfo extends TObject
{
	protected TElPDFSignature FSignature;
	protected TElPDFSignatureInfo FSignatureInfo;
	protected short FRemoveOption;

	public TElPDFRemovedSignatureInfo(TElPDFSignature Signature, short RemoveOption)
	{
		FSignature = Signature;
		FRemoveOption = RemoveOption;
	}

	public TElPDFRemovedSignatureInfo(TElPDFSignatureInfo SignatureInfo, short RemoveOption)
	{
		FSignatureInfo = SignatureInfo;
		FRemoveOption = RemoveOption;
	}

	public TElPDFSignature getSignature()
	{
		return FSignature;
	}

	public TElPDFSignatureInfo getSignatureInfo()
	{
		return FSignatureInfo;
	}

	public short getRemoveOption()
	{
		return FRemoveOption;
	}
}
