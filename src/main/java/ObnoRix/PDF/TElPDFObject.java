package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * The base of the PDF objects. FData holds the object's text as it stands in the file; sp_between
 * holds the white space before it (after a dictionary key) and sp_after the white space after it,
 * so that an object is written back as it was read (a new object is followed by the file's line
 * break). FOffset and FSize tell where the object was
 * last written, relative to its parent's data (absolute for an indirect object); FOrigOffset tells
 * where it was read.
 */
public class TElPDFObject extends TObject
{
	protected TElPDFFile FFile;
	protected TElPDFObject FParent;
	protected byte[] FData = new byte[0];
	protected byte[] sp_between = new byte[0];
	protected byte[] sp_after = new byte[0];
	protected long FOffset;
	protected long FOrigOffset;
	protected long FSize;
	protected boolean ftypeerr;
	protected TObject FTag;

	public TElPDFObject(TElPDFFile Owner)
	{
		FFile = Owner;
		if (Owner != null)
			sp_after = SBUtils.bytesOfString(Owner.getNewLine());
	}

	public TElPDFObject()
	{
	}

	/** Rebuilds FData from the object's value; plain objects keep their data as it is. */
	protected void refresh()
	{
	}

	/**
	 * Writes the object and the white space after it, rendering it first when Assemble is set;
	 * FOffset and FSize then tell where its data went.
	 */
	public void write(TElStream s, boolean Assemble)
	{
		byte[] data;
		if (Assemble)
			refresh();
		data = getData();
		FOffset = s.getPosition();
		FSize = data != null ? data.length : 0;
		SBPDFCore.writeArr(s, data);
		SBPDFCore.writeArr(s, sp_after);
	}

	/** A copy of the object, not tied to a parent. */
	public TElPDFObject createCopy()
	{
		TElPDFObject result = new TElPDFObject(FFile);
		copyBaseProps(result);
		return result;
	}

	/** Copies the data, the white space and the positions into Obj. */
	protected void copyBaseProps(TElPDFObject Obj)
	{
		Obj.FFile = FFile;
		Obj.FData = SBUtils.cloneArray(FData);
		Obj.sp_between = SBUtils.cloneArray(sp_between);
		Obj.sp_after = SBUtils.cloneArray(sp_after);
		Obj.FOffset = FOffset;
		Obj.FOrigOffset = FOrigOffset;
		Obj.FSize = FSize;
		Obj.ftypeerr = ftypeerr;
	}

	public byte[] getData()
	{
		return FData;
	}

	public void setData(byte[] Value)
	{
		FData = SBUtils.cloneArray(Value);
		ftypeerr = false;
	}

	public byte[] getAfter()
	{
		return sp_after;
	}

	public void setAfter(byte[] Value)
	{
		sp_after = SBUtils.cloneArray(Value);
	}

	public void setBetween(byte[] Value)
	{
		sp_between = SBUtils.cloneArray(Value);
	}

	public TElPDFObject getParent()
	{
		return FParent;
	}

	public long getOffset()
	{
		return FOffset;
	}

	public long getOrigOffset()
	{
		return FOrigOffset;
	}

	public long getSize()
	{
		return FSize;
	}

	public TObject getTag()
	{
		return FTag;
	}

	public void setTag(TObject Value)
	{
		FTag = Value;
	}
}
