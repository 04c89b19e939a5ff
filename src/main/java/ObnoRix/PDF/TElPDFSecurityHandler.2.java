package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

public class TElPDFSecurityHandler extends TSBBaseObject
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	TElSymmetricCrypto FCrypto;
	TElSymmetricKeyMaterial FKeyMaterial;
	byte[] FSpool;
	boolean FHashAnnots;
	ArrayList FHashedObjects;
	
	final void beginEncryptionAES(TElPDFObject Obj, byte[] IVBuffer, int StartIndex, int Count)
	{
		byte[] IV = new byte[0];
		int Alg = 0;
		// The IV must be exactly one 16-byte AES block; any other count is rejected.
		if (Count == 16)
		{
			if (Obj instanceof TElPDFStream)
			{
				Alg = FStreamEncryptionAlgorithm;
			}
			else
			{
				if (Obj instanceof TElPDFString)
				{
					Alg = FStringEncryptionAlgorithm;
				}
				else
				{
					throw new EElPDFSecurityHandlerError(720897, "Internal error %s", "ElPDFSecurityHandler.BeginEncryptionAES.2");
				}
			}
			// Each object gets a fresh cipher with its own key and IV, so state from the previous
			// object is discarded first.
			SBUtils.freeAndNil(new Object[]{FKeyMaterial});
			SBUtils.freeAndNil(new Object[]{FCrypto});
			FKeyMaterial = new TElSymmetricKeyMaterial(null);
			FCrypto = new TElAESSymmetricCrypto(Alg, TSBSymmetricCryptoMode.cmCBC, FCryptoProviderManager, null);
			FCrypto.setKeyMaterial(FKeyMaterial);
			// Padding is off here because finalizeEncryptionAES pads the last block itself.
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
			
			FKeyMaterial.setKey(generateStreamEncryptionKey(Obj, Alg));
			IV = new byte[16];
			try
			{
				SBUtils.sbMove(IVBuffer, StartIndex, IV, 0, Count);
				FKeyMaterial.setIV(IV);
			}
			finally
			{
				byte[][] ivRef = new byte[][]{IV};
				SBUtils.releaseArray(ivRef);
				IV = ivRef[0];
			}
			FCrypto.initializeEncryption();
			FSpool = new byte[0];
		}
		else
		{
			throw new EElPDFSecurityHandlerError(720897, "Internal error %s", "ElPDFSecurityHandler.BeginEncryptionAES.1");
		}
	}
	
	final boolean encryptBlockAES(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
	{
		boolean result = false;
		int OldLen = 0;
		int Needed = 0;
		int OutSize = 0;
		OldLen = (FSpool != null) ? FSpool.length : 0;
		
		// only whole 16-byte blocks are encrypted; the remainder stays in the spool
		Needed = ((OldLen + InCount) >>> 4) << 4;
		// If OutCount is too small, nothing is consumed, and OutCount returns the size required so
		// the caller can retry with a larger buffer.
		if (OutCount[0] >= Needed)
		{
			byte[][] spoolRef = new byte[][]{FSpool};
			SBUtils.setLength(spoolRef, OldLen + InCount);
			FSpool = spoolRef[0];
			SBUtils.sbMove(InBuffer, InStartIndex, FSpool, OldLen, InCount);
			OutSize = Needed;
			
			OutSize = FCrypto.encryptUpdate(FSpool, 0, Needed, OutBuffer, OutStartIndex, OutSize);
			
			OutCount[0] = OutSize;
			// Shift the unencrypted tail to the front so the spool stays shorter than 16 bytes.
			SBUtils.sbMove(FSpool, OutSize, FSpool, 0, ((FSpool != null) ? FSpool.length : 0) - OutSize);
			byte[][] shrinkRef = new byte[][]{FSpool};
			SBUtils.setLength(shrinkRef, ((FSpool != null) ? FSpool.length : 0) - OutCount[0]);
			FSpool = shrinkRef[0];
			result = true;
		}
		else
		{
			OutCount[0] = Needed;
			result = false;
		}
		return result;
	}
	
	final boolean finalizeEncryptionAES(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
	{
		
		byte[] Buf = new byte[0];
		boolean result = false;
		int SpoolLen = 0;
		int PadLen = 0;
		int OutSize = 0;
		// The caller must supply room for one block; otherwise OutCount is set to 16 and false is
		// returned.
		if (OutCount[0] >= 16)
		{
			Buf = new byte[16];
			try
			{
				SpoolLen = (FSpool != null) ? FSpool.length : 0;
				// The spool is always under 16 bytes here, so it fits in Buf.
				SBUtils.sbMove(FSpool, 0, Buf, 0, SpoolLen);
				// pad the last block with the pad length in every padding byte
				PadLen = 16 - SpoolLen;
				while (SpoolLen < 16)
				{
					Buf[SpoolLen] = (byte)(PadLen & 255);
					SpoolLen++;
				}
				
				OutSize = 16;
				
				OutSize = FCrypto.encryptUpdate(Buf, 0, 16, OutBuffer, OutStartIndex, OutSize);
				
				OutCount[0] = OutSize;
				// The cipher is freed, so the next object must call beginEncryptionAES again.
				FSpool = new byte[0];
				Object[] keyRef = new Object[]{FKeyMaterial};
				SBUtils.freeAndNil(keyRef);
				FKeyMaterial = (TElSymmetricKeyMaterial)keyRef[0];
				Object[] cryptoRef = new Object[]{FCrypto};
				SBUtils.freeAndNil(cryptoRef);
				FCrypto = (TElSymmetricCrypto)cryptoRef[0];
				result = true;
			}
			finally
			{
				byte[][] bufRef = new byte[][]{Buf};
				SBUtils.releaseArray(bufRef);
				Buf = bufRef[0];
			}
		}
		else
		{
			OutCount[0] = 16;
			result = false;
		}
		return result;
	}
	
	final byte[] calculateObjectHash(TElPDFSignature Signature, TElPDFSigRefEntry Entry)
	{
		byte[] result = new byte[0];
		ArrayList List = null;
		int Alg = 0;
		int I = 0;
		// map the reference's digest method to a hash algorithm id
		if (Entry.FDigestMethod == 1)
		{
			Alg = 28930;
		}
		else
		{
			if (Entry.FDigestMethod == 2)
			{
				Alg = 28929;
			}
			else
			{
				throw new EElPDFSecurityHandlerError(721158, "Unsupported digest algorithm");
			}
		}
		
		List = new ArrayList();
		try
		{
			// Transform methods other than 1 and 3 leave the result empty.
			if (Entry.FTransformMethod == 1)
			{
				if (Entry.FP == 3)
				{
					FHashAnnots = false;
				}
				else
				{
					FHashAnnots = true;
				}
				result = hashDocument(Alg, List);
			}
			else
			{
				if (Entry.FTransformMethod == 3)
				{
                    result = hashSignatureFields(Alg, Signature, Entry, List);
				}
			}
			
			
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{List});
			// Per-object hash tags are freed and cleared even if hashing throws.
			for (I = 0; I < FHashedObjects.getCount(); I++)
			{
				if (((TElPDFObject)FHashedObjects.getItem(I)).getTag() != null)
				{
					((TElPDFObjectHash)((TElPDFObject)FHashedObjects.getItem(I)).getTag()).Free();
					((TElPDFObject)FHashedObjects.getItem(I)).setTag(null);
				}
			}
		}
		return result;
	}

    protected int FStreamEncryptionAlgorithm;

    protected int FStringEncryptionAlgorithm;

}
