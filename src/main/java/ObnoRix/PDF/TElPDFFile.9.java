package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * A PDF document read from and saved back to fStream. save() either appends the changed objects as
 * an incremental update, or rewrites the whole document through a temporary stream.
 */
public class TElPDFFile extends TObject
{

  protected int fVersion;

  protected TElStream fStream;

  protected TElPDFArray fRoot;

  protected TPDFAssembleType fAssembleType; // if set to atAppendChanges - append changes to file

  // list of modified objects

  protected ArrayList fTouched;

  protected TElPDFDictionary fTrailer;

  protected TElPDFXRefs FXrefs;

  /**
   * Becomes the trailer's Prev value on an append, which chains the new cross-reference section to
   * the previous one.
   */
  protected int fLastXrefPos;

  protected TElStream FTempStream;

  protected TSBBoolean FFreeTempStream;

  protected boolean FPromptReassemble;

  protected boolean FXRefRebuilded;

  protected boolean FXRefStreamsUsed;

  protected TElPDFObject FXRefStreamObj;

  protected byte[] FZlibOutputBuf;

  protected String FNewLine;

  protected boolean FContainsObjectStreams;

  protected boolean FSkipObjLoadingFromObjStream;

  protected TSBPDFCallbackFunc FOnDecryptStream;

  /**
   * When ADestroyOwnedObjects is false, the existing root array and xref list are only emptied,
   * not replaced. The temp stream is freed only if FFreeTempStream is set; otherwise the reference
   * is just dropped.
   */
  public void clear(boolean ADestroyOwnedObjects)
  {
    fRoot.clear();
    fTrailer = null;
    fTouched.clear();
    clearXrefs();
    fAssembleType = TPDFAssembleType.atAppendChanges; 

    FPromptReassemble = false;
    FXRefRebuilded = false;
    FXRefStreamsUsed = false;
    FXRefStreamObj = null;
    FNewLine = "\n";

    byte[][] byteRef = new byte[1][];
    byteRef[0] =  FZlibOutputBuf;
    SBUtils.setLength(byteRef,0);
    FZlibOutputBuf = byteRef[0];
    if(!TSBBoolean.assign(FFreeTempStream))
    {
      FTempStream = null; 
    }
    else
    {
      Object[] objRef = new Object[1]; 
      objRef[0] = FTempStream;  
      SBUtils.freeAndNil(objRef); 
      FTempStream = (TElStream)objRef[0];
    }

    // The ownership flag is reset so a stream assigned later is not freed unless it is flagged
    // again.
    TSBBoolean.assign(false).fpcDeepCopy(FFreeTempStream);

    FContainsObjectStreams = false;
    FSkipObjLoadingFromObjStream = false;
    fLastXrefPos = 0;
    fVersion = 0;

    TSBPDFCallbackFunc tmpRec = new TSBPDFCallbackFunc();
    tmpRec.fpcDeepCopy(FOnDecryptStream);

    if (ADestroyOwnedObjects)
    {
      destroyOwnedObjects();
      
      // The root is recreated as a sorted array because save() looks up references in it by object
      // and generation number.
      FXrefs = new TElPDFXRefs((TElPDFFile)this);
      fRoot = new TElPDFRefSortedArray((TElPDFFile)this);
      ((TElPDFObject)fRoot).FFile = this;

      byte[][] string_tmp_str_ = new byte[1][];
      string_tmp_str_[0] = ((TElPDFObject)fRoot).sp_after;
      SBUtils.setLength(string_tmp_str_, 0);
      ((TElPDFObject)fRoot).sp_after = string_tmp_str_[0];
    
    }
  }

  /**
   * Reads from offset 0. If cross-reference parsing leaves no trailer, the xref is rebuilt by
   * scanning the stream instead of failing.
   */
  public void load()
  {
    fStream.setPosition(0); 

    FPromptReassemble = false;
    FXRefStreamsUsed = false;
    FContainsObjectStreams = false;
    FSkipObjLoadingFromObjStream = false;

    readDocumentVersion(fStream);
    readCrossRefs(fStream);

      try
      {
        if (fTrailer == null)
          throw new EElPDFError(720910,"Bad document trailer");
      } catch (Throwable e) {
                rebuildXRef((TElStream)fStream);
              }

    // Parsing and any rebuild move the stream position, so it is rewound before root objects are
    // read.
    fStream.setPosition(0); 
    readRootObjs();
    extractXRefStmObject();

  }

