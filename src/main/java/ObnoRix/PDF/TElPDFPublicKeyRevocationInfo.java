/*
 * Collects revocation material for signatures in separate stores: a certificate storage, CRL
 * objects, raw OCSP response bytes and other items in a distinguished-name structure. CRLs and
 * OCSP responses are added empty and then filled by index. clear empties the two lists but puts
 * new storage and other-info objects in place, so references taken earlier from getCertificates or
 * getOtherInfo keep their old contents.
 */
package ObnoRix.PDF;

import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRelativeDistinguishedName;
import org.freepascal.rtl.TObject;

/**
 * Revocation information of signatures: certificates, CRLs, OCSP responses, and other items
 * under their OIDs.
 */
public class TElPDFPublicKeyRevocationInfo extends TObject
{
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected java.util.ArrayList<TElCertificateRevocationList> FCRLs = new java.util.ArrayList<TElCertificateRevocationList>();
	protected java.util.ArrayList<byte[]> FOCSPResponses = new java.util.ArrayList<byte[]>();
	protected TElRelativeDistinguishedName FOtherInfo = new TElRelativeDistinguishedName();

	public void clear()
	{
		FCertificates = new TElMemoryCertStorage();
		FCRLs.clear();
		FOCSPResponses.clear();
		FOtherInfo = new TElRelativeDistinguishedName();
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	/** Adds an empty CRL; answers its index. */
	public int addCRL()
	{
		FCRLs.add(new TElCertificateRevocationList());
		return FCRLs.size() - 1;
	}

	public TElCertificateRevocationList getCRL(int Index)
	{
		return FCRLs.get(Index);
	}

	public int getCRLCount()
	{
		return FCRLs.size();
	}

	public void removeCRL(int Index)
	{
		// Later CRLs move down one index, so an index taken before the removal may now point to
		// another CRL.
		FCRLs.remove(Index);
	}

	/** Adds an empty OCSP response; answers its index. */
	public int addOCSPResponse()
	{
		// An empty array holds the place; setOCSPResponse at the returned index stores the real
		// bytes.
		FOCSPResponses.add(new byte[0]);
		return FOCSPResponses.size() - 1;
	}

	public byte[] getOCSPResponse(int Index)
	{
		return FOCSPResponses.get(Index);
	}

	public void setOCSPResponse(int Index, byte[] Value)
	{
		// Stores the given array itself, not a copy; an index outside 0 to count-1 makes ArrayList
		// throw.
		FOCSPResponses.set(Index, Value);
	}

	public int getOCSPResponseCount()
	{
		return FOCSPResponses.size();
	}

	public TElRelativeDistinguishedName getOtherInfo()
	{
		return FOtherInfo;
	}
}
