/*
 * Holds a signer's attributes as two parallel lists that always have the same length: the OID
 * content bytes of each attribute, and a list of that attribute's DER-encoded values. load fills
 * the lists from a Bouncy Castle AttributeTable, and toTable rebuilds such a table from them. The
 * static helpers convert between Bouncy Castle objects and byte arrays, and the other classes here
 * use them too.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

/**
 * The attributes of a CMS signer: each an OID (its DER content bytes) and its values (each a
 * DER element).
 */
public class TElPKCS7Attributes
{
	/**
	 * Index i here and index i in FValues make up one attribute; setCount changes both lists
	 * together.
	 */
	protected java.util.ArrayList<byte[]> FAttributes = new java.util.ArrayList<byte[]>();
	protected java.util.ArrayList<TElByteArrayList> FValues = new java.util.ArrayList<TElByteArrayList>();

	public int getCount()
	{
		return FAttributes.size();
	}

	/** Makes the list Value long, adding empty attributes or dropping the last ones. */
	public void setCount(int Value)
	{
		// Each attribute added is an empty OID with no values, so callers fill it through
		// setAttribute and getValue.
		while (FAttributes.size() < Value)
		{
			FAttributes.add(new byte[0]);
			FValues.add(new TElByteArrayList());
		}
		while (FAttributes.size() > Value)
		{
			FAttributes.remove(FAttributes.size() - 1);
			FValues.remove(FValues.size() - 1);
		}
	}

	public byte[] getAttribute(int Index)
	{
		return FAttributes.get(Index);
	}

	public void setAttribute(int Index, byte[] OID)
	{
		FAttributes.set(Index, SBUtils.cloneArray(OID));
	}

	public TElByteArrayList getValue(int Index)
	{
		return FValues.get(Index);
	}

	/** The OID of the content bytes. */
	static ASN1ObjectIdentifier oid(byte[] Content)
	{
		// Puts the tag byte 6 (OBJECT IDENTIFIER) and a length in front of the content bytes, so
		// the result can be parsed as a full OID encoding.
		return ASN1ObjectIdentifier.getInstance(TElASN1CustomTag.tlv((byte)6, Content));
	}

	static byte[] content(ASN1ObjectIdentifier OID)
	{
		// If encoding fails, this empty OID encoding is used, and the result is zero content
		// bytes.
		byte[] der = TElASN1CustomTag.tlv((byte)6, new byte[0]);
		try
		{
			der = OID.getEncoded();
		}
		catch (java.io.IOException e)
		{
		}
		// Drops the first two bytes, the tag and a one-byte length, and keeps only the content.
		return java.util.Arrays.copyOfRange(der, 2, der.length);
	}

	AttributeTable toTable()
	{
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		for (int i = 0; i < getCount(); i++)
		{
			ASN1EncodableVector values = new ASN1EncodableVector();
			for (int j = 0; j < getValue(i).getCount(); j++)
				try
				{
					values.add(ASN1Primitive.fromByteArray(getValue(i).getItem(j)));
				}
				catch (java.io.IOException e)
				{
					// A value that does not parse as ASN.1 stops the whole conversion, and no
					// partial table is returned.
					throw new EObnoRixError(0, "Invalid ASN.1 data", e);
				}
			attrs.add(new Attribute(oid(getAttribute(i)), new DERSet(values)));
		}
		return new AttributeTable(attrs);
	}

	void load(AttributeTable Table)
	{
		// Attributes from an earlier load are cleared first, so a null table leaves the list
		// empty.
		setCount(0);
		if (Table == null)
			return;
		for (Attribute a : Table.toASN1Structure().getAttributes())
		{
			setCount(getCount() + 1);
			setAttribute(getCount() - 1, content(a.getAttrType()));
			for (ASN1Encodable v : a.getAttributeValues())
				getValue(getCount() - 1).add(der(v));
		}
	}

	/**
	 * Re-encodes the value in DER, so stored values do not depend on how the input was encoded.
	 */
	static byte[] der(ASN1Encodable Value)
	{
		try
		{
			return Value.toASN1Primitive().getEncoded("DER");
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(0, "Invalid ASN.1 data", e);
		}
	}
}
