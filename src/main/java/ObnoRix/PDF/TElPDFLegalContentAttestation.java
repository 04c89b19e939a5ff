package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * The legal content attestation that a document's catalog carries (the Legal dictionary) when
 * FInclude is set: the counts of the content that may change its look (a negative count leaves
 * the entry out), and the author's attestation.
 */
public class TElPDFLegalContentAttestation extends TObject
{
	public boolean FInclude;
	public int FJavascriptActions = -1;
	public int FLaunchActions = -1;
	public int FURIActions = -1;
	public int FMovieActions = -1;
	public int FSoundActions = -1;
	public int FHideAnnotationActions = -1;
	public int FGoToRemoteActions = -1;
	public int FAlternateImages = -1;
	public int FExternalStreams = -1;
	public int FTrueTypeFonts = -1;
	public int FExternalRefXObjects = -1;
	public int FExternalOPIDicts = -1;
	public int FNonEmbeddedFonts = -1;
	public int FDevDepGSOP = -1;
	public int FDevDepGSHT = -1;
	public int FDevDepGSTR = -1;
	public int FDevDepGSUCR = -1;
	public int FDevDepGSBG = -1;
	public int FDevDepGSFL = -1;
	public int FAnnotations = -1;
	public boolean FOptionalContent;
	public String FAttestation = "";
}
