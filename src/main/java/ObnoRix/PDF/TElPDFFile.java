package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFFile extends TObject {
  protected int fVersion;
  protected TElStream fStream;
  protected TElPDFArray fRoot;
  protected TPDFAssembleType fAssembleType;
  protected ArrayList fTouched;
  protected TElPDFDictionary fTrailer;
  protected TSBPDFCreateTemporaryStreamEvent fOnCreateTemporaryStream;
  protected TElPDFXRefs FXrefs;
  protected int fLastXrefPos;
  protected TElStream FTempStream;
  protected TSBBoolean FFreeTempStream;
  protected ArrayList FOwnedObjects;
  protected boolean FPromptReassemble;
  protected boolean FXRefRebuilded;
  protected boolean FXRefStreamsUsed;
  protected TElPDFObject FXRefStreamObj;
  protected byte[] FZlibOutputBuf;
  protected String FNewLine;
  /**
   * Set when object streams are present.
   */
  protected boolean FContainsObjectStreams; /*.Shows if this file contains object streams or not.*/
  protected boolean FSkipObjLoadingFromObjStream;
  protected TSBPDFProgressEvent FOnProgress;
  protected TSBPDFCallbackFunc FOnDecryptStream;
  static byte[] read1Obj$$492$searchForEndStream$$1610$sEndStream = new byte[9];

  static {
    // Fills the 9-byte constant used by searchForEndStream from the string literal before any
    // object is read.
    system.fpc_tcon_byte_array_from_string("\u656e\u6473\u7472\u6561\u6d00",
        read1Obj$$492$searchForEndStream$$1610$sEndStream, 0, 9);
    fpc_init_typed_consts_helper();
  }

  protected final TElPDFObject read1Obj(TElStream input) {
    $SBPDFCore$$_fpc_nestedvars$492 state = new $SBPDFCore$$_fpc_nestedvars$492();
    state.$hiddenc = new byte[0];
    byte[] token = new byte[0];
    byte[] before = new byte[0];
    TElPDFObject result = null;
    state.$hiddeneof = false;
    long streamOffset = 0L;
    int beforeLen = 0;
    short lastChar = 0;
    TElPDFName name = null;
    TElPDFReal real = null;
    TElPDFComment comment = null;
    TElPDFString string = null;
    TElPDFIndirect indirect = null;
    TElPDFObject obj = null;
    TElPDFObject obj2 = null;
    long pos = 0L;
    boolean valid = false;
    state.$self = this;
    state.f = input;
    result = null;
    state.eof = false;
    // Returns null when nothing is left to read or only cndSps bytes remain.
    if (state.f.getLength() > state.f.getPosition()) {
      byte[][] cbufRef0 = new byte[1][];
      system.fpc_initialize_array_dynarr(cbufRef0, 0);
      byte[][] cbufRef1 = cbufRef0;
      cbufRef1[0] = state.c;
      SBUtils.setLength(cbufRef1, 1);
      state.c = cbufRef1[0];
      try {
        state.f.read(state.c, 0, 1);
        Class coreClass = SBPDFCore.class;
        Class[] argTypes = new Class[1];
        argTypes[0] = byte.class;
        $read1Obj$1523$getWhile(state, new fcnd(coreClass, "cndSps", argTypes), false, null);
        if (!state.eof) {
          // One byte is already in state.c, so the object starts one before the current position.
          // The value becomes FOrigOffset of the result.
          streamOffset = state.f.getPosition() - 1L;
          byte[][] beforeRef0 = new byte[1][];
          system.fpc_initialize_array_dynarr(beforeRef0, 0);
          byte[][] beforeRef1 = beforeRef0;
          beforeRef1[0] = before;
          // Before starts with room for 128 bytes, and beforeLen tracks how many are used. AddB
          // appends and normB / setLength cut the buffer to beforeLen.
          SBUtils.setLength(beforeRef1, 128);
          before = beforeRef1[0];
          beforeLen = 0;
          byte[][] tokRef0 = new byte[1][];
          system.fpc_initialize_array_dynarr(tokRef0, 0);
          byte[][] tokRef1 = tokRef0;
          tokRef1[0] = token;
          SBUtils.setLength(tokRef1, 0);
          token = tokRef1[0];
          l1:
          {
            // The first byte selects the object kind. 47 '/' is a name, 37 '%' a comment, 40 '(' a
            // string, 60 '<' a hex string or dictionary, 91 '[' an array, 93 ']' an array end, and
            // 62 '>' a dictionary end. Anything else is a number or a keyword.
            if ((state.c[0] & 0xff & 0xff) != 47) {
              if ((state.c[0] & 0xff & 0xff) != 37) {
                int first = state.c[0] & 0xff & 0xff;
                int offset;
                // neither a sign, a dot nor a digit, so not the start of a number
                if (first != 43 && ((offset = first - 45) ^ 0x80000000) >= -2147483646
                    && (offset - 3 ^ 0x80000000) >= -2147483638) {
                  if ((state.c[0] & 0xff & 0xff) != 40) {
                    if ((state.c[0] & 0xff & 0xff) != 60) {
                      if ((state.c[0] & 0xff & 0xff) != 91) {
                        if ((state.c[0] & 0xff & 0xff) != 93) {
                          if ((state.c[0] & 0xff & 0xff) != 62) {
                            Class kwClass = SBPDFCore.class;
                            Class[] kwArgs = new Class[1];
                            kwArgs[0] = byte.class;
                            token = $read1Obj$1523$getWhile(state,
                                new fcnd(kwClass, "cndNsps", kwArgs), true, null);
                            byte[][] tokRef2 = new byte[1][];
                            system.fpc_initialize_array_dynarr(tokRef2, 0);
                            byte[][] tokRef3 = tokRef2;
                            tokRef3[0] = token;
                            SBPDFUtils.trimArray(tokRef3);
                            token = tokRef3[0];
                            if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("obj"))) {
                              Class objClass = SBPDFCore.class;
                              Class[] objArgs = new Class[1];
                              objArgs[0] = byte.class;
                              before = $read1Obj$1523$getWhile(state,
                                  new fcnd(objClass, "cndSps", objArgs), true, null);
                              // The whitespace after "obj" must start with CR or LF for the layout
                              // to be kept. If it is empty or starts otherwise, it is replaced by
                              // FNewLine and the file is marked for reassembly.
                              if ((before != null ? before.length : 0) != 0) {
                                if ((before != null ? before.length : 0) > 0) {
                                  int firstByte = before[0] & 0xff & 0xff;
                                  if (firstByte != 10 && firstByte != 13) {
                                    before = SBUtils.bytesOfString(state.$self.FNewLine);
                                    state.$self.FPromptReassemble = true;
                                  }
                                }
                              } else {
                                before = SBUtils.bytesOfString(state.$self.FNewLine);
                                state.$self.FPromptReassemble = true;
                              }
                              if (!state.eof) {
                                state.f.setPosition(state.f.getPosition() - 1L);
                              }
                              obj = state.$self.read1Obj(state.f);
                              // The nested call stepped back over its lookahead byte, so it is
                              // read again here into state.c.
                              if (state.f.read(state.c, 0, 1) == 1) {
                                do {
                                  // Comments between "obj" and the body are read past and not
                                  // kept. The loop ends only on a non-comment object or raises
                                  // "Unexpected EOF" when the stream runs out.
                                  if (!(obj instanceof TElPDFComment)) {
                                    if (obj instanceof TPDFEndObj) {
                                      // An empty body ("obj" followed directly by "endobj") comes
                                      // back as a TPDFEndObj marker. Rewinding to its offset lets
                                      // "endobj" be read again as the closing token, and the body
                                      // becomes a TElPDFNull.
                                      state.f.setPosition(obj.getOrigOffset());
                                      obj = new TElPDFNull(state.$self);
                                      if (state.f.read(state.c, 0, 1) != 1) {
                                        throw new EElPDFParseError(720911, "Unexpected EOF");
                                      }
                                    }
                                    // State.c already holds the token's first byte, so pos - 1 is
                                    // the offset where the token starts.
                                    pos = state.f.getPosition();
                                    Class nspsClass = SBPDFCore.class;
                                    Class[] nspsArgs = new Class[1];
                                    nspsArgs[0] = byte.class;
                                    token = $read1Obj$1523$getWhile(state,
                                        new fcnd(nspsClass, "cndNsps", nspsArgs), true, null);
                                    byte[][] tokRef4 = new byte[1][];
                                    system.fpc_initialize_array_dynarr(tokRef4, 0);
                                    byte[][] tokRef5 = tokRef4;
                                    tokRef5[0] = token;
                                    SBPDFUtils.trimArray(tokRef5);
                                    token = tokRef5[0];
                                    // A stream body needs a dictionary before "stream". After
                                    // readStream the next token is read again so it can be checked
                                    // for "endobj".
                                    if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("stream"))) {
                                      if (!(obj instanceof TElPDFDictionary)) {
                                        throw new EElPDFParseError(720914, "Illegal stream dictionary");
                                      }
                                      obj = $read1Obj$1523$readStream(state, (TElPDFDictionary) obj);
                                      pos = state.f.getPosition();
                                      Class streamClass = SBPDFCore.class;
                                      Class[] streamArgs = new Class[1];
                                      streamArgs[0] = byte.class;
                                      token = $read1Obj$1523$getWhile(state,
                                          new fcnd(streamClass, "cndNsps", streamArgs), true, null);
                                    }
                                    byte[][] tokRef6 = new byte[1][];
                                    system.fpc_initialize_array_dynarr(tokRef6, 0);
                                    byte[][] tokRef7 = tokRef6;
                                    tokRef7[0] = token;
                                    SBPDFUtils.trimArray(tokRef7);
                                    token = tokRef7[0];
                                    // "endobj" directly followed by other text: step back behind it
                                    if ((token != null ? token.length : 0) > 6
                                        && SBUtils.compareMem(token, 0, SBUtils.bytesOfString("endobj"), 0, 6)) {
                                      state.f.setPosition(state.f.getPosition()
                                          - (token != null ? token.length : 0) + 5L);
                                      state.f.read(state.c, 0, 1);
                                      byte[][] tokRef8 = new byte[1][];
                                      system.fpc_initialize_array_dynarr(tokRef8, 0);
                                      byte[][] tokRef9 = tokRef8;
                                      tokRef9[0] = token;
                                      SBUtils.setLength(tokRef9, 6);
                                      token = tokRef9[0];
                                    }
                                    if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("endobj"))) {
                                      // "enbobj" is accepted as a closing token, but the file is
                                      // then marked for reassembly.
                                      if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("enbobj"))) {
                                        // The closing token is not "endobj". Rewind to the token
                                        // start (pos - 1) and parse from there to decide whether
                                        // the object just ended without one. A following number,
                                        // xref section, startxref or stray ">> endobj" counts as
                                        // an end. Anything else raises "Bad object".
                                        state.f.setPosition(pos - 1L);
                                        valid = false;
                                        try {
                                          obj2 = state.$self.read1Obj(state.f);
                                        } catch (Exception e) {
                                          if (SBUtils.defaultExceptionHandler(e)) {
                                            throw e;
                                          }
                                          if (SBPDFCore.arrCmp(token, SBPDFCore.PDF_CONST_ARR_STARTXREF)) {
                                            valid = true;
                                          }
                                          obj2 = null;
                                        }
                                        if (!(obj2 instanceof TElPDFReal)) {
                                          if (!(obj2 instanceof TElPDFXRef)) {
                                            // A stray ">>" before "endobj" is consumed together
                                            // with it. Pos becomes one past the new lookahead, so
                                            // the rewind below keeps that lookahead in place.
                                            if (obj2 instanceof TPDFEndD) {
                                              state.f.read(state.c, 0, 1);
                                              Class endDSpsClass = SBPDFCore.class;
                                              Class[] endDSpsArgs = new Class[1];
                                              endDSpsArgs[0] = byte.class;
                                              $read1Obj$1523$getWhile(state,
                                                  new fcnd(endDSpsClass, "cndSps", endDSpsArgs), true, null);
                                              Class endDNspsClass = SBPDFCore.class;
                                              Class[] endDNspsArgs = new Class[1];
                                              endDNspsArgs[0] = byte.class;
                                              token = $read1Obj$1523$getWhile(state,
                                                  new fcnd(endDNspsClass, "cndNsps", endDNspsArgs), true, null);
                                              if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("endobj"))) {
                                                valid = true;
                                                pos = state.f.getPosition() + 1L;
                                              }
                                            }
                                          } else {
                                            valid = true;
                                          }
                                        } else {
                                          // A number followed by another number and an indirect
                                          // object means the next object's header has begun right
                                          // here.
                                          obj2 = state.$self.read1Obj(state.f);
                                          if (obj2 instanceof TElPDFReal) {
                                            obj2 = state.$self.read1Obj(state.f);
                                            if (obj2 instanceof TElPDFIndirect) {
                                              valid = true;
                                            }
                                          }
                                        }
                                        // In the accepted cases the rewind leaves the stream where
                                        // the unexpected token began, so later reads see it again.
                                        // Reaching this point always marks the file for
                                        // reassembly.
                                        state.f.setPosition(pos - 1L);
                                        if (!valid) {
                                          throw new EElPDFParseError(720909, "Bad object");
                                        }
                                        state.$self.FPromptReassemble = true;
                                      } else {
                                        state.$self.FPromptReassemble = true;
                                      }
                                    }
                                    Class afterClass = SBPDFCore.class;
                                    Class[] afterArgs = new Class[1];
                                    afterArgs[0] = byte.class;
                                    token = $read1Obj$1523$getWhile(state,
                                        new fcnd(afterClass, "cndSps", afterArgs), true, null);
                                    // Before holds the whitespace after "obj" and after holds the
                                    // whitespace after "endobj". These let the object be written
                                    // back with its original spacing.
                                    indirect = new TElPDFIndirect(state.$self);
                                    ((TElPDFObject) indirect).setAfter(token);
                                    ((TElPDFCpxObj) indirect).setBefore(before);
                                    indirect.setObj(obj);
                                    result = indirect;
                                    break l1;
                                  }
                                  // Here before is overwritten with the whitespace after the
                                  // comment, and that value ends up in the TElPDFIndirect.
                                  Class commentClass = SBPDFCore.class;
                                  Class[] commentArgs = new Class[1];
                                  commentArgs[0] = byte.class;
                                  before = $read1Obj$1523$getWhile(state,
                                      new fcnd(commentClass, "cndSps", commentArgs), true, null);
                                  if (!state.eof) {
                                    state.f.setPosition(state.f.getPosition() - 1L);
                                  }
                                  obj = state.$self.read1Obj(state.f);
                                } while (state.f.read(state.c, 0, 1) == 1);
                                throw new EElPDFParseError(720911, "Unexpected EOF");
                              }
                              throw new EElPDFParseError(720911, "Unexpected EOF");
                            }
                            // Bare keywords. "R", "null", "true" and "false" keep their text as
                            // data. "xref" and "trailer" go to readXref with different flags. A
                            // lone "endobj" returns the TPDFEndObj marker that the "obj" branch
                            // checks for. Any other token raises "Unexpected character".
                            if (!SBPDFCore.arrCmp(token,
                                SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes("R", (short) 0)))) {
                              if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("null"))) {
                                if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("true"))
                                    && !SBPDFCore.arrCmp(token, SBUtils.bytesOfString("false"))) {
                                  if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("xref"))) {
                                    if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("trailer"))) {
                                      if (!SBPDFCore.arrCmp(token, SBUtils.bytesOfString("endobj"))) {
                                        throw new EElPDFParseError(720912, (int) state.f.getPosition(),
                                            "Unexpected character");
                                      }
                                      result = new TPDFEndObj(state.$self);
                                    } else {
                                      result = $read1Obj$1523$readXref(state, false);
                                    }
                                  } else {
                                    result = $read1Obj$1523$readXref(state, true);
                                  }
                                } else {
                                  result = new TElPDFBoolean(state.$self);
                                  Class spsClass = SBPDFCore.class;
                                  Class[] spsArgs = new Class[1];
                                  spsArgs[0] = byte.class;
                                  result.setAfter($read1Obj$1523$getWhile(state,
                                      new fcnd(spsClass, "cndSps", spsArgs), true, null));
                                  result.setData(token);
                                }
                              } else {
                                result = new TElPDFNull(state.$self);
                                Class spsClass = SBPDFCore.class;
                                Class[] spsArgs = new Class[1];
                                spsArgs[0] = byte.class;
                                result.setAfter($read1Obj$1523$getWhile(state,
                                    new fcnd(spsClass, "cndSps", spsArgs), true, null));
                                result.setData(token);
                              }
                            } else {
                              result = new TElPDFRef(state.$self);
                              Class spsClass = SBPDFCore.class;
                              Class[] spsArgs = new Class[1];
                              spsArgs[0] = byte.class;
                              result.setAfter($read1Obj$1523$getWhile(state,
                                  new fcnd(spsClass, "cndSps", spsArgs), true, null));
                              result.setData(token);
                            }
                          } else {
                            if (state.eof) {
                              throw new EElPDFParseError(720911, "Unexpected EOF");
                            }
                            state.f.read(state.c, 0, 1);
                            // A '>' must be followed by a second '>'. The resulting TPDFEndD marks
                            // a dictionary end for the caller.
                            if ((state.c[0] & 0xff & 0xff) != 62) {
                              throw new EElPDFParseError(720909, "Bad object");
                            }
                            if (!state.eof) {
                              state.f.read(state.c, 0, 1);
                            }
                            result = new TPDFEndD(state.$self);
                          }
                        } else {
                          if (!state.eof) {
                            state.f.read(state.c, 0, 1);
                          }
                          result = new TPDFEndA(state.$self);
                        }
                      } else {
                        if (state.eof) {
                          throw new EElPDFParseError(720911, "Unexpected EOF");
                        }
                        state.f.read(state.c, 0, 1);
                        Class arrClass = SBPDFCore.class;
                        Class[] arrArgs = new Class[1];
                        arrArgs[0] = byte.class;
                        token = $read1Obj$1523$getWhile(state, new fcnd(arrClass, "cndSps", arrArgs), true, null);
                        // Same pattern as for dictionaries: leading whitespace goes to readArray,
                        // which starts at the following byte.
                        if (!state.eof) {
                          state.f.setPosition(state.f.getPosition() - 1L);
                        }
                        result = $read1Obj$1523$readArray(state, token);
                      }
                    } else {
                      if (state.eof) {
                        throw new EElPDFParseError(720911, "Unexpected EOF");
                      }
                      state.f.read(state.c, 0, 1);
                      // A single '<' starts a hex string. Its data keeps the '<', the bytes read
                      // while cndNaBr holds (passed through fltHex), and the byte that ended that
                      // run.
                      if ((state.c[0] & 0xff & 0xff) != 60) {
                        byte[][] beforeRef2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(beforeRef2, 0);
                        byte[][] beforeRef3 = beforeRef2;
                        beforeRef3[0] = before;
                        int[] lenRef0 = new int[1];
                        lenRef0[0] = beforeLen;
                        SBPDFCore.addB(beforeRef3, lenRef0, (byte) 60);
                        before = beforeRef3[0];
                        beforeLen = lenRef0[0];
                        byte[][] beforeRef4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(beforeRef4, 0);
                        byte[][] beforeRef5 = beforeRef4;
                        beforeRef5[0] = before;
                        int[] lenRef1 = new int[1];
                        lenRef1[0] = beforeLen;
                        Class naBrClass = SBPDFCore.class;
                        Class[] naBrArgs = new Class[1];
                        naBrArgs[0] = byte.class;
                        fcnd naBrCond = new fcnd(naBrClass, "cndNaBr", naBrArgs);
                        Class hexClass = SBPDFCore.class;
                        Class[] hexArgs = new Class[1];
                        hexArgs[0] = byte.class;
                        SBPDFCore.addB(beforeRef5, lenRef1,
                            $read1Obj$1523$getWhile(state, naBrCond, true,
                            new fcnd(hexClass, "fltHex", hexArgs)));
                        before = beforeRef5[0];
                        beforeLen = lenRef1[0];
                        byte[][] beforeRef6 = new byte[1][];
                        system.fpc_initialize_array_dynarr(beforeRef6, 0);
                        byte[][] beforeRef7 = beforeRef6;
                        beforeRef7[0] = before;
                        int[] lenRef2 = new int[1];
                        lenRef2[0] = beforeLen;
                        SBPDFCore.addB(beforeRef7, lenRef2, (byte) (state.c[0] & 0xff & 0xff));
                        before = beforeRef7[0];
                        beforeLen = lenRef2[0];
                        byte[][] beforeRef8 = new byte[1][];
                        system.fpc_initialize_array_dynarr(beforeRef8, 0);
                        byte[][] beforeRef9 = beforeRef8;
                        beforeRef9[0] = before;
                        SBUtils.setLength(beforeRef9, beforeLen);
                        before = beforeRef9[0];
                        // The byte after a hex string must exist because it becomes the lookahead.
                        if (state.eof) {
                          throw new EElPDFParseError(720911, "Unexpected EOF");
                        }
                        state.f.read(state.c, 0, 1);
                        Class spsClass = SBPDFCore.class;
                        Class[] spsArgs = new Class[1];
                        spsArgs[0] = byte.class;
                        token = $read1Obj$1523$getWhile(state, new fcnd(spsClass, "cndSps", spsArgs), true, null);
                        string = new TElPDFString(state.$self);
                        ((TElPDFObject) string).setData(before);
                        ((TElPDFObject) string).setAfter(token);
                        result = string;
                      } else {
                        if (state.eof) {
                          throw new EElPDFParseError(720911, "Unexpected EOF");
                        }
                        state.f.read(state.c, 0, 1);
                        // For "<<" the leading whitespace is collected first and handed to
                        // readDict. The stream is then stepped back so readDict starts at the
                        // first byte after it.
                        Class dictClass = SBPDFCore.class;
                        Class[] dictArgs = new Class[1];
                        dictArgs[0] = byte.class;
                        token = $read1Obj$1523$getWhile(state, new fcnd(dictClass, "cndSps", dictArgs), true, null);
                        if (!state.eof) {
                          state.f.setPosition(state.f.getPosition() - 1L);
                        }
                        result = $read1Obj$1523$readDict(state, token);
                      }
                    }
                  } else {
                    string = new TElPDFString(state.$self);
                    ((TElPDFObject) string).setData($read1Obj$1523$getString(state));
                    Class strClass = SBPDFCore.class;
                    Class[] strArgs = new Class[1];
                    strArgs[0] = byte.class;
                    ((TElPDFObject) string).setAfter($read1Obj$1523$getWhile(state,
                        new fcnd(strClass, "cndSps", strArgs), true, null));
                    result = string;
                  }
                } else {
                  // Signs, dots and digits start a number. Its text is kept as read, and an
                  // indirect reference "1 0 R" comes back as separate objects.
                  real = new TElPDFReal(state.$self);
                  Class nspsClass = SBPDFCore.class;
                  Class[] nspsArgs = new Class[1];
                  nspsArgs[0] = byte.class;
                  ((TElPDFObject) real).setData($read1Obj$1523$getWhile(state,
                      new fcnd(nspsClass, "cndNsps", nspsArgs), true, null));
                  Class spsClass = SBPDFCore.class;
                  Class[] spsArgs = new Class[1];
                  spsArgs[0] = byte.class;
                  ((TElPDFObject) real).setAfter($read1Obj$1523$getWhile(state,
                      new fcnd(spsClass, "cndSps", spsArgs), true, null));
                  result = real;
                }
              } else {
                byte[][] beforeRef2 = new byte[1][];
                system.fpc_initialize_array_dynarr(beforeRef2, 0);
                byte[][] beforeRef3 = beforeRef2;
                beforeRef3[0] = before;
                int[] lenRef0 = new int[1];
                lenRef0[0] = beforeLen;
                SBPDFCore.addB(beforeRef3, lenRef0, (byte) (state.c[0] & 0xff & 0xff));
                before = beforeRef3[0];
                beforeLen = lenRef0[0];
                if (state.eof) {
                  throw new EElPDFParseError(720911, "Unexpected EOF");
                }
                state.f.read(state.c, 0, 1);
                byte[][] beforeRef4 = new byte[1][];
                system.fpc_initialize_array_dynarr(beforeRef4, 0);
                byte[][] beforeRef5 = beforeRef4;
                beforeRef5[0] = before;
                int[] lenRef1 = new int[1];
                lenRef1[0] = beforeLen;
                Class neolClass = SBPDFCore.class;
                Class[] neolArgs = new Class[1];
                neolArgs[0] = byte.class;
                SBPDFCore.addB(beforeRef5, lenRef1,
                    $read1Obj$1523$getWhile(state, new fcnd(neolClass, "cndNeol", neolArgs), true, null));
                before = beforeRef5[0];
                beforeLen = lenRef1[0];
                // The comment keeps its line ending. Example: "% x" followed by CR LF stores both
                // bytes, while a lone CR or LF stores one.
                lastChar = (short) (state.c[0] & 0xff & 0xff);
                byte[][] beforeRef6 = new byte[1][];
                system.fpc_initialize_array_dynarr(beforeRef6, 0);
                byte[][] beforeRef7 = beforeRef6;
                beforeRef7[0] = before;
                int[] lenRef2 = new int[1];
                lenRef2[0] = beforeLen;
                SBPDFCore.addB(beforeRef7, lenRef2, (byte) lastChar);
                before = beforeRef7[0];
                beforeLen = lenRef2[0];
                if (!state.eof) {
                  state.f.read(state.c, 0, 1);
                  if (lastChar == 13 && (state.c[0] & 0xff & 0xff) == 10) {
                    byte[][] beforeRef8 = new byte[1][];
                    system.fpc_initialize_array_dynarr(beforeRef8, 0);
                    byte[][] beforeRef9 = beforeRef8;
                    beforeRef9[0] = before;
                    int[] lenRef3 = new int[1];
                    lenRef3[0] = beforeLen;
                    SBPDFCore.addB(beforeRef9, lenRef3, (byte) (state.c[0] & 0xff & 0xff));
                    before = beforeRef9[0];
                    beforeLen = lenRef3[0];
                    if (!state.eof) {
                      state.f.read(state.c, 0, 1);
                    }
                  }
                }
                comment = new TElPDFComment(state.$self);
                Class spsClass = SBPDFCore.class;
                Class[] spsArgs = new Class[1];
                spsArgs[0] = byte.class;
                ((TElPDFObject) comment).setAfter($read1Obj$1523$getWhile(state,
                    new fcnd(spsClass, "cndSps", spsArgs), true, null));
                byte[][] beforeRef10 = new byte[1][];
                system.fpc_initialize_array_dynarr(beforeRef10, 0);
                byte[][] beforeRef11 = beforeRef10;
                beforeRef11[0] = before;
                byte[] commentData = SBPDFCore.normB(beforeRef11, beforeLen);
                before = beforeRef11[0];
                ((TElPDFObject) comment).setData(commentData);
                result = comment;
              }
            } else {
              byte[][] beforeRef2 = new byte[1][];
              system.fpc_initialize_array_dynarr(beforeRef2, 0);
              byte[][] beforeRef3 = beforeRef2;
              beforeRef3[0] = before;
              int[] lenRef0 = new int[1];
              lenRef0[0] = beforeLen;
              SBPDFCore.addB(beforeRef3, lenRef0, (byte) (state.c[0] & 0xff & 0xff));
              before = beforeRef3[0];
              beforeLen = lenRef0[0];
              if (state.eof) {
                throw new EElPDFParseError(720911, "Unexpected EOF");
              }
              state.f.read(state.c, 0, 1);
              byte[][] beforeRef4 = new byte[1][];
              system.fpc_initialize_array_dynarr(beforeRef4, 0);
              byte[][] beforeRef5 = beforeRef4;
              beforeRef5[0] = before;
              int[] lenRef1 = new int[1];
              lenRef1[0] = beforeLen;
              Class nspsClass = SBPDFCore.class;
              Class[] nspsArgs = new Class[1];
              nspsArgs[0] = byte.class;
              SBPDFCore.addB(beforeRef5, lenRef1,
                  $read1Obj$1523$getWhile(state, new fcnd(nspsClass, "cndNsps", nspsArgs), true, null));
              // Name data keeps the leading '/' followed by the bytes read while cndNsps holds.
              before = beforeRef5[0];
              beforeLen = lenRef1[0];
              name = new TElPDFName(state.$self);
              Class spsClass = SBPDFCore.class;
              Class[] spsArgs = new Class[1];
              spsArgs[0] = byte.class;
              ((TElPDFObject) name).setAfter($read1Obj$1523$getWhile(state,
                  new fcnd(spsClass, "cndSps", spsArgs), true, null));
              byte[][] beforeRef6 = new byte[1][];
              system.fpc_initialize_array_dynarr(beforeRef6, 0);
              byte[][] beforeRef7 = beforeRef6;
              beforeRef7[0] = before;
              byte[] nameData = SBPDFCore.normB(beforeRef7, beforeLen);
              before = beforeRef7[0];
              ((TElPDFObject) name).setData(nameData);
              result = name;
            }
          }
          // Every branch leaves the byte after the object in state.c with the stream one past it.
          // Stepping back one makes the next read1Obj call start at that byte. Callers rely on
          // this when they re-read state.c after a nested call.
          if (!state.eof) {
            state.f.setPosition(state.f.getPosition() - 1L);
          }
          if (result != null) {
            result.FFile = state.$self;
            result.FOrigOffset = streamOffset;
            if (!(result instanceof TElPDFStream) || ((TElPDFStream) result).FStreamLoaded) {
              byte[] data = result.FData;
              result.FSize = data != null ? data.length : 0;
            } else {
              byte[] endData = ((TElPDFStream) result).FEndData;
              long endLen = endData != null ? endData.length : 0;
              TElPDFStream stream = (TElPDFStream) result;
              byte[] data = result.FData;
              // An unloaded stream's size is its dictionary bytes plus the stream body plus the
              // end data. Example: 40 + 1000 + 20 = 1060.
              result.FSize = (data != null ? data.length : 0) + stream.FStreamSize + endLen;
            }
          }
        }
      } catch (Throwable e) {
        byte[][] relTok0 = new byte[1][];
        system.fpc_initialize_array_dynarr(relTok0, 0);
        byte[][] relTok1 = relTok0;
        relTok1[0] = token;
        SBUtils.releaseArray(relTok1);
        token = relTok1[0];
        byte[][] relBefore0 = new byte[1][];
        system.fpc_initialize_array_dynarr(relBefore0, 0);
        byte[][] relBefore1 = relBefore0;
        relBefore1[0] = before;
        SBUtils.releaseArray(relBefore1);
        before = relBefore1[0];
        byte[][] relCbuf0 = new byte[1][];
        system.fpc_initialize_array_dynarr(relCbuf0, 0);
        byte[][] relCbuf1 = relCbuf0;
        relCbuf1[0] = state.c;
        SBUtils.releaseArray(relCbuf1);
        state.c = relCbuf1[0];
        throw e;
      }
      byte[][] relTok0 = new byte[1][];
      system.fpc_initialize_array_dynarr(relTok0, 0);
      byte[][] relTok1 = relTok0;
      relTok1[0] = token;
      SBUtils.releaseArray(relTok1);
      token = relTok1[0];
      byte[][] relBefore0 = new byte[1][];
      system.fpc_initialize_array_dynarr(relBefore0, 0);
      byte[][] relBefore1 = relBefore0;
      relBefore1[0] = before;
      SBUtils.releaseArray(relBefore1);
      before = relBefore1[0];
      byte[][] relCbuf0 = new byte[1][];
      system.fpc_initialize_array_dynarr(relCbuf0, 0);
      byte[][] relCbuf1 = relCbuf0;
      relCbuf1[0] = state.c;
      SBUtils.releaseArray(relCbuf1);
      state.c = relCbuf1[0];
    }
    return result;
  }
}