  public void save()
  {
    byte[] header = new byte[0];
    byte[] Tmp = new byte[0];
    byte[] string_tmp_ = new byte[0];
    TElStream outStream = null;
    TElPDFRef ref = null;
    ArrayList entries = null;
    TElPDFXrefEntry entry = null;
    TElPDFReal prevReal = null;
    long XrefStreamOfs = 0;
    long XrefTableOfs = 0;
    int i = 0;
    int j = 0;
    int lastIndex = 0;
    int lastTouched = 0;
    boolean freeTemp = false;
    boolean ObjDeleted = false;
    int tampRef = 0;
    header = SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("%\u00e2\u00e3\u00cf\u00d3", (short)0));

    if (!doProgress((int)(0))) 
      throw new EElPDFError(720901,"Operation was interrupted by user");

    // Ordinal 0 appends and ordinal 1 rewrites; any other value writes nothing.
    tampRef = (int)fAssembleType.fpcOrdinal();
    {
    switch (tampRef)
    { 

      case 0  /* append the changed objects to the end of the stream */  :

        // The new objects go after the original bytes of the same stream, so nothing already
        // stored is changed.
        outStream = fStream; 

        byte[][] string_tmp_str_ = new byte[1][];
        string_tmp_str_[0] = string_tmp_;
        SBUtils.setLength(string_tmp_str_, 1);
        string_tmp_ = string_tmp_str_[0];
        // The last byte is checked so the appended data does not run into existing content;
        // cndNeol decides whether a CR goes in first. This assumes a non-empty stream.
        outStream.setPosition(outStream.getLength()-1); 
        outStream.read(string_tmp_, 0, 1); 
        if (SBPDFCore.cndNeol((byte)(string_tmp_[0]&0xFF & 0xFF)))
          SBPDFCore.writeArr((TElStream)outStream, TByteArrayConst.assign(SBConstants.CRByteArray));

        byte[][] string_tmp_str_1 = new byte[1][];
        string_tmp_str_1[0] = string_tmp_;
        SBUtils.releaseArray(string_tmp_str_1); 
        string_tmp_ = string_tmp_str_1[0];

        // The read moved the position back by one, so writing resumes at the true end.
        outStream.setPosition(outStream.getLength()); 

        SBPDFCore.writeArr((TElStream)outStream, (byte[])pdf_eol());

        entries = new ArrayList();
        try {
            for (i = 0, lastTouched = fTouched.getCount() - 1; i <= lastTouched; i++)
            {
              entry = (TElPDFXrefEntry)fTouched.getItem((int)(i));

              ref = (TElPDFRef)((TElPDFRefSortedArray)fRoot).find(entry.ObjN, entry.GenN);
              if ((ref == null) || !(ref instanceof TElPDFRef))
                throw new EElPDFError(720904,"Invalid object or generation number");

              // An entry with offset 0 stands for a deleted object. It is not written, but it is
              // still added to entries so the new xref section lists it.
              if ((entry.Ofs > 0))
                ref.getObj().refresh(); 

              entry.ObjN = (int)ref.getObj().getObjNumber(); 
              entry.GenN = (int)ref.getObj().getGenNumber(); 
              if ((entry.Ofs > 0))
              {
                // The offset is taken before writing, so the xref points at the start of the
                // object.
                entry.Ofs = outStream.getPosition(); 
                ((TElPDFObject)ref.getObj()).FOffset = outStream.getPosition(); 
                byte[] objData = ref.getObj().getData();
                ((TElPDFObject)ref.getObj()).FSize = (int) (objData == null ? 0 : objData.length); 
                SBPDFCore.writeArr((TElStream)outStream, (byte[])ref.getObj().getData());
                byte[] objAfter = ref.getObj().getAfter();
                if(((objAfter) == null ? 0 : objAfter.length) <= 0)
                  SBPDFCore.writeArr((TElStream)outStream, (byte[])pdf_eol());
                else
                  SBPDFCore.writeArr((TElStream)outStream, (byte[])ref.getObj().getAfter());
              }

              entries.add((Object)entry);

              // Percent done is i*100/count; for example, item 3 of 4 reports 75.
              if (!doProgress((int)((i*100/fTouched.getCount()))))
                throw new EElPDFError(720901,"Operation was interrupted by user");
            }

            prevReal = new TElPDFReal((TElPDFFile)this);
            prevReal.setIntValue(fLastXrefPos);
            ((TElPDFObject)prevReal).setBetween((byte[])SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes(" ", (short)0)));
            fTrailer.setItemByName("Prev",(TElPDFObject)prevReal); 
            fTrailer.refresh();

            if (!FXRefStreamsUsed)
            {
              // A plain table is written unless the document already has an xref stream or an
              // XRefStm trailer key. In that case a hybrid section is written: a stream followed
              // by a table.
              if ((FXRefStreamObj == null) && !(getTrailer().getItemByName("XRefStm") instanceof TElPDFReal))
                  writeXrefTable((TElStream)outStream, (ArrayList)entries, false, false);
              else
              {
                getTrailer().removeItemByName("XRefStm");

                    XrefStreamOfs = outStream.getPosition();
                    i = writeXrefStream((TElStream)outStream, (ArrayList)entries, true);
                  
                    // writeXrefStream returns the object number it used, so Size is one past it.
                    getTrailer().addInt("Size", i + 1, true);
                  
                    XrefTableOfs = outStream.getPosition();
                      // Generation 65535 with offset 0 adds that number to the table as a free
                      // entry that must not be reused.
                      entry = new TElPDFXrefEntry((TElPDFFile)this);
                      entry.ObjN = i;
                      entry.GenN = 65535;
                      entry.Ofs = 0;
                  
                      // Kept in fTouched as well, so later appends carry the entry again.
                      fTouched.add((Object)entry);
                      entries.add((Object)entry);
                      writeXrefTable((TElStream)outStream, (ArrayList)entries, false, true);
                      getTrailer().addInt("XRefStm", XrefStreamOfs, true);
                      getTrailer().addInt("Prev", XrefTableOfs, true);
                      // A second, empty table follows so that its trailer carries the XRefStm and
                      // Prev offsets set just above.
                      entries.clear();
                      writeXrefTable((TElStream)outStream, (ArrayList)entries, false, false);
              }
            }
            else
              writeXrefStream((TElStream)outStream, (ArrayList)entries, false);

            entries.clear();
            doProgress(100); 
        } finally /* try..finally{} */
                {
                 Object[] objRef_ = new Object[1]; 
                 objRef_[0] = entries; 
                 SBUtils.freeAndNil(objRef_); 
                 entries = (ArrayList)objRef_[0];
                }

      break;
      case 1  /* write the whole document to a temporary stream */  :


        outStream = createTemporaryStream(); 

        // Without a temporary stream, the document is left unchanged and no error is raised.
        if (outStream == null) 
          break;
        // The ownership flag is captured and FTempStream is detached, so this call alone decides
        // whether to free the stream.
        freeTemp = TSBBoolean.assign(FFreeTempStream); 
        FTempStream = null; 

        try {
            outStream.setPosition(0); 
            // fVersion holds the major number times 100. The minor number is the remainder,
            // divided by 10 when it ends in 0. For example, 150 gives "%PDF-1.5" and 104 gives
            // "%PDF-1.4".
            if (fVersion > 0)
            {
              i = fVersion % 100;
              if ((fVersion % 10) == 0)
                i = i / 10;

                String emptyStr = "";
                String[] string_tmp_str_2 = new String[1];
                string_tmp_str_2[0] = emptyStr;

                String[] string_tmp_str_3 = new String[5];
                string_tmp_str_3[0] = "%PDF-";
                string_tmp_str_3[1] = SBStrUtils.intToStr((int)(fVersion/100));
                string_tmp_str_3[2] = ".";
                string_tmp_str_3[3] = SBStrUtils.intToStr((int)(i));
                string_tmp_str_3[4] = FNewLine;
                system.fpc_unicodestr_concat_multi(string_tmp_str_2, string_tmp_str_3);

                Tmp = SBUtils.bytesOfString(string_tmp_str_2[0]);

                SBPDFCore.writeArr((TElStream)outStream, (byte[])Tmp);

                byte[][] string_tmp_str_4 = new byte[1][];
                string_tmp_str_4[0] = Tmp;
                SBUtils.releaseArray(string_tmp_str_4); 
                Tmp = string_tmp_str_4[0];
            }
            else
            {
              // With no known version, 1.5 is written when xref streams are in use, since that
              // format first allowed them; otherwise 1.4 is written.
              if (!FXRefStreamsUsed)
              {
                String emptyStr = "";
                String[] string_tmp_str_5 = new String[1];
                string_tmp_str_5[0] = emptyStr;

                system.fpc_unicodestr_concat(string_tmp_str_5,"%PDF-1.4", FNewLine);
                Tmp = SBUtils.bytesOfString(string_tmp_str_5[0]);
              }
              else
              {
                String emptyStr_ = "";
                String[] string_tmp_str_6 = new String[1];
                string_tmp_str_6[0] = emptyStr_;

                system.fpc_unicodestr_concat(string_tmp_str_6,"%PDF-1.5", FNewLine);
                Tmp = SBUtils.bytesOfString(string_tmp_str_6[0]);
              }

              SBPDFCore.writeArr((TElStream)outStream, (byte[])Tmp); 

              byte[][] string_tmp_str_7 = new byte[1][];
              string_tmp_str_7[0] = Tmp;
              SBUtils.releaseArray(string_tmp_str_7); 
              Tmp = string_tmp_str_7[0];
            }

            // getObj is called only for its side effect of loading each object. The loop stops
            // once loading has rebuilt the xref.
            if (!FXRefRebuilded)
              for (i = 0, lastIndex = (int)(fRoot.getCount() - 1); i <= lastIndex; i++)
              {
                ((TElPDFRef)fRoot.getItems((int)(i))).getObj();
                if (FXRefRebuilded)
                  break; 
              }

              // A fixed header line of bytes follows the version line.
              SBPDFCore.writeArr((TElStream)outStream, (byte[])header);
              Tmp = (byte[])SBUtils.bytesOfString(FNewLine);

              SBPDFCore.writeArr((TElStream)outStream, (byte[])Tmp);

              byte[][] string_tmp_str_8 = new byte[1][];
              string_tmp_str_8[0] = Tmp;
              SBUtils.releaseArray(string_tmp_str_8); 
              Tmp = string_tmp_str_8[0];

              entries = new ArrayList();
              try {
                  for (i = 0, lastIndex = (int)(fRoot.getCount() - 1); i <= lastIndex; i++)
                  {
                    // a root item that is not a reference stops saving without touching the file
                    if (!(fRoot.getItems((int)(i)) instanceof TElPDFRef))
                      return;

                    ref = (TElPDFRef)fRoot.getItems((int)(i));
                    if (ref.getObj() != null)
                    {
                      ObjDeleted = false;
                      // Only the first touched entry with this object number counts. An offset of
                      // 0 marks the object as deleted, so it is left out of the output.
                      for (j = 0, lastTouched = fTouched.getCount() - 1; j <= lastTouched; j++)
                      {
                        entry = (TElPDFXrefEntry)fTouched.getItem((int)(j));
                        if (((ref.getObj().getObjNumber() == entry.ObjN) && (ref.getObj().getObjNumber() == entry.ObjN)))
                        {
                          if ((entry.Ofs == 0))
                            ObjDeleted = true;
                          break;
                        }
                      }

                      if (!ObjDeleted)
                      {
                        entry = new TElPDFXrefEntry(((TElPDFObject)fRoot).FFile);

                        ref.getObj().refresh(); 
                        entry.ObjN = (int)ref.getObj().getObjNumber(); 
                        entry.GenN = (int)ref.getObj().getGenNumber(); 
                        entry.Ofs = outStream.getPosition(); 
                        entry.FEntryType = TPDFXrefEntryType.etGeneric;

                        ((TElPDFObject)ref.getObj()).FOffset = outStream.getPosition(); 
                        byte[] objData = ref.getObj().getData();
                        ((TElPDFObject)ref.getObj()).FSize = (int) (objData == null ? 0 : objData.length); 
                        SBPDFCore.writeArr((TElStream)outStream, (byte[])ref.getObj().getData());
                        byte[] objAfter = ref.getObj().getAfter();
                        if(((objAfter) == null ? 0 : objAfter.length) <= 0)
                          SBPDFCore.writeArr((TElStream)outStream, (byte[])pdf_eol());
                        else
                          SBPDFCore.writeArr((TElStream)outStream, (byte[])ref.getObj().getAfter());

                        entries.add((Object)entry);

                        if (!doProgress((int)((i*100/fRoot.getCount()))))
                          throw new EElPDFError(720901,"Operation was interrupted by user");
                      }
                    }
                  }

                  // The xref for the rewritten document lists only the objects written above.
                  writeXrefTable((TElStream)outStream, (ArrayList)entries, true, false);
                  entries.clear();
              } finally {
                        Object[] objRef = new Object[1]; 
                        objRef[0] = entries; 
                        SBUtils.freeAndNil(objRef); 
                        entries = (ArrayList)objRef[0];
                      }

              // The temp stream is cut at the current position so older bytes are not copied.
              // fStream is then emptied and refilled.
              outStream.setLength(outStream.getPosition()); 
              outStream.setPosition(0); 
              fStream.setLength(0); 
              fStream.setPosition(0); 
              SBStreams.copyStream((TElStream)outStream, (TElStream)fStream, 0); 
          }

          finally /* try..finally{} */
          {
            if (freeTemp) 
            {
              Object[] objRef_ = new Object[1]; 
              objRef_[0] = outStream; 
              SBUtils.freeAndNil(objRef_); 
              outStream = (TElStream)objRef_[0];
            }  
          }

      break;


    }
    }
  }

  /**
   * Ref and indirect wrappers are unwrapped on both sides and matched by identity. Returns -1 when
   * no root reference holds the object.
   */
  public final int getRootObjectIndex(TElPDFObject Obj)
  {
    int result = 0;
    int index = 0;
    int lastIndex = 0;
    TElPDFObject NormObj = null;
    result = -1;

    if (!(Obj instanceof TElPDFRef) || (((TElPDFRef)Obj).getObj() == null))
    {
      if (!(Obj instanceof TElPDFIndirect))
        NormObj = Obj;
      else
        NormObj = ((TElPDFIndirect)Obj).getObj();
    }
    else
      NormObj = ((TElPDFRef)Obj).getObj().getObj();

    for (index = 0, lastIndex = (int)(getRoot().getCount() - 1); index <= lastIndex; index++)
      if ((getRoot().getItems((int)(index)) instanceof TElPDFRef) && (((TElPDFRef)getRoot().getItems((int)(index))).getObj() != null) &&
          (((TElPDFRef)getRoot().getItems((int)(index))).getObj().getObj() == NormObj))
      {
        result = index;
        break;
      }
    return result;
  }

  /**
   * The highest object number in the xref list, or 0 when the list is empty.
   */
  public final int getLastObjectNum()
  {
    int result = 0;
    int i = 0;
    int lastIndex = 0;
    result = 0;
    for (i = 0, lastIndex = FXrefs.getCount() - 1; i <= lastIndex; i++) 
      if ((FXrefs.getXRefs((int)(i)).ObjN > result))
        result = FXrefs.getXRefs((int)(i)).ObjN;
    return result;
  }

}
