package ObnoRix.PDF;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;
import java.util.Date;
import org.freepascal.rtl.system;

/**
 * TElPDFDocument
 * Provides an API to create, modify and sign PDF documents.
 */
public class TElPDFDocument extends TSBBaseObject
{
	static String preCalculateSignatures$$1464$setupSignatureInfo$$3327$SB_EVAL_CONTENT_TPL = "This signature was generated with a TIME-LIMITED version of ObnoRix that will expire in %d days.";

	// Builds the annotation flags value for the signature widget
	public static final int $preCalculateSignatures$3913$encodeWidgetProps($SBPDF$$_fpc_nestedvars$1464 $parentfp, TElPDFSignatureWidgetProps aProps)
	{
		int result = 0;
			result = 0;
			if (aProps.getPrint())
				result = result | 0x4;
			// These are the PDF annotation flag bits. Print plus Locked, for example, gives 0x4 |
			// 0x80 = 0x84.
			if (aProps.getNoZoom())
				result = result | 0x8;
			if (aProps.getNoRotate())
				result = result | 0x10;
			if (aProps.getNoView())
				result = result | 0x20;
			if (aProps.getReadOnly())
				result = result | 0x40;
			if (aProps.getLocked())
				result = result | 0x80;
			// LockedContents is 0x200 and ToggleNoView is 0x100. The order of these checks does
			// not matter because each flag sets its own bit.
			if (aProps.getLockedContents())
				result = result | 0x200;
			if (aProps.getToggleNoView())
				result = result | 0x100;

		return result;
	}

	/**
	 * Bit 0x2 wins over bit 0x1, so 0 gives 1, 1 gives 2, and 2 or 3 give 3.
	 */
	public static final int $preCalculateSignatures$3913$signatureAllowedChangesToInt($SBPDF$$_fpc_nestedvars$1464 $parentfp, short aChanges)
	{
		int result = 0;
			if ( (short)(((short)(aChanges)) & 0x2) != 0x2)
			{
				if ( (short)(((short)(aChanges)) & 0x1) != 0x1)
					result = 1;
				else
					result = 2;
			}
			else
				result = 3;
		return result;
	}

	/**
	 * Without an explicit element, this writes two references: a DocMDP one (method 1) carrying
	 * the permission level, then a FieldMDP one (method 3). With an explicit element, it writes
	 * only one FieldMDP reference, with action 1.
	 */
	public static final void $preCalculateSignatures$3913$setupMDPInfo($SBPDF$$_fpc_nestedvars$1464 $parentfp, TElPDFSignature aSignature, TElPDFDictionary aDict)
	{
		TElPDFArray refArray = null;
		TElPDFSigRefEntry refEntry = null;

		refArray  = new TElPDFArray($parentfp.$self.FPDFFile);
		if (!aSignature.FExplicitElementSignature)
		{
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 1;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			refEntry.FP = $preCalculateSignatures$3913$signatureAllowedChangesToInt($parentfp, aSignature.getAllowedChanges());
			refArray.add(refEntry.createDict($parentfp.$self));
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 3;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			// A lock action of 0xFF means none was set. In that case the signature locks only its
			// own field, using action 2.
			if (aSignature.getLockAction() != 0xFF)
			{
				refEntry.FAction = aSignature.getLockAction();
				refEntry.FFields.setText(aSignature.getLockFields().getText());
			}
			else
			{
				refEntry.FAction = 2;
				refEntry.FFields.add(aSignature.FSignatureName);
			}
			refArray.add(refEntry.createDict($parentfp.$self));
		}
		else
		{
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 3;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			refEntry.FAction = 1;
			refEntry.FData = aSignature.FExplicitElement;
			refArray.add(refEntry.createDict($parentfp.$self));
		}
		refArray.setRender(true);
		aDict.add(SBUtils.bytesOfString("Reference"), refArray);
	}

	public static final void $preCalculateSignatures$3913$setupSignatureLockInfo($SBPDF$$_fpc_nestedvars$1464 $parentfp, TElPDFSignature aSignature, TElPDFDictionary aDict)
	{
		TElPDFArray refArray = null;
		TElPDFSigRefEntry refEntry = null;

		// A lock action of 0xFF writes no Reference entry at all.
		if (aSignature.getLockAction() != 0xFF)
		{
			refArray  = new TElPDFArray($parentfp.$self.FPDFFile);
			refEntry  = aSignature.addEntry();
			refEntry.FTransformMethod = 3;
			refEntry.FDigestMethod = aSignature.FMDPHashAlgorithm;
			refEntry.FData = aSignature.FExplicitElement;
			refEntry.FAction = aSignature.getLockAction();
			refEntry.FFields.setText(aSignature.getLockFields().getText());
			refEntry.FP = $preCalculateSignatures$3913$signatureAllowedChangesToInt($parentfp, aSignature.getLockAllowedChanges());
			refArray.add(refEntry.createDict($parentfp.$self));
			refArray.setRender(true);
			aDict.add(SBUtils.bytesOfString("Reference"), refArray);
		}
	}

	public static final void $preCalculateSignatures$3913$setupSignatureInfo($SBPDF$$_fpc_nestedvars$1464 $parentfp, TElPDFSignature aSignature, TElPDFDictionary aDict)
	{
		byte[] tmp = new byte[0];
		int index = 0, last = 0, sigSize = 0;
		TPDFStringEncoding encoding = TPDFStringEncoding.seBinary;
		String authorStr = "";
		TElPDFString contentsObj = null;
		try
		{
			aSignature.getHandler().saveCustomSignatureProps(aDict);
			aSignature.getHandler().saveBaseSignatureProps(aDict);
			if (aDict.getItemByName("Type") == null)
				SBPDFCore.addNameObjectToDictionary(aDict, "Type", "Sig");
			// The Contents placeholder is zero-filled and hex-encoded, so it takes twice sigSize
			// characters. For example, 8192 bytes become 16384 hex digits. FExtraSpace widens it
			// beyond the handler's estimate.
			sigSize = aSignature.getHandler().getEstimatedSignatureSize($parentfp.$self.FAsyncMode);
			sigSize = sigSize + aSignature.FExtraSpace;
			byte[][] tmpHolder = new byte[][] { tmp };
			SBUtils.setLength(tmpHolder, sigSize);
			tmp = tmpHolder[0];
			system.fillchar(tmp, sigSize,(byte)0);
			contentsObj = SBPDFCore.addStringObjectToDictionary(aDict, "Contents", tmp, TPDFStringEncoding.seHexadecimal);
			aSignature.FContentsObj = contentsObj;
			// ByteRange starts as four zeros. Contents and ByteRange are both kept on the
			// signature so they can be filled in later.
			aSignature.FByteRangeObj = SBPDFCore.addRectangleObjectToDictionary(aDict, "ByteRange", 0, 0, 0, 0);
			((TElPDFCpxObj)aSignature.FByteRangeObj).setBefore(SBUtils.emptyArray());
			((TElPDFObject)aSignature.FByteRangeObj).setAfter(TByteArrayConst.assign(SBConstants.CRLFByteArray));

			// Ten spaces after each entry leave room in the rendered ByteRange for numbers wider
			// than the zero placeholders.
			for (index = 0, last = (int)(aSignature.FByteRangeObj.getCount() - 1); index <= last; ++index)
				aSignature.FByteRangeObj.getItems(index).setAfter(SBUtils.bytesOfString("          "));
				
			aSignature.FByteRangeObj.setRender(true);
			if (!aSignature.FUseHexEncoding)
				encoding = TPDFStringEncoding.seBinary;
			else
				encoding = TPDFStringEncoding.seHexadecimal;
			authorStr = aSignature.getAuthorName();
			{
				// An empty author with option bit 1 clear is written as "Not specified". With the
				// bit set, Name is left out.
				if (((authorStr == null) ? 0 : authorStr.length()) <= 0)
				{
					if ((aSignature.getOptions() & 1) != 1)
						authorStr = "Not specified";
					else
						authorStr = SBStrUtils.EmptyString;
				}
				else
					authorStr = aSignature.getAuthorName();
				if (((authorStr == null) ? 0 : authorStr.length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "Name", SBPDFCore.encodeTextString(authorStr), encoding);
				}
				// Assembly option bit 1 is passed to the date encoder as a flag.
				SBPDFCore.addStringObjectToDictionary(aDict, "M", SBUtils.bytesOfString(SBPDFCore.encodePDFDate(aSignature.getSigningTime(), ($parentfp.$self.FAssemblyOptions & (1 << 1)) == (1 << 1))), TPDFStringEncoding.seBinary);
				if (((aSignature.getLocation() == null) ? 0 : aSignature.getLocation().length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "Location", SBPDFCore.encodeTextString(aSignature.getLocation()), encoding);
				}
				// Unless getTimeLen returns 1, any reason set by the caller is replaced by the
				// template with the remaining days.
				if (!((SBUtils.getTimeLen() & 4294967295L) == 1L))
					aSignature.setReason(String.format(preCalculateSignatures$$1464$setupSignatureInfo$$3327$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays()));
				if (((aSignature.getReason() == null) ? 0 : aSignature.getReason().length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "Reason", SBPDFCore.encodeTextString(aSignature.getReason()), encoding);
				}
				if (((aSignature.getContactInfo() == null) ? 0 : aSignature.getContactInfo().length()) > 0)
				{
					SBPDFCore.addStringObjectToDictionary(aDict, "ContactInfo", SBPDFCore.encodeTextString(aSignature.getContactInfo()), encoding);
				}
				// Only type 2 gets MDP references and only type 1 gets lock references. Other
				// types get neither.
				if (aSignature.getSignatureType() == 2)
					$preCalculateSignatures$3913$setupMDPInfo($parentfp, aSignature, aDict);
				else
					if (aSignature.getSignatureType() == 1)
						$preCalculateSignatures$3913$setupSignatureLockInfo($parentfp, aSignature, aDict);
				byte[] customData = aSignature.getCustomData();
				if (((customData != null) ? customData.length : 0) > 0) 
					SBPDFCore.addStringObjectToDictionary(aDict, $parentfp.$self.FSignatureCustomDataName, aSignature.getCustomData(), aSignature.getCustomDataEncoding());
			}
		}
		finally
		{
			// The placeholder buffer and author string are released even if building the
			// dictionary throws.
			byte[][] tmpRelease = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRelease);
			tmp = tmpRelease[0];
			String[] authorRelease = new String[] { authorStr };
			SBUtils.releaseString(authorRelease);
			authorStr = authorRelease[0];
		}
	}

	// Formats the date as "YYYY.MM.DD HH:MM:SS"
	public static final String $preCalculateSignatures$3913$encodeWidgetDate($SBPDF$$_fpc_nestedvars$1464 $parentfp, Date aDate)
	{
		String result = "";
		int year = 0, month = 0, day = 0, hour = 0, min = 0, sec = 0;
		String token = "";
		try
		{
			result = SBStrUtils.EmptyString;
			// The deprecated Date getters return local-time fields with a 1900-based year and a
			// 0-based month.
			year = (int)((aDate.getYear() + 1900) & 0xFFFF);
			month = (int)((aDate.getMonth() + 1) & 0xFFFF);
			day = (int)(aDate.getDate() & 0xFFFF);
			hour = (int)(aDate.getHours() & 0xFFFF);
			min = (int)(aDate.getMinutes() & 0xFFFF);
			sec = (int)(aDate.getSeconds() & 0xFFFF);
			// Date can report seconds of 60 or 61, which are clamped to 59.
			if (sec > 59)
				sec = 59;
			token = SBStrUtils.intToStr(year);
			// The year is zero-padded to four digits and the other fields to two, so year 5
			// becomes "0005".
			while ((token == null ? 0 : token.length()) < 4)
				token = "0" + token;
			result = token + ".";
			token = SBStrUtils.intToStr(month);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + ".";
			token = SBStrUtils.intToStr(day);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + " ";
			token = SBStrUtils.intToStr(hour);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + ":";
			token = SBStrUtils.intToStr(min);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token + ":";
			token = SBStrUtils.intToStr(sec);
			while ((token == null ? 0 : token.length()) < 2)
				token = "0" + token;
			result += token;
		}
		finally
		{
			String[] tokenRelease = new String[] { token };
			SBUtils.releaseString(tokenRelease);
			token = tokenRelease[0];
		}
		return result;
	}

	// Reads one code point at the 1-based position iPtr[0] and advances it;
	// byte order marks and broken surrogate pairs give 0xFFFF, a truncated pair gives 0xFFFD
	public static final int $preCalculateSignatures$3913$utf16ToUCS($SBPDF$$_fpc_nestedvars$1464 $parentfp, String aStr, int[] iPtr)
	{
		int result = 0;
		// iPtr[0] must lie between 1 and the string length. A lone low surrogate is returned
		// unchanged.
		result = aStr.charAt(iPtr[0] - 1);
		iPtr[0]++;
		if ((result == 0xFEFF) || (result == 0xFFFE))
			result = 0xFFFF;
		else
			if ((result & 0xFC00) == 0xD800)
			{
				// Broken pairs still consume the second char. For example, D83D DE00 gives ((0x3D
				// << 10) + 0x10000) | 0x200 = 0x1F600.
				if (((aStr == null) ? 0 : aStr.length()) >= iPtr[0])
				{
					int r =0;
					r = aStr.charAt(iPtr[0] - 1);
					iPtr[0]++;
					if ((r & 0xFC00) == 0xDC00)
						result = (int)(((((result & 0x03FF) << 10) + 0x10000) | (r & 0x03FF)));
					else
						result = 0xFFFF;
				}
				else
					result = 0xFFFD;
			}
		return result;
	}

	// Collects the distinct non-ASCII code points of the string and tracks the lowest other one
	public static final void $preCalculateSignatures$3913$prepareEncoding($SBPDF$$_fpc_nestedvars$1464 $parentfp, String aStr)
	{
		String ws = "";
		int ucs = 0, position = 0, j = 0, last = 0;
		boolean found = false;
		try
		{

			ws = aStr;
			position = 1;
			// The loop stops once EncodingDiff is full, because its length is the capacity and
			// EncodingCount is the fill level. Any code points after that point are ignored.
			while ((position <= (ws == null ? 0 : ws.length())) && ((($parentfp.EncodingDiff == null) ? 0 : $parentfp.EncodingDiff.length) > $parentfp.EncodingCount))
			{
				int[] positionHolder = new int[1]; positionHolder[0] = position;
				{
					ucs=$preCalculateSignatures$3913$utf16ToUCS($parentfp, ws, positionHolder); 
				}
				position = positionHolder[0];
				if ((ucs >= 128) && (ucs != 0xFFFF))
				{
					found = false;
					// A linear scan keeps each code point at most once, in order of first
					// appearance.
					for (j = 0, last = ($parentfp.EncodingCount - 1); j <= last; ++j)
					{
						if ($parentfp.EncodingDiff[j] == ucs)
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						$parentfp.EncodingDiff[$parentfp.EncodingCount] = ucs;
						++$parentfp.EncodingCount;
					}
				}
				else
					if (ucs < $parentfp.FirstChar)
						$parentfp.FirstChar = (int)ucs;
			}
		}
		finally
		{
			String[] wsRelease = new String[] { ws };
			SBUtils.releaseString(wsRelease);
			ws = wsRelease[0];
		}
	}

}
