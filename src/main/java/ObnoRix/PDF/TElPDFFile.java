package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import java.util.Collections;
import ObnoRix.Base.SBStreams;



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
  static byte[] sEndStream = new byte[9];

  static {
    // Fills the 9-byte constant used by searchForEndStream from the string literal before any
    // object is read.
    system.fpc_tcon_byte_array_from_string("\u656e\u6473\u7472\u6561\u6d00",
        sEndStream, 0, 9);
    fpc_init_typed_consts_helper();
  }

  protected final TElPDFObject read1Obj(TElStream input) {
    Read1ObjVars state = new Read1ObjVars();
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
        getWhile(state, new fcnd(coreClass, "cndSps", argTypes), false, null);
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
                            token = getWhile(state,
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
                              before = getWhile(state,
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
                                    token = getWhile(state,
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
                                      obj = readStream(state, (TElPDFDictionary) obj);
                                      pos = state.f.getPosition();
                                      Class streamClass = SBPDFCore.class;
                                      Class[] streamArgs = new Class[1];
                                      streamArgs[0] = byte.class;
                                      token = getWhile(state,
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
                                              getWhile(state,
                                                  new fcnd(endDSpsClass, "cndSps", endDSpsArgs), true, null);
                                              Class endDNspsClass = SBPDFCore.class;
                                              Class[] endDNspsArgs = new Class[1];
                                              endDNspsArgs[0] = byte.class;
                                              token = getWhile(state,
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
                                    token = getWhile(state,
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
                                  before = getWhile(state,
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
                                      result = readXref(state, false);
                                    }
                                  } else {
                                    result = readXref(state, true);
                                  }
                                } else {
                                  result = new TElPDFBoolean(state.$self);
                                  Class spsClass = SBPDFCore.class;
                                  Class[] spsArgs = new Class[1];
                                  spsArgs[0] = byte.class;
                                  result.setAfter(getWhile(state,
                                      new fcnd(spsClass, "cndSps", spsArgs), true, null));
                                  result.setData(token);
                                }
                              } else {
                                result = new TElPDFNull(state.$self);
                                Class spsClass = SBPDFCore.class;
                                Class[] spsArgs = new Class[1];
                                spsArgs[0] = byte.class;
                                result.setAfter(getWhile(state,
                                    new fcnd(spsClass, "cndSps", spsArgs), true, null));
                                result.setData(token);
                              }
                            } else {
                              result = new TElPDFRef(state.$self);
                              Class spsClass = SBPDFCore.class;
                              Class[] spsArgs = new Class[1];
                              spsArgs[0] = byte.class;
                              result.setAfter(getWhile(state,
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
                        token = getWhile(state, new fcnd(arrClass, "cndSps", arrArgs), true, null);
                        // Same pattern as for dictionaries: leading whitespace goes to readArray,
                        // which starts at the following byte.
                        if (!state.eof) {
                          state.f.setPosition(state.f.getPosition() - 1L);
                        }
                        result = readArray(state, token);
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
                            getWhile(state, naBrCond, true,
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
                        token = getWhile(state, new fcnd(spsClass, "cndSps", spsArgs), true, null);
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
                        token = getWhile(state, new fcnd(dictClass, "cndSps", dictArgs), true, null);
                        if (!state.eof) {
                          state.f.setPosition(state.f.getPosition() - 1L);
                        }
                        result = readDict(state, token);
                      }
                    }
                  } else {
                    string = new TElPDFString(state.$self);
                    ((TElPDFObject) string).setData(getString(state));
                    Class strClass = SBPDFCore.class;
                    Class[] strArgs = new Class[1];
                    strArgs[0] = byte.class;
                    ((TElPDFObject) string).setAfter(getWhile(state,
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
                  ((TElPDFObject) real).setData(getWhile(state,
                      new fcnd(nspsClass, "cndNsps", nspsArgs), true, null));
                  Class spsClass = SBPDFCore.class;
                  Class[] spsArgs = new Class[1];
                  spsArgs[0] = byte.class;
                  ((TElPDFObject) real).setAfter(getWhile(state,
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
                    getWhile(state, new fcnd(neolClass, "cndNeol", neolArgs), true, null));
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
                ((TElPDFObject) comment).setAfter(getWhile(state,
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
                  getWhile(state, new fcnd(nspsClass, "cndNsps", nspsArgs), true, null));
              // Name data keeps the leading '/' followed by the bytes read while cndNsps holds.
              before = beforeRef5[0];
              beforeLen = lenRef1[0];
              name = new TElPDFName(state.$self);
              Class spsClass = SBPDFCore.class;
              Class[] spsArgs = new Class[1];
              spsArgs[0] = byte.class;
              ((TElPDFObject) name).setAfter(getWhile(state,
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

    // Bytes of the keyword that closes stream data (9 bytes long)

    // Reads bytes while cnd holds; collects them (optionally filtered) when collect is set
    public static final byte[] getWhile(Read1ObjVars parent, fcnd cnd,
            boolean collect, fcnd filter)
    {
        byte[] result = new byte[0];
        byte[] buf = new byte[0];
        int len = 0;
        byte[][] bufRef = { buf };
        SBUtils.setLength(bufRef, 0);
        buf = bufRef[0];
        len = 0;
        // parent.c[0] is a one-byte lookahead. Each byte is tested, possibly collected, and then
        // replaced by the next one, so on return it holds the first byte that failed cnd.
        while (!parent.eof && cnd.invoke(parent.c[0]))
        {
            // filter only limits which bytes are kept; every byte that satisfies cnd is still
            // consumed.
            if (collect && (filter == null || filter.invoke(parent.c[0])))
            {
                bufRef = new byte[][] { buf };
                int[] lenRef = { len };
                SBPDFCore.addB(bufRef, lenRef, parent.c[0]);
                buf = bufRef[0];
                len = lenRef[0];
            }
            if (parent.f.getLength() <= parent.f.getPosition())
            {
                parent.eof = true;
            }
            else
            {
                parent.f.read(parent.c, 0, 1);
            }
        }
        // eof is also set when c[0] holds the file's last byte, even though that byte was not
        // collected.
        if (parent.f.getLength() <= parent.f.getPosition())
        {
            parent.eof = true;
        }
        bufRef = new byte[][] { buf };
        result = SBPDFCore.normB(bufRef, len);
        buf = bufRef[0];
        bufRef = new byte[][] { buf };
        SBUtils.releaseArray(bufRef);
        buf = bufRef[0];
        return result;
    }

    /**
     * Expects the current byte to open a literal string. The result keeps both delimiters and
     * escapes as read. A strict pass may be followed by one tolerant pass from the same start.
     */
    public static final byte[] getString(Read1ObjVars parent)
    {
        byte[] result = new byte[0];
        byte[] buf = new byte[0];
        long pos = 0L;
        TElPDFObject obj = null;
        int depth = 0;
        int k = 0;
        int len = 0;
        boolean notEscaped = false;
        boolean closed = false;
        boolean tolerant = false;
        boolean invalidObj = false;
        int byteVal = 0;
        byte[][] bufRef = { buf };
        SBUtils.setLength(bufRef, 0);
        buf = bufRef[0];
        len = 0;
        depth = 0;
        // c[0] was already read, so pos - 1 is the offset of the opening byte, where a retry seeks
        // back to.
        pos = parent.f.getPosition();
        tolerant = false;
        try
        {
            while (true)
            {
                notEscaped = true;
                closed = false;
                while (!parent.eof && !closed)
                {
                    // Byte 40 opens a nesting level, 41 closes one, and 92 escapes the next byte
                    // so it neither nests nor closes.
                    if (notEscaped && (parent.c[0] & 0xFF) == 92)
                    {
                        notEscaped = false;
                    }
                    else if (notEscaped && (parent.c[0] & 0xFF) == 40)
                    {
                        depth++;
                    }
                    else if (notEscaped && (parent.c[0] & 0xFF) == 41)
                    {
                        // This closes the outermost level; the closing byte is still appended
                        // below.
                        if (depth <= 1)
                        {
                            depth--;
                            closed = true;
                        }
                        else
                        {
                            depth--;
                        }
                    }
                    else
                    {
                        notEscaped = true;
                    }
                    if (tolerant)
                    {
                        byteVal = parent.c[0] & 0xFF;
                        if (byteVal == 10 || byteVal == 13)
                        {
                            // A line break ends the string if a valid object follows it
                            pos = parent.f.getPosition();
                            getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
                            // Reaching end of file after the skipped whitespace leaves invalidObj
                            // false, so it also ends the string.
                            invalidObj = false;
                            if (!parent.eof)
                            {
                                try
                                {
                                    obj = parent.$self.read1Obj(parent.f);
                                    if (obj == null)
                                    {
                                        invalidObj = true;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Exceptions the handler does not rethrow count as no valid
                                    // object, so the line break stays part of the string.
                                    if (SBUtils.defaultExceptionHandler(e))
                                    {
                                        throw e;
                                    }
                                    invalidObj = true;
                                }
                            }
                            // Re-reading the line break undoes the probe's moves of c[0] and the
                            // position. On success the line break itself is not appended.
                            parent.f.setPosition(pos - 1L);
                            parent.f.read(parent.c, 0, 1);
                            if (!invalidObj)
                            {
                                closed = true;
                                // Append the missing closing bytes so the returned string is
                                // balanced.
                                while (depth > 0)
                                {
                                    bufRef = new byte[][] { buf };
                                    int[] lenRef = { len };
                                    SBPDFCore.addB(bufRef, lenRef, (byte) 41);
                                    buf = bufRef[0];
                                    len = lenRef[0];
                                    depth--;
                                }
                                break;
                            }
                        }
                    }
                    bufRef = new byte[][] { buf };
                    int[] lenRef = { len };
                    SBPDFCore.addB(bufRef, lenRef, parent.c[0]);
                    buf = bufRef[0];
                    len = lenRef[0];
                    if (parent.f.getLength() <= parent.f.getPosition())
                    {
                        parent.eof = true;
                    }
                    else
                    {
                        parent.f.read(parent.c, 0, 1);
                    }
                }
                if (parent.f.getLength() <= parent.f.getPosition())
                {
                    parent.eof = true;
                }
                if (!tolerant)
                {
                    // Unbalanced string, or one that swallowed ">>" and "endobj": read it again tolerantly
                    boolean retry = parent.eof || depth != 0;
                    if (!retry)
                    {
                        k = SBStrUtils.sbPos(SBUtils.bytesOfString(">>"), buf, 0);
                        // buf can be longer than len, so hits past len are ignored.
                        if (k >= 0 && k < len)
                        {
                            k = SBStrUtils.sbPos(SBUtils.bytesOfString("endobj"), buf, k);
                            // k < len - 5 keeps all six bytes of "endobj" within len. For example,
                            // len 10 allows a match at 4 (bytes 4..9) but not at 5.
                            retry = k >= 0 && k < len - 5;
                        }
                    }
                    if (retry)
                    {
                        // Only one tolerant pass happens: tolerant stays true, so a second failure
                        // reaches the error below.
                        parent.f.setPosition(pos - 1L);
                        parent.eof = false;
                        parent.f.read(parent.c, 0, 1);
                        bufRef = new byte[][] { buf };
                        SBUtils.setLength(bufRef, 0);
                        buf = bufRef[0];
                        len = 0;
                        depth = 0;
                        tolerant = true;
                        continue;
                    }
                }
                // Fails on a missing close, a trailing escape byte, or unclosed nesting.
                if (!closed || !notEscaped || depth > 0)
                {
                    throw new EElPDFParseError(720913, "Illegal string");
                }
                bufRef = new byte[][] { buf };
                result = SBPDFCore.normB(bufRef, len);
                buf = bufRef[0];
                return result;
            }
        }
        finally
        {
            bufRef = new byte[][] { buf };
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
        }
    }

    public static final TElPDFArray readArray(Read1ObjVars parent, byte[] before)
    {
        TElPDFArray result = null;
        result = new TElPDFArray(parent.$self);
        ((TElPDFCpxObj) result).setBefore(before);
        parent.$self.readObjs(parent.f, result, 1);
        // After is set only when one more byte can be read after readObjs; it then holds the
        // whitespace that follows.
        if (parent.f.read(parent.c, 0, 1) == 1)
        {
            byte[] postP = getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
            ((TElPDFObject) result).setAfter(postP);
        }
        result.setRender(true);
        return result;
    }

    public static final TElPDFDictionary readDict(Read1ObjVars parent, byte[] before)
    {
        TElPDFDictionary result = null;
        result = new TElPDFDictionary(parent.$self);
        ((TElPDFCpxObj) result).setBefore(before);
        parent.$self.readObjs(parent.f, result, 2);
        // After is set only when one more byte can be read after readObjs; it then holds the
        // whitespace that follows.
        if (parent.f.read(parent.c, 0, 1) == 1)
        {
            byte[] postP = getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
            ((TElPDFObject) result).setAfter(postP);
        }
        ((TElPDFArray) result).setRender(true);
        return result;
    }

    // Returns the stream data size before the end keyword that is followed by "endobj", or -1
    public static final long searchForEndStream(Read1ObjVars parent, long startPos,
            long minSize, long maxSize)
    {
        byte[] buf = new byte[0];
        long result = 0L;
        long p = 0L;
        int i = 0;
        int k = 0;
        int sz = 0;
        byte[][] bufRef = { buf };
        SBUtils.setLength(bufRef, 0);
        buf = bufRef[0];
        result = -1L;
        // Negative limits mean no limit: minSize becomes 0 and maxSize the rest of the file. A
        // maxSize past the end is capped the same way.
        if (minSize < 0L)
        {
            minSize = 0L;
        }
        if (maxSize < 0L || startPos + maxSize > parent.f.getLength())
        {
            maxSize = parent.f.getLength() - startPos;
        }
        parent.f.setPosition(startPos + minSize);
        k = 0;
        try
        {
            int count = (int) (maxSize - minSize);
            for (i = 0; i <= count; i++)
            {
                if (parent.f.read(parent.c, 0, 1) != 1)
                {
                    break;
                }
                // After a mismatch the current byte is tested again against the first keyword
                // byte, so a new match can start at it.
                if (k > 0 && parent.c[0] != sEndStream[k])
                {
                    k = 0;
                }
                if (parent.c[0] == sEndStream[k] && ++k == 9)
                {
                    // Counts the bytes from startPos up to the keyword. For example, startPos 100
                    // and the keyword ending at 159 give 50.
                    sz = (int) (parent.f.getPosition() - startPos - k);
                    p = parent.f.getPosition();
                    // Exclude an EOL (LF or CR LF) that precedes the keyword
                    parent.f.setPosition(p - 9L - 1L);
                    // A lone CR before the keyword stays in the size.
                    if (parent.f.read(parent.c, 0, 1) == 1 && (parent.c[0] & 0xFF) == 10)
                    {
                        sz--;
                        parent.f.setPosition(p - 9L - 2L);
                        if (parent.f.read(parent.c, 0, 1) == 1 && (parent.c[0] & 0xFF) == 13)
                        {
                            sz--;
                        }
                    }
                    parent.f.setPosition(p);
                    // No byte after the keyword ends the search with -1.
                    if (parent.f.read(parent.c, 0, 1) != 1)
                    {
                        break;
                    }
                    // Skip whitespace, then take the next non-whitespace token; only "endobj"
                    // accepts this match.
                    buf = getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[]{byte.class}), true, null);
                    buf = getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[]{byte.class}), true, null);
                    if (SBPDFCore.arrCmp(buf, SBUtils.bytesOfString("endobj")))
                    {
                        result = sz;
                        break;
                    }
                    // Scanning resumes after the token just read. Those bytes are not checked for
                    // the keyword and do not count toward count.
                    k = 0;
                }
            }
        }
        finally
        {
            bufRef = new byte[][] { buf };
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
        }
        return result;
    }

    /* Loads PDF stream object (assuming that 'stream' operator was read via
       nextToken) from f (the main stream) with given dictionary. The current
       position in f should be at the EOL after the "stream" text. */
    public static final TElPDFStream readStream(Read1ObjVars $parentfp, TElPDFDictionary dict) {
        TElPDFStream result = null;
        byte[][] buf = new byte[][] { new byte[0] };
        byte[][] before = new byte[][] { new byte[0] };
        byte[][] o = new byte[][] { new byte[0] };
        int[] fl = new int[1];
        int[] fl1 = new int[1];
        long p = 0;
        long sz2 = 0;
        TElPDFObject obj = null;
        TElPDFIndirect dobj = null;
        boolean hard = false;
        result = new TElPDFStream($parentfp.$self);
        if ($parentfp.eof) throw new EElPDFParseError(720911, "Unexpected EOF");
        SBUtils.setLength(buf, 2);
        fl[0] = 0;
        try {
            // This skips spaces between "stream" and its EOL.
            while (!$parentfp.eof && ($parentfp.c[0] & 0xff & 0xff) == 32) {
                if ($parentfp.f.getLength() <= $parentfp.f.getPosition()) $parentfp.eof = true;
                else $parentfp.f.read($parentfp.c, 0, 1);
            }
            if ($parentfp.eof) throw new EElPDFParseError(720911, "Unexpected EOF");
            // CR, LF or CR LF are accepted. The bytes are kept in buf so the header can be stored
            // exactly as read.
            if (($parentfp.c[0] & 0xff & 0xff) == 13) {
                SBPDFCore.addB(buf, fl, (byte)($parentfp.c[0] & 0xff & 0xff));
                if ($parentfp.f.getLength() <= $parentfp.f.getPosition()) $parentfp.eof = true;
                else $parentfp.f.read($parentfp.c, 0, 1);
            }
            if ($parentfp.eof) throw new EElPDFParseError(720911, "Unexpected EOF");
            if (($parentfp.c[0] & 0xff & 0xff) == 10) {
                SBPDFCore.addB(buf, fl, (byte)($parentfp.c[0] & 0xff & 0xff));
                if ($parentfp.f.getLength() <= $parentfp.f.getPosition()) $parentfp.eof = true;
                else $parentfp.f.read($parentfp.c, 0, 1);
            }
            SBUtils.setLength(buf, fl[0]);
            // So far, we loaded the stream header, containing EOL. Now we either use the Length field from dict, or search for
            // endstream
            obj = dict.getItemByName("Length");
            hard = false;
            if (obj instanceof TElPDFRef)
            {
                // The length is indirect. We'll have to load it
                dobj = $parentfp.$self.loadObjByRef($parentfp.f, ((TElPDFRef)obj).getObjNumber(), ((TElPDFRef)obj).getGenNumber());
                if (dobj == null) hard = true;
                else obj = dobj.getObj();
            }
            else if (obj == null) hard = true;
            // Length must be an integer unless it is absent or its reference could not be loaded;
            // in those cases endstream is searched for.
            if ((!(obj instanceof TElPDFReal) || !((TElPDFReal)obj).getIsInt()) && !hard) throw new EElPDFParseError(720914, "Illegal stream dictionary");
            // we have the length.
            SBUtils.setLength(o, (buf[0] != null ? buf[0].length : 0) + 6);
            fl1[0] = 0;
            SBPDFCore.addB(o, fl1, SBUtils.bytesOfString("stream"));
            SBPDFCore.addB(o, fl1, buf[0]);
            ((TElPDFObject)result).FData = o[0];
            // The data is not read here; it is read later from svf using the offset and size.
            result.FStreamLoaded = false;
            // Evaluating the stream properties
            if (!hard) result.FStreamSize = ((TElPDFReal)obj).getIntValue();
            else result.FStreamSize = 0L;
            // The byte in c was already read ahead, so the file position is one past it;
            // subtracting 1 makes the offset point at the first data byte.
            result.FStreamOffset = $parentfp.f.getPosition() - 1L;
            sz2 = $parentfp.f.getLength();
            // For example, with a file of 5000 bytes, position 1000 and Length 4000, the sum
            // reaches 5000, so the declared length is dropped and endstream is searched for
            // instead.
            if ((result.FStreamSize + $parentfp.f.getPosition()) >= sz2) {
                // The declared length runs past the end of the file: search for endstream instead
                SBUtils.setLength(o, 0);
                fl1[0] = 0;
                hard = true;
                result.FStreamSize = 0L;
            }
            else {
                // This seeks to the end of the declared data and reads one byte into c, so
                // getWhile starts at the first byte after the data.
                $parentfp.f.setPosition(result.FStreamOffset + result.FStreamSize);
                SBUtils.setLength(o, 0);
                fl1[0] = 0;
                SBUtils.setLength(o, 16);
                $parentfp.f.read($parentfp.c, 0, 1);
                // Either spacing or end-of-line here
                ((TElPDFCpxObj)result).setBefore(buf[0]);
                buf[0] = getWhile($parentfp, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null);
                // With no whitespace before endstream, the default EOL is recorded in CR2 and in
                // the end data.
                if ((buf[0] != null ? buf[0].length : 0) == 0) buf[0] = $parentfp.$self.pdf_eol();
                result.setCR2(buf[0]);
                SBPDFCore.addB(o, fl1, buf[0]);
                before[0] = getWhile($parentfp, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
                SBPDFUtils.trimArray(before);
            }
            if (!SBPDFCore.arrCmp(before[0], SBUtils.bytesOfString("endstream")))
            { // Looks like endstream[s] are not found and stream is not followed by them
                // As it is some serious malformation of the file, we'll have to search for it
                p = -1L;
                if (!SBPDFCore.arrCmp(before[0], SBUtils.bytesOfString("endobj")))
                { // Firstly we search for the endstream in the area specified by Length field
                    if (!hard)
                    {
                        // This searches only a window of 1000 bytes either side of the declared
                        // length, so Length 5000 covers 4000 to 6000.
                        p = searchForEndStream($parentfp, result.FStreamOffset, result.FStreamSize - 1000L, result.FStreamSize + 1000L);
                    }
                    // If we failed, then we search in file range between current position and the size
                    if (p < 0L) p = searchForEndStream($parentfp, result.FStreamOffset, 0L, $parentfp.f.getLength() - result.FStreamOffset - 10L);
                    if (p < 0L) throw new EElPDFParseError(720898, "Invalid stream data");
                }
                else
                { // endobj follows: search for the endstream within the declared length
                    // In this branch endobj follows, so the search stays within the declared
                    // length.
                    if (!hard)
                    {
                        p = searchForEndStream($parentfp, result.FStreamOffset, result.FStreamSize - 1000L, result.FStreamSize);
                    }
                    // If we failed, then we search from the start of the stream data up to the declared length
                    if (p < 0L) p = searchForEndStream($parentfp, result.FStreamOffset, 0L, result.FStreamSize);
                }
                // Only the endobj branch can get here, because the other branch throws. The stream
                // keeps its declared size and gets a default EOL before a synthetic endstream.
                if (p < 0L)
                { // As we really failed, we will simulate the endstream position
                    $parentfp.f.setPosition(result.FStreamOffset + result.FStreamSize);
                    SBUtils.setLength(o, 0);
                    fl1[0] = 0;
                    SBUtils.setLength(o, 16);
                    $parentfp.f.read($parentfp.c, 0, 1);
                    ((TElPDFCpxObj)result).setBefore($parentfp.$self.pdf_eol());
                    result.setCR2($parentfp.$self.pdf_eol());
                    SBPDFCore.addB(o, fl1, $parentfp.$self.pdf_eol());
                    before[0] = SBUtils.bytesOfString("endstream");
                }
                else
                {
                    // The search result counts from FStreamOffset, so it becomes the data size
                    // directly.
                    result.FStreamSize = p;
                    $parentfp.f.setPosition(result.FStreamOffset + result.FStreamSize);
                    SBUtils.setLength(o, 0);
                    fl1[0] = 0;
                    SBUtils.setLength(o, 16);
                    $parentfp.f.read($parentfp.c, 0, 1);
                    // Either spacing or end-of-line here
                    buf[0] = getWhile($parentfp, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null);
                    if ((buf[0] != null ? buf[0].length : 0) == 0) buf[0] = $parentfp.$self.pdf_eol();
                    result.setCR2(buf[0]);
                    SBPDFCore.addB(o, fl1, buf[0]);
                    before[0] = getWhile($parentfp, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
                    SBPDFUtils.trimArray(before);
                    // After re-reading at the found position, endstream must follow.
                    if (!SBPDFCore.arrCmp(before[0], SBUtils.bytesOfString("endstream"))) throw new EElPDFParseError(720898, "Invalid stream data");
                }
            }
            // FEndData holds the whitespace before the keyword plus the keyword itself; normB cuts
            // o to the bytes actually added.
            SBPDFCore.addB(o, fl1, before[0]);
            o[0] = SBPDFCore.normB(o, fl1[0]);
            result.FEndData = o[0];
            ((TElPDFObject)result).setAfter(getWhile($parentfp, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
            // Binding the dictionary and the stream
            result.setDict(dict);
            // dict is an internal object, and its actual parent is the stream
            ((TElPDFObject)dict).FParent = result;
            // Keep the source stream for reading the data later
            result.svf = $parentfp.f;
        } finally {
            // This runs on success and on every parse error.
            SBUtils.releaseArray(o);
            SBUtils.releaseArray(before);
            SBUtils.releaseArray(buf);
        }
        return result;
    }
    


	// Reads a cross-reference table (if present) and the trailer dictionary, keeping the raw bytes as the xref data
	public static final TElPDFXRef readXref(Read1ObjVars parent, boolean HasXref)
    {
        // Collects every byte read, including whitespace, so the stored xref data keeps the table
        // and trailer as they appear in the stream.
        TElPDFXRef result = null;
        byte[][] buffer = new byte[][] { new byte[0] };
        result = null;
        // The buffer starts at 128 bytes, and i tracks the fill position that every addB call
        // advances.
        SBUtils.setLength(buffer, 128); int[] i = new int[] { 0 }; int index = 0; TElPDFObject obj = null;
        byte[][] token = new byte[][] { new byte[0] };
        SBUtils.setLength(token, 0);
		try
		{
			if (HasXref)
			{
				SBPDFCore.addB(buffer, i, SBUtils.bytesOfString("xref"));
				SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
				do
				{
					token[0] = getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
					// A token that is not an integer ends the subsections; it must then be the
					// "trailer" keyword. A literal "-1" also ends the loop, since it equals the
					// default.
					if (SBStrUtils.strToIntDef(SBUtils.stringOfBytes(token[0]), -1) == -1)
						break;
					SBPDFCore.addB(buffer, i, token[0]);
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					token[0] = getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
					SBPDFCore.addB(buffer, i, token[0]);
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					index = SBStrUtils.strToIntDef(SBUtils.stringOfBytes(token[0]), -1);
					// The second number of a subsection header is its entry count. A negative
					// count is rejected; zero adds no entry lines.
					if (index < 0)
						throw new EElPDFParseError(720901, "Invalid reference table");
					while (index > 0)
					{
						// Each entry is taken as one whole line, so entry fields are not parsed
						// here.
						SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }), true, null));
						SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
						index--;
					}
				} while (true);
				SBPDFUtils.trimArray(token);
				if (!SBPDFCore.arrCmp(token[0], SBUtils.bytesOfString("trailer")))
					throw new EElPDFParseError(720901, "Invalid reference table");
				SBPDFCore.addB(buffer, i, token[0]);
			}
			else
				SBPDFCore.addB(buffer, i, SBUtils.bytesOfString("trailer"));
			SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
			// Steps back one byte so read1Obj starts at the byte that ended the whitespace run.
			parent.f.setPosition(parent.f.getPosition() - 1L);
			obj = parent.$self.read1Obj(parent.f);
			if (obj != null)
			{
				if (obj instanceof TElPDFDictionary)
				{
					if (parent.f.read(parent.c, 0, 1) != 1)
						parent.eof = true;
					SBPDFCore.addB(buffer, i, obj.getData());
					SBPDFCore.addB(buffer, i, obj.getAfter());
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					// Tokens between the dictionary and "startxref" are skipped, and only the last
					// token read is stored. The loop also stops at end of stream.
					do
					{
						getWhile(parent, new fcnd(SBPDFCore.class, "cndSpsDelims", new Class[] { byte.class }), true, null);
						token[0] = getWhile(parent, new fcnd(SBPDFCore.class, "cndNsps", new Class[] { byte.class }), true, null);
						SBPDFUtils.trimArray(token);
					} while (!parent.eof && !SBPDFCore.arrCmp(token[0], SBPDFCore.PDF_CONST_ARR_STARTXREF));
					SBPDFCore.addB(buffer, i, token[0]);
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					// Keeps the two lines after "startxref" with their trailing whitespace.
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }), true, null));
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }), true, null));
					SBPDFCore.addB(buffer, i, getWhile(parent, new fcnd(SBPDFCore.class, "cndSps", new Class[] { byte.class }), true, null));
					result = new TElPDFXRef(parent.$self);
					result.setTrailer((TElPDFDictionary)obj);
					((TElPDFObject)result).setData(SBPDFCore.normB(buffer, i[0]));
				}
				else
                    throw new EElPDFParseError(720901, "Invalid reference table");
			}
			else
                throw new EElPDFParseError(720901, "Invalid reference table");
			return result;
		}
		finally
		{
			SBUtils.releaseArray(token);
			SBUtils.releaseArray(buffer);
		}
    }

	/**
	 * Mode 1 reads until the end of an array and mode 2 until the end of a dictionary. Any other
	 * mode treats both end markers as errors.
	 */
	protected final void readObjs(TElStream f, TElPDFArray array, int mode)
    {
        ReadObjsVars nestedVars = new ReadObjsVars();
		
		nestedVars.a = array; nestedVars.mode = mode; nestedVars.n = 0;
        nestedVars.value = false;
		TElPDFObject obj = null;
		try
		{
			while (f.getLength() >= f.getPosition())
			{
				obj = read1Obj(f);
				if (obj == null)
					break;
				if (obj instanceof TElPDFComment)
					continue;
				if (obj instanceof TPDFEndA)
				{
					if (nestedVars.mode != 1)
                        throw new EElPDFParseError(720909, "Bad object");
					break;
				}
				else
					if (obj instanceof TPDFEndD)
					{
						if (nestedVars.mode != 2)
                            throw new EElPDFParseError(720909, "Bad object");
						break;
					}
					else
					{
						// Up to two integers are held back in n1/n2 because "a b R" and "a b obj"
						// only become references or indirect objects at the third token. Any other
						// object flushes them first.
						if (!((obj instanceof TElPDFReal) && ((TElPDFReal)obj).getIsInt()) && !(obj instanceof TElPDFIndirect) && !(obj instanceof TElPDFRef))
							cleanUpNums(nestedVars);
						// In dictionary mode a key is expected whenever no value is pending, and
						// the key must be a name.
						if ((nestedVars.mode == 2) && !nestedVars.value)
						{
							if (!(obj instanceof TElPDFName))
                                throw new EElPDFParseError(720909, "Bad object");
							cleanUpNums(nestedVars);
							nestedVars.di = ((TElPDFName)obj).getName();
							nestedVars.di_sp = obj.getAfter();
							nestedVars.value = true;
						}
						else
							if ((obj instanceof TElPDFReal) && ((TElPDFReal)obj).getIsInt())
							{
								if (nestedVars.n != 0)
								{
									if (nestedVars.n == 1)
									{
										nestedVars.n2 = (TElPDFReal)obj;
										nestedVars.n++;
									}
									else
										if (nestedVars.n == 2)
										{
											addObj(nestedVars, nestedVars.n1);
											nestedVars.n1 = nestedVars.n2;
											nestedVars.n2 = (TElPDFReal)obj;
										}
								}
								else
								{
									nestedVars.n1 = (TElPDFReal)obj;
									nestedVars.n++;
								}
							}
							else
							{
								if (obj instanceof TElPDFIndirect)
								{
									if (nestedVars.n != 2)
                                        throw new EElPDFParseError(720902, "Invalid indirect object");
									((TElPDFIndirect)obj).setObjNumber((int)nestedVars.n1.getIntValue());
									((TElPDFIndirect)obj).setGenNumber((int)nestedVars.n2.getIntValue());
									nestedVars.n = 0;
								}
								else
									if (obj instanceof TElPDFRef)
									{
										if (nestedVars.n != 2)
                                            throw new EElPDFParseError(720900, "Invalid reference");
										((TElPDFRef)obj).setNumbers((int)nestedVars.n1.getIntValue(), (int)nestedVars.n2.getIntValue());
										nestedVars.n = 0;
									}
									else
										cleanUpNums(nestedVars);
								addObj(nestedVars, obj);
							}
					}
			}
			// Flushes integers still held when the input ends.
			cleanUpNums(nestedVars);
		}
		finally
		{
			String[] di = new String[] { nestedVars.di };
			SBUtils.releaseString(di);
			nestedVars.di = di[0];
			byte[][] diSp = new byte[][] { nestedVars.di_sp };
			SBUtils.releaseArray(diSp);
			nestedVars.di_sp = diSp[0];
		}
    }

	public static final void addObj(ReadObjsVars parent, TElPDFObject obj)
    {
        if (parent.mode != 2)
			parent.a.add(obj);
		else
		{
			obj.setBetween(parent.di_sp);
			((TElPDFDictionary)parent.a).add(SBUtils.bytesOfString(parent.di), obj);
			parent.value = false;
		}
    }

	public static final void cleanUpNums(ReadObjsVars parent)
    {
        if (parent.n == 1)
			addObj(parent, parent.n1);
		else
			if (parent.n == 2)
			{
				// Two held integers cannot be stored under one dictionary key.
				if (parent.mode == 2)
                    throw new EElPDFParseError(720909, "Bad object");
				parent.a.add(parent.n1);
				parent.a.add(parent.n2);
			}
		parent.n = 0;
    }

	protected final void readRootObjs()
    {
        TElPDFObject rd = null;
		int i = 0;
		TElPDFXrefEntry x = null;
		TElPDFRef r = null;
		if (fTrailer != null)
		{
			rd = fTrailer.getItemByName("Root");
			if ((rd != null) && (rd instanceof TElPDFRef))
			{
				// The first pass adds entries whose type ordinal is not 1 and whose offset is
				// positive, then verifies them. Type-1 entries are added only afterwards.
				if (!doProgress(0))
                    throw new EElPDFError(720901, "Operation was interrupted by user");
				i = 0;
				for (int stop = FXrefs.getCount() - 1; i <= stop; i++)
				{
					x = FXrefs.getXRefs(i);
					if (x.FEntryType.fpcOrdinal() != 1)
					{
						if (x.Ofs <= 0L)
							continue;
						r = new TElPDFRef(this);
                        ((TElPDFObject)r).FFile = this;
						r.fObjN = x.ObjN;
						r.fGenN = x.GenN;
						r.refresh();
						fRoot.add(r);
					}
					// Each pass covers half the progress range. With 10 entries, i = 4 reports 20
					// here and 70 in the second pass. An empty table skips both loops, so nothing
					// divides by zero.
					if (!doProgress(i * 50 / FXrefs.getCount()))
                        throw new EElPDFError(720901, "Operation was interrupted by user");
				}
				verifyRefObjs(fStream);
				i = 0;
				for (int stop = FXrefs.getCount() - 1; i <= stop; i++)
				{
					x = FXrefs.getXRefs(i);
					if (x.FEntryType.fpcOrdinal() == 1)
					{
						r = new TElPDFRef(this);
                        ((TElPDFObject)r).FFile = this;
						r.fObjN = x.ObjN;
						r.fGenN = x.GenN;
						r.refresh();
						fRoot.add(r);
					}
					if (!doProgress(i * 50 / FXrefs.getCount() + 50))
                        throw new EElPDFError(720901, "Operation was interrupted by user");
				}
				// The result is ignored, so no interruption is raised once both passes have
				// finished.
				doProgress(100);
			}
			else
                throw new EElPDFParseError(720910, "Bad document trailer");
		}
		else
            throw new EElPDFParseError(720910, "Bad document trailer");
    }


	
	// Looks up the object found at the offset given by the XRefStm entry of the trailer and
	// stores it in FXRefStreamObj. If there is no such entry or object, FXRefStreamObj stays null.
	protected final void extractXRefStmObject()
	{
		int xrefStmOffset = 0;
		int xrefIdx = 0;
		int rootIdx = 0;
		FXRefStreamObj = null;
		xrefStmOffset = SBPDFCore.getIntObjectFromDictionary(fTrailer, "XRefStm", 0, false);
		if (xrefStmOffset > 0)
		{
			xrefIdx = 0;
			int stop1 = FXrefs.getCount() - 1;
			if (stop1 >= xrefIdx)
			{
				// The counter is decremented first so that this do/while visits every index from 0
				// to stop1; the same pattern is used for rootIdx.
				xrefIdx--;
				do
				{
					xrefIdx++;
					if (xrefStmOffset == FXrefs.getXRefs(xrefIdx).Ofs)
					{
						rootIdx = 0;
						int stop2 = (int)(fRoot.getCount() - 1L);
						if (stop2 >= rootIdx)
						{
							rootIdx--;
							do
							{
								rootIdx++;
								// Every item of fRoot is cast to TElPDFRef, so fRoot must hold
								// only references.
								if ((FXrefs.getXRefs(xrefIdx).ObjN == ((TElPDFRef)fRoot.getItems(rootIdx)).getObjNumber()) &&
									(FXrefs.getXRefs(xrefIdx).GenN == ((TElPDFRef)fRoot.getItems(rootIdx)).getGenNumber()))
								{
									FXRefStreamObj = ((TElPDFRef)fRoot.getItems(rootIdx)).getObj();
									return;
								}
							}
							while (stop2 > rootIdx); 
						}
						// Only the first cross-reference entry whose offset equals XRefStm is
						// considered; if no root reference matches it, FXRefStreamObj stays null.
						return;
					}
				}
				while (stop1 > xrefIdx); 
			}
		}
	}
	
	protected final void clearXrefs()
	{
		FXrefs.clear();
	}
	
	// Reads the cross-references from the given stream. Follows the Prev entries of the trailers,
	// reading the sections found earlier in the document structure.
	protected final void readCrossRefs(TElStream f)
	{
		// Buffer
		byte[] data = new byte[0];
		// Buffer
		byte[] token = new byte[0];
		// Buffer
		String text = "";
		// Previously used addresses of the cross-reference blocks and reference streams
		long[] prevAddresses = new long[0];
		long pos = 0;
		long prevPos = 0;
		long crPos = 0;
		long spanLen = 0;
		TElPDFObject obj = null;
		TElPDFObject prevObj = null;
		int startObj = 0;
		int count = 0;
		int gen = 0;
		int idx = 0;
		int xrefsCount = 0;
		long entryOfs = 0;
		long prevXref = 0;
		long ofs = 0;
		boolean free = false;
		boolean badFormat = false;
		boolean errorOccurred = false;
		// Cleared when the start of the stream is reached without finding the end-of-file marker
		boolean searchOffset = true;
		// Set when the tables that have been read are to be checked afterwards
		boolean checkXrefs = false;
		// Holders for the library calls that take their arguments by reference
		byte[][] dataRef = new byte[1][];
		byte[][] tokenRef = new byte[1][];
		long[][] addressesRef = new long[1][];
		long[] posRef = new long[1];
		String[] textRef = new String[1];
		pos = 0;
		prevPos = 0;
		crPos = 0;
		spanLen = 0;
		data = SBUtils.emptyArray();
		token = SBUtils.emptyArray();
		obj = null;
		prevObj = null;
		prevAddresses = new long[0];
		text = "";
		startObj = 0;
		count = 0;
		gen = 0;
		idx = 0;
		entryOfs = 0;
		prevXref = 0;
		ofs = 0;
		free = false;
		badFormat = false;
		errorOccurred = false;
		// Read up to the last 1024 bytes of the file
		pos = f.getLength();
		if (pos > 1024)
			pos = 1024;
		// ofs is the file offset of data[0] and moves back each time an earlier buffer is read.
		f.setPosition(f.getLength() - pos);
		ofs = f.getPosition();
		dataRef[0] = data;
		SBUtils.setLength(dataRef, (int)(pos));
		data = dataRef[0];
		tokenRef[0] = token;
		SBUtils.setLength(tokenRef, 0);
		token = tokenRef[0];
		addressesRef[0] = prevAddresses;
		SBUtils.setLength(addressesRef, 0);
		prevAddresses = addressesRef[0];
		try
		{
			dataRef[0] = data;
			SBPDFCore.readArr(f, dataRef);
			data = dataRef[0];
			// pos becomes the index of the last byte in the buffer.
			pos = pos - 1;
			do
			{
				prevPos = pos;
				dataRef[0] = data;
				posRef[0] = pos;
				crPos = SBPDFCore.findCrBack(dataRef, posRef);
				data = dataRef[0];
				pos = posRef[0];
				// A CR found within 2 bytes of the previous position belongs to a line ending or
				// an empty line, so the search steps back once more.
				if ((prevPos - crPos) <= 2)
				{
					dataRef[0] = data;
					posRef[0] = pos;
					crPos = SBPDFCore.findCrBack(dataRef, posRef);
					data = dataRef[0];
					pos = posRef[0];
				}
				// If the line starts at least 64 bytes into the buffer, check whether it is
				// the end-of-file marker.
				if (crPos >= 64)
				{
					posRef[0] = crPos;
					SBPDFCore.skipUntil(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					crPos = posRef[0];
					spanLen = crPos;
					posRef[0] = spanLen;
					SBPDFCore.skipWhile(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					spanLen = posRef[0];
					spanLen = spanLen - crPos;
					tokenRef[0] = token;
					SBUtils.setLength(tokenRef, 0);
					token = tokenRef[0];
					token = SBStrUtils.copy(data, (int)(crPos), (int)(spanLen));
					// here we trim token because it can be garbaged by spaces
					// and since we can occasionally be extending it later,
					// trimming does things easier
					tokenRef[0] = token;
					SBPDFUtils.trimArray(tokenRef);
					token = tokenRef[0];
					// Truncated markers such as "%%EO" or "%%" are also accepted as the
					// end-of-file line.
					if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("%%EOF")) || SBPDFCore.arrCmp(token,
						SBUtils.bytesOfString("%%EO")) || SBPDFCore.arrCmp(token, SBUtils.bytesOfString("%%")))
						break;
				}
				else
				{
					// If distance between the last CR and begin of the buffer is less than 64 bytes,
					// read a new buffer from the stream. We assume that 64 bytes are enough for
					// the %%EOF delimiter.
					if (ofs <= 64)
					{
						// the start of the stream is reached
						searchOffset = false;
						break;
					}
					// The next buffer is placed so that byte crPos + 2 of this one becomes its
					// last byte, at index 1023. For example, crPos 40 gives prevPos 42 and a step
					// of 981 bytes, so the line being examined is not split.
					if (prevPos > 128)
					{
						if (crPos < 0)
							// not found
							prevPos = 0;
						else
							// prev pos to start reading at
							prevPos = crPos + 2;
					}
					pos = 1023 - prevPos;
					// Near the start of the stream the step is limited to ofs, so the buffer is
					// never positioned before offset 0.
					if (pos >= ofs)
						pos = ofs;
					ofs = ofs - pos;
					f.setPosition(ofs);
					dataRef[0] = data;
					SBPDFCore.readArr(f, dataRef);
					data = dataRef[0];
					pos = 1023;
				}
			}
			while (pos > 0);
			if (searchOffset)
			{
				// Read the offset of the last cross-reference section from the line before
				// the end-of-file marker.
				dataRef[0] = data;
				posRef[0] = pos;
				crPos = SBPDFCore.findCrBack(dataRef, posRef);
				data = dataRef[0];
				pos = posRef[0];
				if (crPos >= 0)
				{
					posRef[0] = crPos;
					SBPDFCore.skipUntil(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					crPos = posRef[0];
					spanLen = crPos;
					posRef[0] = spanLen;
					SBPDFCore.skipWhile(data, posRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[] { byte.class }));
					spanLen = posRef[0];
					spanLen = spanLen - crPos;
					token = SBStrUtils.copy(data, (int)(crPos), (int)(spanLen));
					text = SBStrUtils.stringTrim(SBUtils.stringOfBytes(token));
					// 1) Try decoding the offset as-is; if not a number...
					// 2) Extract the last integer!
					crPos = SBStrUtils.strToIntDef(text, -1);
					if (crPos < 0)
					{
						pos = SBStrUtils.stringLastIndexOf(text, (char)' ');
						if (pos >= 1)
							crPos = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(text, (int)(pos + 1)), -1);
					}
					textRef[0] = text;
					SBUtils.releaseString(textRef);
					text = textRef[0];
					// This is stored even when no offset could be parsed, in which case it is -1.
					fLastXrefPos = (int)crPos;
					if (crPos >= 0)
					{
						try
						{
							while (true)
							{
								// Each section offset is recorded before it is read, so that the
								// Prev cycle check below also sees the current section.
								idx = prevAddresses != null ? prevAddresses.length : 0;
								addressesRef[0] = prevAddresses;
								SBUtils.setLength(addressesRef, idx + 1);
								prevAddresses = addressesRef[0];
								prevAddresses[idx] = crPos;
								f.setPosition(crPos);
								obj = read1Obj(f);
								if (obj instanceof TElPDFReal)
								{
									// A number here starts an indirect object, that is, a cross-reference stream
									FXRefStreamsUsed = true;
									obj = readCrossRefStream(f, (int)(crPos));
									// Because the chain is followed backwards, this ends up
									// holding the stream read last, which is the earliest one in
									// the file.
									FXRefStreamObj = obj;
								}
								if (!(obj != null && obj instanceof TElPDFXRef))
								{
									// Any object other than a cross-reference section ends the
									// chain through the exception handler below.
									throw new EElPDFError(720915, "Unsupported document version");
								}
								// Keep the first trailer dictionary that has been read.
								pos = 0;
								data = obj.getData();
								// The first trailer read belongs to the last section in the file,
								// so it is kept and earlier trailers are ignored.
								if (fTrailer == null)
								{
									fTrailer = ((TElPDFXRef)obj).fTrailer;
								}
								// If we have a reference to the previous cross-reference block, follow it.
								prevXref = -1;
								prevObj = ((TElPDFXRef)obj).fTrailer.getItemByName("Prev");
								if (prevObj != null)
								{
									if (prevObj != null && prevObj instanceof TElPDFReal)
									{
										if (((TElPDFReal)prevObj).getIsInt())
											prevXref = ((TElPDFReal)prevObj).getIntValue();
										else
											break;
									}
									else
										break;
								}
								if (!((TElPDFXRef)obj).FStreamUsed)
								{
									// parse normal cross-reference block here
									// first, get the xref token
									dataRef[0] = data;
									posRef[0] = pos;
									crPos = SBPDFCore.findCrOrSp(dataRef, posRef);
									data = dataRef[0];
									pos = posRef[0];
									token = SBStrUtils.copy(data, 0, (int)(1 + crPos));
									tokenRef[0] = token;
									SBPDFUtils.trimArray(tokenRef);
									token = tokenRef[0];
									if (SBPDFCore.arrCmp(token, SBUtils.bytesOfString("xref")))
									{
										// The count before this section is kept so that later
										// checks can tell whether this section has already added
										// entries.
										xrefsCount = FXrefs.getCount();
										while (true)
										{
											crPos = pos;
											dataRef[0] = data;
											posRef[0] = pos;
											spanLen = SBPDFCore.findCr(dataRef, posRef);
											data = dataRef[0];
											pos = posRef[0];
											token = SBStrUtils.copy(data, (int)(crPos), (int)(1 + spanLen - crPos));
											tokenRef[0] = token;
											SBPDFUtils.trimArray(tokenRef);
											token = tokenRef[0];
											// skip empty lines
											if ((token != null ? token.length : 0) == 0)
											{
												continue;
											}
											// check if we reached a trailer delimiter
											if (!(SBStrUtils.stringIndexOf(SBUtils.stringOfBytes(token), "trailer") < 1))
												break;
											else
											{
												// not trailer delimiter, try to read start entry and count
												text = SBUtils.stringOfBytes(token);
												// For a header line "0 6" the space is at position
												// 2, which gives start object 0 and count 6.
												count = SBStrUtils.stringIndexOf(text, (char)' ');
												if (count >= 1)
												{
													startObj = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(
														SBStrUtils.stringSubstring(text, 1, count - 1)), -1);
													if (startObj >= 0)
													{
														count = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBStrUtils.
															stringSubstring(text, count + 1)), -1);
														if (count >= 0)
														{
															// subsection header found; parse its entries
															if ((FXrefs.getCount() > xrefsCount) && (prevXref == -1))
																// entries have been read before in a section without Prev,
																// so the file is flagged as non-conforming
																badFormat = true;
															idx = startObj;
															// The entries of a subsection are numbered from
															// startObj to startObj + count - 1.
															while (idx < (startObj + count))
															{
																crPos = pos;
																dataRef[0] = data;
																posRef[0] = pos;
																spanLen = SBPDFCore.findCr(dataRef, posRef);
																data = dataRef[0];
																pos = posRef[0];
																token = SBStrUtils.copy(data, (int)(crPos), (int)(1 + spanLen - crPos));
																if ((token != null ? token.length : 0) == 0)
																{
																	// Empty lines do not advance idx and they set the
																	// bad-format flag.
																	badFormat = true;
																	continue;
																}
																// An entry is expected to be 18 bytes long.
																if ((token != null ? token.length : 0) != 18)
																{
																	tokenRef[0] = token;
																	SBPDFUtils.trimArray(tokenRef);
																	token = tokenRef[0];
																	// If the trimmed entry is not 18 bytes long either, it is bad.
																	if ((token != null ? token.length : 0) != 18)
																		throw new EElPDFError(720916, "Bad cross-reference entry");
																	// probably, entry is damaged
																	else
																		badFormat = true;
																}
																// Check whether the entry ends with CRLF
																if (((pos - spanLen) != 3) || ((data[(int)(pos - 2)] &
																	0xFF) != 13) || ((data[(int)(pos - 1)] & 0xFF) != 10))
																	// this one happens for some files, on the other hand, some files contain \r separated
																	// entries what cuts 18 character string at the end - so we should
																	// accept both variants
																	badFormat = true;
																free = false;
																// 0x66 == 'f'
																if ((token[(int)(18 - 1)] & 0xFF) == 0x66)
																	free = true;
																else if ((token[(int)(18 - 1)] & 0xFF) != 0x6E)
																{
																	// unsupported type of the entry
																	idx++;
																	continue;
																}
																text = SBUtils.stringOfBytes(token);
																// Entry offset is the first 10 characters, generation comes after the space
																entryOfs = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBUtils
																	.stringOfBytes(SBStrUtils.copy(token, 0, 10))), -1);
																gen = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBUtils.
																	stringOfBytes(SBStrUtils.copy(token, 11, 5))), -1);
																if ((gen < 0) || (entryOfs < 0))
																{
																	// Bad entry: drop the entries read so far and go on with the next line
																	clearXrefs();
																	break;
																}
																// Free entries are stored with offset 0.
																if (!free)
																	ofs = entryOfs;
																else
																	ofs = 0;
																FXrefs.addXRef(idx, gen, ofs, false, false);
																idx++;
															}
														}
														else
														{
															// A malformed subsection header drops every entry
															// collected so far, including entries from later
															// sections, and ends parsing of this section.
															clearXrefs();
															break;
														}
													}
													else
													{
														clearXrefs();
														break;
													}
												}
												else
												{
													clearXrefs();
													break;
												}
											}
										}
									}
									else
										errorOccurred = true;
								}
								// no earlier cross-reference section
								if (prevXref <= 0)
								{
									checkXrefs = true;
									break;
								}
								// Check if this xref has been parsed before. If so, bail out immediately.
								for (idx = 0; idx < (prevAddresses != null ? prevAddresses.length : 0); idx++)
								{
									if (prevAddresses[idx] == prevXref)
									{
										throw new EElPDFError(720917, "Cycle previous cross-reference");
									}
								}
								crPos = prevXref;
							}
						}
						catch (Exception e)
						{
							// If the default handler does not claim the exception, it is treated
							// as a parse failure and leads to a rebuild.
							if (!SBUtils.defaultExceptionHandler(e))
							{
								errorOccurred = true;
								checkXrefs = true;
							}
							else
								throw e;
						}
					}
				}
			}
		}
		finally
		{
			dataRef[0] = data;
			SBUtils.releaseArray(dataRef);
			data = dataRef[0];
			tokenRef[0] = token;
			SBUtils.releaseArray(tokenRef);
			token = tokenRef[0];
			addressesRef[0] = prevAddresses;
			SBUtils.releaseArray(addressesRef);
			prevAddresses = addressesRef[0];
			textRef[0] = text;
			SBUtils.releaseString(textRef);
			text = textRef[0];
		}
		// checkXrefs is set only when the chain ended or failed. If no end-of-file marker or
		// offset was found, nothing is read and no rebuild happens.
		if (checkXrefs)
		{
			if (errorOccurred || (FXrefs.getCount() == 0))
			{
				rebuildXRef(f);
			}
			if (badFormat)
				FPromptReassemble = true;
		}
	}









	protected final void  readDocumentVersion(TElStream f)
	{
		String verText = "";
		byte[] buf = new byte[0];
		TElPDFObject obj = null;
		int dotPos = 0;
		// The header must be at the very start of the stream. The stream is left positioned after
		// the objects read here.
		f.setPosition(0);
		fVersion = 0;
		// A failure to read the first object propagates to the caller; the second read, below, is
		// caught and only flags the header.
		obj = read1Obj(f);
		try 
		{
			if (!(obj instanceof TElPDFComment))
			{
				FPromptReassemble = true;
				return;
			}
			else
				verText =SBStrUtils. stringTrim(SBUtils.stringOfBytes(((TElPDFComment)obj).getComment()));
			
			if (!SBStrUtils.stringStartsWith(verText, "PDF-"))
			{
				FPromptReassemble = true;
				return;
			}
			else
				verText =SBStrUtils. stringSubstring(verText, 5);
			
			dotPos =SBStrUtils. stringIndexOf(verText, (new Character((char)(46))));
			if (dotPos >= 1)
			{
				// version is kept as major * 100 + minor, e.g. "1.7" gives 170
				try 
				{
					if ((verText != null?verText.length() : 0) > dotPos)
						fVersion =SBStrUtils. strToInt(SBStrUtils.stringSubstring(verText, dotPos + 1));
					// A one-digit minor is scaled by ten, so "1.7" gives 70 for the minor part,
					// and a two-digit minor is used as is. "1." leaves the minor at 0, so the
					// result is 100.
					if (fVersion < 10)
						fVersion *= 10;
					fVersion += SBStrUtils.strToInt(SBStrUtils.stringSubstring(verText, 1, dotPos - 1)) * 100;
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e)) 
						throw e; 

					fVersion = 0;
					FPromptReassemble = true;
				}
			}
			else
				fVersion = SBStrUtils.strToIntDef(verText, 0) * 100;
			
			try 
			{
				obj = read1Obj(f);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e)) 
					throw e; 

				obj = null;
				FPromptReassemble = true;
			}

			if (!(obj instanceof TElPDFComment))
			{
				FPromptReassemble = true;
				return;
			}
			else
			{
				buf = ((TElPDFComment)obj).getComment();
				// A short binary comment is flagged, but its bytes are still checked.
				if ((buf != null?buf.length : 0) < 4)
					FPromptReassemble = true;
				
				// the second header comment should hold only bytes of 128 and above, line breaks aside
				for (int n = 0, stop = ((buf != null?buf.length : 0) - 1); n <= stop; n++)
				{
					if ((buf[n] & 0xff) < 128 && buf[n] != 10 && buf[n] != 13)
					{
						FPromptReassemble = true;
						break;
					}
				}
				byte[][] bufRef = new byte[][] { buf };
				SBUtils.releaseArray(bufRef);
				buf = bufRef[0];
			}
		}
		finally
		{
			String[] verTextRef = new String[] { verText };
			SBUtils.releaseString(verTextRef);
			verText = verTextRef[0];
		}
	}

	protected final TElPDFIndirect  loadObjByRef(TElStream f, int aObjN, int aGenN)
	{
		TElPDFIndirect result = null;
		int entryIdx = 0;
		int readObjN = 0;
		int readGenN = 0;
		long p = 0;
		long sp = 0;
		TElPDFObject obj = null;
		result = null;
		try 
		{
			entryIdx = FXrefs.find(aObjN, aGenN);
			if (entryIdx >= 0)
			{
				// A nonzero entry type marks an object stored inside an object stream. When
				// FSkipObjLoadingFromObjStream is set, such objects come back as null.
				if (FXrefs.getXRefs(entryIdx).FEntryType.fpcOrdinal() != 0)
				{
					if (!FSkipObjLoadingFromObjStream)
						result = loadObjFromObjStream(aObjN, FXrefs.getXRefs(entryIdx).FStreamObj, FXrefs.getXRefs(entryIdx).FStreamIndex);
				}
				else
				{
					p = FXrefs.getXRefs(entryIdx).Ofs;
					// An offset of zero, or one at or past the end of the file, yields null
					// instead of an error.
					if (p > 0 && f.getLength() > p)
					{
						sp = f.getPosition();
						f.setPosition(p);
						obj = read1Obj(f);
						if (!(obj instanceof TElPDFReal) || !(((TElPDFReal)obj).getIsInt()))
							throw new EElPDFParseError(720908, "Indirect object expected");
						
						readObjN = (int)((TElPDFReal)obj).getIntValue();
						obj = read1Obj(f);
						if (!(obj instanceof TElPDFReal) || !(((TElPDFReal)obj).getIsInt()))
							throw new EElPDFParseError(720908, "Indirect object expected");
						
						readGenN = (int)((TElPDFReal)obj).getIntValue();
						// The header at the offset must name exactly the requested object and
						// generation.
						if (aObjN != readObjN || aGenN != readGenN)
							throw new EElPDFParseError(720918, "Possible error in Xref table: indirect expected %d:%d, got %d:%d", aObjN, aGenN, readObjN, readGenN);
						
						obj = read1Obj(f);
						if (!(obj instanceof TElPDFIndirect))
							throw new EElPDFParseError(720908, "Indirect object expected");
						
						result = (TElPDFIndirect)obj;
						result.fObjN = aObjN;
						result.fGenN = aGenN;
						// The loaded object is detached from the parent it got while parsing.
						result.getObj().FParent = null;
						f.setPosition(sp);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) 
				throw e; 

			// Once FXRefRebuilded is set, parse errors are rethrown rather than starting another
			// rebuild and retry. Errors of any other type are always rethrown.
			if ((e instanceof EElPDFParseError) || (e instanceof EElPDFSilentError))
			{
				if (FXRefRebuilded)
					throw e;
				else
				{
					// the xref table is broken: rebuild it once and retry
					rebuildXRef(f);
					result = loadObjByRef(f, aObjN, aGenN);
				}
			}
			else
				throw e;
		}

		return result;
	}

	/** Throws E as it is, checked or not; the result type only lets callers write "throw". */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable E) throws T
	{
		throw (T)E;
	}

	protected final TElPDFIndirect  loadObjFromObjStream(int ObjNumber, int StreamObjNumber, int ObjIndex)
	{
		try
		{
			TZlibContext Ctx = new TZlibContext();
			String StrmType = "";
			String Filter = "";
			TElPDFIndirect result = null;
			int I = 0;
			TElPDFRef Strm = null;
			TElPDFStream ObjStrm = null;
			int N = 0;
			int First = 0;
			TElMemoryStream Stream = null;
			TElPDFObject Obj = null;
			TElPDFIndirect Ind = null;
			Stream = null;
			result = null;
			Strm = ((TElPDFRefSortedArray)fRoot).find(StreamObjNumber, 0);
			if (Strm != null && Strm.getObj() != null && Strm.getObj().getObj() instanceof TElPDFStream)
			{
				ObjStrm = (TElPDFStream)Strm.getObj().getObj();
				// the object stream is parsed only once; later calls use the cached objects
				if ((ObjStrm.FDecompressed != null?ObjStrm.FDecompressed.length : 0) == 0)
				{
					StrmType =SBPDFCore.getNameObjectFromDictionary(ObjStrm.getDict(), "Type", "", true);
					if (SBUtils.compareStr(StrmType, "ObjStm") != 0)
						throw new EElPDFError(720903, "Invalid object stream");
					
					N =SBPDFCore.getIntObjectFromDictionary(ObjStrm.getDict(), "N", 0, true);
					First =SBPDFCore.getIntObjectFromDictionary(ObjStrm.getDict(), "First", 0, true);
					Filter =SBPDFCore.getNameObjectFromDictionary(ObjStrm.getDict(), "Filter", "", false);
					// Filter may also be an array; in that case only its first name is used.
					if ( (Filter==null?0:Filter.length()) == 0)
					{
						Obj = ObjStrm.getDict().getItemByName("Filter");
						if (Obj instanceof TElPDFArray && ((TElPDFArray)Obj).getCount() > 0)
							Obj = ((TElPDFArray)Obj).getItems(0);
						
						if (Obj instanceof TElPDFName)
							Filter = ((TElPDFName)Obj).getName();
					}

					// Any filter other than FlateDecode, or none, leaves the stream bytes as they
					// are.
					if (SBUtils.compareStr(Filter, "FlateDecode") != 0)
						FZlibOutputBuf = ObjStrm.getStream();
					else
					{
						SBZlib.initializeDecompressionEx(Ctx, true);
						try 
						{
							// The buffer is emptied so the output callback starts from nothing.
							byte[][] outBufRef = new byte[][] { FZlibOutputBuf };
							SBUtils.setLength(outBufRef, 0);
							FZlibOutputBuf = outBufRef[0];
							SBZlib.decompressEx(Ctx, ObjStrm.getStream(), (ObjStrm.getStream() != null?ObjStrm.getStream().length : 0), (TSBZLibOutputFunc) new TSBZLibOutputFunc(this,"handleZlibOutput",new Class[] { byte[].class, int.class, TObject.class }), null);
						}
						finally
						{
							SBZlib.finalizeDecompressionEx(Ctx);
						}

					}
					
					ObjStrm.FDecompressed = FZlibOutputBuf;

					// Each object needs at least one byte in the header pairs, so an N above the
					// buffer length cannot be valid; First must also fall inside the buffer.
					if (N < 0 || N > (FZlibOutputBuf != null?FZlibOutputBuf.length : 0) || First < 0 || First > (FZlibOutputBuf != null?FZlibOutputBuf.length : 0))
						throw new EElPDFError(720903, "Invalid object stream");

					Stream = new TElMemoryStream();
					try 
					{
						Stream.write(FZlibOutputBuf, 0, (FZlibOutputBuf != null?FZlibOutputBuf.length : 0));
						Stream.setPosition(0);
						int[][] objNumbersRef = new int[][] { ObjStrm.FObjNumbers };
						SBUtils.setLength(objNumbersRef, N);
						ObjStrm.FObjNumbers = objNumbersRef[0];
						int[][] objOffsetsRef = new int[][] { ObjStrm.FObjOffsets };
						SBUtils.setLength(objOffsetsRef, N);
						ObjStrm.FObjOffsets = objOffsetsRef[0];
						// the stream starts with N pairs of object number and offset
						for (I = 0; I <= N - 1; I++)
						{
							Obj = read1Obj(Stream);
							if (!(Obj instanceof TElPDFReal) || !(((TElPDFReal)Obj).getIsInt()))
								throw new EElPDFError(720903, "Invalid object stream");
							
							ObjStrm.FObjNumbers[I] = (int)((TElPDFReal)Obj).getIntValue();
							Obj = read1Obj(Stream);
							if (!(Obj instanceof TElPDFReal) || !(((TElPDFReal)Obj).getIsInt()))
								throw new EElPDFError(720903, "Invalid object stream");
							
							ObjStrm.FObjOffsets[I] = (int)((TElPDFReal)Obj).getIntValue();
						}
						ObjStrm.FObjs = (TElPDFObject[])system.fpc_setlength_dynarr_generic(ObjStrm.FObjs, new TElPDFObject[N], false, true);
						for (I = 0; I <= (ObjStrm.FObjs != null?ObjStrm.FObjs.length : 0) - 1; I++)
							ObjStrm.FObjs[I] = null;
						
						for (I = 0; I <= (ObjStrm.FObjNumbers != null?ObjStrm.FObjNumbers.length : 0) - 1; I++)
						{
							// Offsets are relative to First: with First 20 and offset 15, the
							// object is read at byte 35. Entries pointing outside the buffer are
							// skipped and their slot stays null.
							if (ObjStrm.FObjOffsets[I] < 0 || (long)First + ObjStrm.FObjOffsets[I] >= (FZlibOutputBuf != null?FZlibOutputBuf.length : 0))
								continue;
							Stream.setPosition(First + ObjStrm.FObjOffsets[I]);
							Obj = read1Obj(Stream);
							if (Obj != null)
							{
								// Objects get a trailing newline so they serialise on their own
								// line.
								if ((Obj.sp_after != null?Obj.sp_after.length : 0) == 0)
									Obj.sp_after = SBUtils.bytesOfString(getNewLine());
								
								Ind = new TElPDFIndirect(this);
								Ind.fObjN = ObjStrm.FObjNumbers[I];
								// Objects inside an object stream always have generation 0, and
								// the stream itself is looked up with generation 0 as well.
								Ind.fGenN = 0;
								Ind.fObj = Obj;
								Ind.FCompressed = true;
								Ind.FStreamObjNumber = StreamObjNumber;
								Ind.FStreamObjIndex = I;
								Obj.FParent = Ind;
								ObjStrm.FObjs[I] = Ind;
							}
						}
					}
					finally
					{
						Object[] streamRef = new Object[] { Stream };
						SBUtils.freeAndNil(streamRef);
						Stream = (TElMemoryStream)streamRef[0];
					}
				}
				// The first matching number wins. A number not listed in the stream gives null.
				for (I = 0; I <= (ObjStrm.FObjNumbers != null?ObjStrm.FObjNumbers.length : 0) - 1; I++)
					if (ObjStrm.FObjNumbers[I] == ObjNumber)
					{
						result = (TElPDFIndirect)ObjStrm.FObjs[I];
						return result;
					}
				
			}

			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}

	protected final void  verifyRefObjs(TElStream f)
	{
		TXrefSortByOfs XrefSortByOfs = null;
		ArrayList Refs = null;
		TElPDFObject o = null;
		long p = 0;
		long PrevP = 0;
		long sp = 0;
		int I = 0;
		int n1 = 0;
		int n2 = 0;
		int PrevN1 = 0;
		int PrevN2 = 0;
		int ObjN = 0;
		int GenN = 0;
		Refs = new ArrayList(FXrefs.FEntries.getCount());
		try 
		{
			// Only uncompressed entries have file offsets, so only those are checked.
			for (I = 0; I <= FXrefs.FEntries.getCount() - 1; I++)
				if (FXrefs.getXRefs(I).FEntryType.fpcOrdinal() == 0)
					Refs.add(FXrefs.FEntries.getItem(I));
			
			XrefSortByOfs = new TXrefSortByOfs();
			 Collections.sort(Refs, XrefSortByOfs);
			// Offsets must be positive, so -1 forces the first header read.
			PrevP = -1;
			PrevN1 = 0;
			PrevN2 = 0;
			// entries sharing an offset with a neighbour are checked against the object header found there
			for (I = 0; I <= Refs.getCount() - 1; I++)
			{
				p = ((TElPDFXrefEntry)Refs.getItem(I)).Ofs;
				if (p > 0 && f.getLength() > p)
					if (I > 0 && ((TElPDFXrefEntry)Refs.getItem(I - 1)).Ofs == p || Refs.getCount() - 1 > I && ((TElPDFXrefEntry)Refs.getItem(I + 1)).Ofs == p)
					{
						// Consecutive entries at the same offset reuse the header read for the
						// previous one, so each offset is read only once.
						if (PrevP == p)
						{
							n1 = PrevN1;
							n2 = PrevN2;
						}
						else
						{
							sp = f.getPosition();
							f.setPosition(p);
							o = read1Obj(f);
							if (!(o instanceof TElPDFReal) || !(((TElPDFReal)o).getIsInt()))
								throw new EElPDFParseError(720908, "Indirect object expected");
							
							n1 = (int)((TElPDFReal)o).getIntValue();
							o = read1Obj(f);
							if (!(o instanceof TElPDFReal) || !(((TElPDFReal)o).getIsInt()))
								throw new EElPDFParseError(720908, "Indirect object expected");
							
							n2 = (int)((TElPDFReal)o).getIntValue();
							f.setPosition(sp);
							PrevP = p;
							PrevN1 = n1;
							PrevN2 = n2;
						}
						ObjN = ((TElPDFXrefEntry)Refs.getItem(I)).ObjN;
						GenN = ((TElPDFXrefEntry)Refs.getItem(I)).GenN;
						// Example: entries 5 0 and 7 0 both at offset 1200, where the header reads
						// "7 0". Object 5 is then removed from fRoot, and entry 7 is kept.
						if (ObjN != n1 || GenN != n2)
						{
							o = findObj(ObjN, GenN);
							if (o != null)
								fRoot.remove(o);
						}
					}
			}
		}
		finally
		{
			Object[] refsRef = new Object[] { Refs };
			SBUtils.freeAndNil(refsRef);
			Refs = (ArrayList)refsRef[0];
		}
	}

	protected final void  writeXrefTable(TElStream f, ArrayList ar, boolean Complete, boolean SkipStartXref)
	{
		WriteXrefTableVars nestedVars = new WriteXrefTableVars();
		byte[] tmp = new byte[0];
		byte[][] tmpRef = null;
		String tmpStr = "";
		int i = 0;
		int j = 0;
		int k = 0;
		int xrpos = 0;
		TXrefSortByGen XrefSortByGen = null;
		TXrefSortByObj XrefSortByObj = null;
		TElPDFXrefEntry E1 = null;
		TElPDFXrefEntry E2 = null;
		TElPDFObject XrStm = null;
		long Ofs = 0;
		nestedVars.f = f;
		nestedVars.ar = ar;
		// The offset of the "xref" keyword is taken before anything is written; it is the value
		// written after startxref.
		xrpos = (int)nestedVars.f.getPosition();
		tmp = SBUtils.bytesOfString("xref\r\n");
		SBPDFCore.writeArr(nestedVars.f, tmp);
		tmpRef = new byte[][] { tmp };
		SBUtils.releaseArray(tmpRef);
		tmp = tmpRef[0];
		Ofs = nestedVars.f.getPosition();
		if (!Complete)
		{
			XrefSortByGen = new TXrefSortByGen();
			 Collections.sort(nestedVars.ar, XrefSortByGen);
			i = 1;
			j = 1;
			k = 0;
			// each run of consecutive object numbers is written as one subsection
			while (nestedVars.ar.getCount() >= i)
			{
				if (k != 0)
					if (k + 1 != ((TElPDFXrefEntry)nestedVars.ar.getItem(i - 1)).ObjN)
					{
						writeSubsection(nestedVars, j - 1, i - 2);
						k = 0;
						continue;
					}
					else
						k++;
				else
				{
					j = i;
					k = ((TElPDFXrefEntry)nestedVars.ar.getItem(i - 1)).ObjN;
				}

				i++;
			}
			if (k != 0)
				writeSubsection(nestedVars, j - 1, i - 2);
			
		}
		else
		{
			XrefSortByObj = new TXrefSortByObj();
			 Collections.sort(nestedVars.ar, XrefSortByObj);
			i = 0;
			// of entries with the same object number only the one with the highest generation is kept
			while (nestedVars.ar.getCount() - 1 > i)
			{
				E1 = (TElPDFXrefEntry)nestedVars.ar.getItem(i);
				E2 = (TElPDFXrefEntry)nestedVars.ar.getItem(i + 1);
				if (E2.ObjN != E1.ObjN)
				{
					i++;
					continue;
				}
				// After a removal i stays put, so the surviving entry is compared with the next
				// one.
				if (E2.GenN <= E1.GenN)
					nestedVars.ar.removeAt(i + 1);
				else
					nestedVars.ar.removeAt(i);
			}
			writeAllAsASingleSection(nestedVars);
			// XRefStm is updated to the xref stream's offset, or dropped when there is no xref
			// stream object.
			XrStm = getTrailer().getItemByName("XRefStm");
			if (XrStm != null && XrStm instanceof TElPDFReal)
				if (FXRefStreamObj == null)
					getTrailer().removeItemByName("XRefStm");
				else
					((TElPDFReal)XrStm).setIntValue(FXRefStreamObj.FOffset);
			
		}

		// Nothing written since the "xref" line means no entries, so an empty "0 0" subsection
		// keeps the table well formed.
		if (nestedVars.f.getPosition() == Ofs)
		{
			tmp = SBUtils.bytesOfString("0 0\r\n");
			SBPDFCore.writeArr(nestedVars.f, tmp);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
		}
		tmp = SBUtils.bytesOfString("trailer\r\n");
		SBPDFCore.writeArr(nestedVars.f, tmp);
		tmpRef = new byte[][] { tmp };
		SBUtils.releaseArray(tmpRef);
		tmp = tmpRef[0];
		SBPDFCore.writeArr(nestedVars.f, ((TElPDFObject)getTrailer()).getData());
		// With SkipStartXref the table ends after the trailer, with no startxref or %%EOF; a final
		// CRLF is always written.
		if (!SkipStartXref)
		{
			tmpStr = "\r\nstartxref\r\n";
			tmp = SBUtils.bytesOfString(tmpStr);
			SBPDFCore.writeArr(nestedVars.f, tmp);
			String[] tmpStrRef = new String[] { tmpStr };
			SBUtils.releaseString(tmpStrRef);
			tmpStr = tmpStrRef[0];
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
			tmp = SBUtils.bytesOfString(SBStrUtils.intToStr(xrpos));
			SBPDFCore.writeArr(nestedVars.f, tmp);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
			tmp = SBUtils.bytesOfString("\r\n%%EOF");
			SBPDFCore.writeArr(nestedVars.f, tmp);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
		}
		SBPDFCore.writeArr(nestedVars.f, TByteArrayConst.assign(SBConstants.CRLFByteArray));
	}



    protected final int writeXrefStream(TElStream f, ArrayList ar, boolean SkipStartXref) {
        byte[] streamData = new byte[0];
        byte[] entryData = new byte[0];
        String sep = "";

        String tmpStr = "";
        byte[] tmpArr = new byte[0];
        byte[][] arrRef;
        String[] strRef;
        TElPDFStream xrefStream;
        TElPDFArray xindex = null;
        int xrefPos = 0;
        int i = 0;
        TElPDFArray xwidth = null;
        int offset = 0;
        int maxObjNum = 0;
        TXrefSortByObj c = null;
        xrefStream = new TElPDFStream(this);
        xrefStream.fDict = new TElPDFDictionary(this);
        ((TElPDFObject) xrefStream.fDict).FParent = xrefStream;
        xindex = new TElPDFArray(this);
        ((TElPDFObject) xindex).setBetween(SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes(" ", (short) 0)));
        sep = FNewLine;
        FNewLine = "";
        xrefPos = (int) f.getPosition();
        arrRef = new byte[][] {entryData};
        SBUtils.setLength(arrRef, 6);
        entryData = arrRef[0];
        arrRef = new byte[][] {streamData};
        SBUtils.setLength(arrRef, 0);
        streamData = arrRef[0];
        maxObjNum = 0;
        c = new TXrefSortByObj();
        Collections.sort(ar, c);
        try {
            i = 0;
            for (int stop = ar.getCount() - 1; i <= stop; i++) {
                if (((TElPDFXrefEntry) ar.getItem(i)).ObjN > maxObjNum) {
                    maxObjNum = ((TElPDFXrefEntry) ar.getItem(i)).ObjN;
                }

                SBPDFCore.addIntObjectToArray(xindex, ((TElPDFXrefEntry) ar.getItem(i)).ObjN);
                SBPDFCore.addIntObjectToArray(xindex, 1);
                if (((TElPDFXrefEntry) ar.getItem(i)).FEntryType.fpcOrdinal() == 0) {
                    offset = (int) ((TElPDFXrefEntry) ar.getItem(i)).Ofs;
                    entryData[0] = (byte) '\u0001';
                    entryData[1] = (byte) (offset >>> 24 & 0xff);
                    entryData[2] = (byte) (offset >>> 16 & 0xff & 0xff);
                    entryData[3] = (byte) (offset >>> 8 & 0xff & 0xff);
                    entryData[4] = (byte) (offset & 0xff & 0xff);
                    entryData[5] = (byte) (0 & 0xff);
                } else if (((TElPDFXrefEntry) ar.getItem(i)).FEntryType.fpcOrdinal() == 1) {
                    offset = ((TElPDFXrefEntry) ar.getItem(i)).FStreamObj;
                    entryData[0] = (byte) '\u0002';
                    entryData[1] = (byte) (offset >>> 24 & 0xff);
                    entryData[2] = (byte) (offset >>> 16 & 0xff & 0xff);
                    entryData[3] = (byte) (offset >>> 8 & 0xff & 0xff);
                    entryData[4] = (byte) (offset & 0xff & 0xff);
                    entryData[5] = (byte) (((TElPDFXrefEntry) ar.getItem(i)).FStreamIndex & 0xff);
                }

                streamData = SBUtils.sbConcatArrays(streamData, entryData);
            }

            FNewLine = sep;
            xrefStream.setCR2(SBUtils.bytesOfString(FNewLine));
            i = 0;
            for (int stop = (int) (((TElPDFArray) fTrailer).getCount() - 1L); i <= stop; i++) {
                if ((SBUtils.compareStr(fTrailer.getNames(i), "Size") == 0) && (((TElPDFArray) fTrailer).getItems(i) instanceof TElPDFReal)) {
                    if (maxObjNum < ((TElPDFReal) ((TElPDFArray) fTrailer).getItems(i)).getIntValue() - 1L) {
                        maxObjNum = (int) (((TElPDFReal) ((TElPDFArray) fTrailer).getItems(i)).getIntValue() - 1L);
                    }
                } else if ((SBUtils.compareStr(fTrailer.getNames(i), "Index") == 0) || (SBUtils.compareStr(fTrailer.getNames(i), "W") == 0) || (SBUtils.compareStr(fTrailer.getNames(i), "Length") == 0) || (SBUtils.compareStr(fTrailer.getNames(i), "DecodeParms") == 0) || (SBUtils.compareStr(fTrailer.getNames(i), "Filter") == 0) || (SBUtils.compareStr(fTrailer.getNames(i), "Type") == 0)) {
                    // these keys are set anew for the xref stream
                } else {
                    xrefStream.getDict().add(fTrailer.getNames(i), ((TElPDFArray) fTrailer).getItems(i));
                }

            }

            maxObjNum++;
            SBPDFCore.addIntObjectToArray(xindex, maxObjNum);
            SBPDFCore.addIntObjectToArray(xindex, 1);
            entryData[0] = (byte) '\u0001';
            entryData[1] = (byte) (xrefPos >>> 24 & 0xff);
            entryData[2] = (byte) (xrefPos >>> 16 & 0xff & 0xff);
            entryData[3] = (byte) (xrefPos >>> 8 & 0xff & 0xff);
            entryData[4] = (byte) (xrefPos & 0xff & 0xff);
            entryData[5] = (byte) (0 & 0xff);
            streamData = SBUtils.sbConcatArrays(streamData, entryData);
            xrefStream.setStream(SBUtils.cloneArray(streamData));
            xrefStream.getDict().add("Index", xindex);
            xwidth = new TElPDFArray(this);
            ((TElPDFObject) xwidth).setBetween(SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes(" ", (short) 0)));
            FNewLine = "";
            SBPDFCore.addIntObjectToArray(xwidth, 1);
            SBPDFCore.addIntObjectToArray(xwidth, 4);
            SBPDFCore.addIntObjectToArray(xwidth, 1);
            FNewLine = sep;
            xrefStream.getDict().add("W", xwidth);
            SBPDFCore.addNameObjectToDictionary(xrefStream.getDict(), "Type", "XRef");
            SBPDFCore.addIntObjectToDictionary(xrefStream.getDict(), "Size", maxObjNum + 1);
            ((TElPDFArray) xrefStream.getDict()).setRender(true);
            ((TElPDFObject) xrefStream).refresh();
            tmpStr = tmpStr + SBStrUtils.intToStr(maxObjNum) + " 0 obj" + FNewLine;
            tmpArr = SBUtils.bytesOfString(tmpStr);
            SBPDFCore.writeArr(f, tmpArr);
            arrRef = new byte[][] {tmpArr};
            SBUtils.releaseArray(arrRef);
            tmpArr = arrRef[0];
            strRef = new String[] {tmpStr};
            SBUtils.releaseString(strRef);
            tmpStr = strRef[0];
            xrefStream.write(f, true);
            tmpStr = tmpStr + "endobj" + FNewLine;
            tmpArr = SBUtils.bytesOfString(tmpStr);
            SBPDFCore.writeArr(f, tmpArr);
            arrRef = new byte[][] {tmpArr};
            SBUtils.releaseArray(arrRef);
            tmpArr = arrRef[0];
            strRef = new String[] {tmpStr};
            SBUtils.releaseString(strRef);
            tmpStr = strRef[0];
            if (!SkipStartXref) {
                tmpStr = tmpStr + "startxref" + FNewLine;
                tmpArr = SBUtils.bytesOfString(tmpStr);
                SBPDFCore.writeArr(f, tmpArr);
                arrRef = new byte[][] {tmpArr};
                SBUtils.releaseArray(arrRef);
                tmpArr = arrRef[0];
                strRef = new String[] {tmpStr};
                SBUtils.releaseString(strRef);
                tmpStr = strRef[0];
                tmpStr = tmpStr + SBStrUtils.intToStr(xrefPos) + FNewLine;
                tmpArr = SBUtils.bytesOfString(tmpStr);
                SBPDFCore.writeArr(f, tmpArr);
                arrRef = new byte[][] {tmpArr};
                SBUtils.releaseArray(arrRef);
                tmpArr = arrRef[0];
                strRef = new String[] {tmpStr};
                SBUtils.releaseString(strRef);
                tmpStr = strRef[0];
                tmpArr = SBUtils.bytesOfString("%%EOF");
                SBPDFCore.writeArr(f, tmpArr);
                arrRef = new byte[][] {tmpArr};
                SBUtils.releaseArray(arrRef);
                tmpArr = arrRef[0];
                SBPDFCore.writeArr(f, TByteArrayConst.assign(SBConstants.CRLFByteArray));
            }

            return maxObjNum;
        } finally {
            strRef = new String[] {sep};
            SBUtils.releaseString(strRef);
            sep = strRef[0];
            arrRef = new byte[][] {streamData};
            SBUtils.releaseArray(arrRef);
            streamData = arrRef[0];
            arrRef = new byte[][] {entryData};
            SBUtils.releaseArray(arrRef);
            entryData = arrRef[0];
        }

    }

    protected final TElStream createTemporaryStream() {
        TElStream result;
        TElPDFCreateTemporaryStreamEventParams params = null;
        FTempStream = null;
        if (fOnCreateTemporaryStream.method.code != null) {
            params = new TElPDFCreateTemporaryStreamEventParams();
            try {
                params.Stream = null;
                params.FreeOnClose = false;
                fOnCreateTemporaryStream.invoke(this, params);
                FTempStream = params.Stream;
                TSBBoolean.assign(params.FreeOnClose).fpcDeepCopy(FFreeTempStream);
            } finally {
                Object[] paramsRef = new Object[] {params};
                SBUtils.freeAndNil(paramsRef);
                params = (TElPDFCreateTemporaryStreamEventParams) paramsRef[0];
            }

        }

        if (FTempStream == null) {
            FTempStream = new TElMemoryStream();
            TSBBoolean.assign(true).fpcDeepCopy(FFreeTempStream);
        }

        result = FTempStream;
        return result;
    }



    public static final void writeSubsection(WriteXrefTableVars context, int firstIndex, int lastIndex) {
        byte[] tmp = new byte[0];
        String tmpStr = "";
        byte[][] arrRef;
        String[] strRef;
        int index = 0;
        int objNum = 0;
        int count = 0;
        TElPDFXrefEntry entry = null;
        entry = (TElPDFXrefEntry) context.ar.getItem(firstIndex);
        objNum = entry.ObjN;
        count = lastIndex - firstIndex + 1;
        if (objNum == 1) {
            objNum = 0;
            count++;
        }

        tmp = SBUtils.bytesOfString(SBStrUtils.format("%d %d\r\n", new Object[] {
                objNum, count
        }));
        SBPDFCore.writeArr(context.f, tmp);
        arrRef = new byte[][] {tmp};
        SBUtils.releaseArray(arrRef);
        tmp = arrRef[0];
        if (objNum == 0) {
            tmp = SBUtils.bytesOfString("0000000000 65535 f\r\n");
            SBPDFCore.writeArr(context.f, tmp);
            arrRef = new byte[][] {tmp};
            SBUtils.releaseArray(arrRef);
            tmp = arrRef[0];
        }

        index = firstIndex;
        if (lastIndex >= index) {
            // the loop increments first, so start one before the first entry
            index--;
            do {
                index++;
                entry = (TElPDFXrefEntry) context.ar.getItem(index);
                if (entry.Ofs != 0L) {
                    tmpStr += SBPDFCore.addZeroesOrCut(SBStrUtils.intToStr(entry.Ofs), 10) + " " + SBPDFCore.addZeroesOrCut(SBStrUtils.intToStr(entry.GenN), 5) + " " + "n" + "\r\n";
                } else {
                    tmpStr += "0000000000 " + SBPDFCore.addZeroesOrCut(SBStrUtils.intToStr(entry.GenN), 5) + " " + "f" + "\r\n";
                }

                tmp = SBUtils.bytesOfString(tmpStr);
                SBPDFCore.writeArr(context.f, tmp);
                arrRef = new byte[][] {tmp};
                SBUtils.releaseArray(arrRef);
                tmp = arrRef[0];
                strRef = new String[] {tmpStr};
                SBUtils.releaseString(strRef);
                tmpStr = strRef[0];
            } while (lastIndex > index);

        }

    }

    public static final void writeAllAsASingleSection(WriteXrefTableVars context) {
        byte[] buf = new byte[0];
        byte[] tmp = new byte[0];
        byte[][] arrRef;
        TElPDFXrefEntry entry = null;
        int currNum = 0;
        int currIndex = 0;
        int firstNum = 0;
        TElMemoryStream memStream = null;
        int written = 0;
        memStream = new TElMemoryStream();
        try {
            currIndex = 0;
            currNum = 1;
            firstNum = 0;
            tmp = SBUtils.bytesOfString("0000000000 65535 f\r\n");
            SBPDFCore.writeArr(memStream, tmp);
            arrRef = new byte[][] {tmp};
            SBUtils.releaseArray(arrRef);
            tmp = arrRef[0];
            written = 1;
            while (context.ar.getCount() > currIndex) {
                entry = (TElPDFXrefEntry) context.ar.getItem(currIndex);
                // fill gaps in the object numbering with free entries
                while (entry.ObjN > currNum) {
                    String prefix = "";
                    prefix += "0000000000 " + SBPDFCore.addZeroesOrCut(SBStrUtils.intToStr(65535), 5) + " " + "f" + "\r\n";
                    tmp = SBUtils.bytesOfString(prefix);
                    SBPDFCore.writeArr(memStream, tmp);
                    arrRef = new byte[][] {tmp};
                    SBUtils.releaseArray(arrRef);
                    tmp = arrRef[0];
                    currNum++;
                    written++;
                }

                String prefix = "";
                prefix += SBPDFCore.addZeroesOrCut(SBStrUtils.intToStr(entry.Ofs), 10) + " " + SBPDFCore.addZeroesOrCut(SBStrUtils.intToStr(entry.GenN), 5) + " " + "n" + "\r\n";
                tmp = SBUtils.bytesOfString(prefix);
                SBPDFCore.writeArr(memStream, tmp);
                arrRef = new byte[][] {tmp};
                SBUtils.releaseArray(arrRef);
                tmp = arrRef[0];
                currNum++;
                written++;
                currIndex++;
            }

            tmp = SBUtils.bytesOfString(SBStrUtils.format("%d %d\r\n", new Object[] {
                    firstNum, written
            }));
            SBPDFCore.writeArr(context.f, tmp);
            arrRef = new byte[][] {tmp};
            SBUtils.releaseArray(arrRef);
            tmp = arrRef[0];
            memStream.setPosition(0L);
            arrRef = new byte[][] {buf};
            SBUtils.setLength(arrRef, (int) memStream.getLength());
            buf = arrRef[0];
            int buf_Size = buf != null ? buf.length : 0;
            memStream.read(buf, 0, buf_Size);
            context.f.write(buf, 0, buf_Size);
        } finally {
            Object[] streamRef = new Object[] {memStream};
            SBUtils.freeAndNil(streamRef);
            memStream = (TElMemoryStream) streamRef[0];
            arrRef = new byte[][] {buf};
            SBUtils.releaseArray(arrRef);
            buf = arrRef[0];
        }

    }


	
	/**
	 * Each slot is set to null after its object is freed, so the list never holds a freed object.
	 */
	protected final void destroyOwnedObjects() 
	{
		int I = 0;
		for( I = 0; I <= FOwnedObjects.getCount() - 1; I++) 
		{
			((TObject)(FOwnedObjects.getItem(I))).Free();
			FOwnedObjects.setItem(I,null);
		}
		FOwnedObjects.clear();
	}

	
	/**
	 * Reads FieldSize bytes as a big-endian unsigned number and moves Offset past them. For
	 * example, bytes 01 02 give 258. A 4-byte value at or above 0x80000000 comes out negative.
	 */
	public static final int readField(byte[] Buf, int[] Offset, int FieldSize, int DefValue)
	{
		int result = 0;
		
		// The bounds check runs before the size check, so a short buffer is reported as bad data
		// even when the size is also out of range.
		if ((Buf != null ? Buf.length : 0) - Offset[0] < FieldSize) 
			throw new EElPDFError(720907,
					"Invalid cross-reference stream data");
		
		if (FieldSize > 4 || FieldSize < 0) 
		{
			throw new EElPDFError(720919,
					"Unsupported field size: %d", 
					FieldSize);
		}
		
		// A zero-width field reads no bytes and leaves Offset unchanged.
		if (FieldSize == 0) 
		{
			result = DefValue;
			return result;
		}
		
		result = 0;
		while (FieldSize > 0) 
		{
			result = (result << 8) | (int)((int)Buf[Offset[0]] & 0xFF);
			Offset[0]++;
			FieldSize--;
		}
		return result;
	}

	
	public static final long readFieldInt64(byte[] Buf, int[] Offset, int FieldSize, long DefValue)
	{
		long result = 0;
		
		if ((Buf != null ? Buf.length : 0) - Offset[0] < FieldSize) 
			throw new EElPDFError(720907,
					"Invalid cross-reference stream data");

		if (FieldSize > 8 || FieldSize < 0) 
		{
			throw new EElPDFError(720919,
					"Unsupported field size: %d", 
					FieldSize);
		}

		if (FieldSize == 0) 
		{
			result = DefValue;
			return result;
		}
		
		result = 0;
		while (FieldSize > 0) 
		{
			result = (result << 8) | (Buf[Offset[0]] & 0xFF);
			Offset[0]++;
			FieldSize--;
		}
		return result;
	}

	
	/**
	 * Reads "num gen obj" at Position and then restores the caller's stream position, even when
	 * reading fails.
	 */
	protected final TElPDFXRef readCrossRefStream(TElStream Stream, int Position) 
	{
		TElPDFXRef result = null;
		int OldPos = 0;
		TElPDFObject ObjON = null;
		TElPDFObject ObjGN = null;
		TElPDFObject ObjInd = null;
		
		result = null;
		OldPos = (int)Stream.getPosition();
		try 
		{
			Stream.setPosition(Position);
			ObjON = read1Obj(Stream);
			ObjGN = read1Obj(Stream);
			ObjInd = read1Obj(Stream);
		} 
		finally
		{
			Stream.setPosition(OldPos);
		}

		// The object and generation numbers read here are copied onto the indirect object before
		// its stream is parsed.
		if ( ObjON instanceof TElPDFReal && ObjGN instanceof TElPDFReal &&
				ObjInd instanceof TElPDFIndirect && ((TElPDFIndirect)ObjInd).getObj() instanceof TElPDFStream) 
		{
			((TElPDFIndirect)ObjInd).fObjN = (int)((TElPDFReal)ObjON).getIntValue();
			((TElPDFIndirect)ObjInd).fGenN = (int)((TElPDFReal)ObjGN).getIntValue();
			result = processCrossRefStream(((TElPDFStream)((TElPDFIndirect)ObjInd).getObj()));
		}
		
		return result;
	}

	protected final TElPDFXRef processCrossRefStream(TElPDFStream Stream) 
	{
		try
		{
			TZlibContext Ctx = new TZlibContext();
			String Filter = "";
			byte[] InBuf = new byte[0];
			byte[] OutBuf = new byte[0];
			TElPDFXRef result = null;
			int Size = 0;
			TElPDFArray Index = null;
			TElPDFArray W = null;
			int W1 = 0;
			int W2 = 0;
			int W3 = 0;
			int F1 = 0;
			int F3 = 0;
			long F2 = 0;
			int Offset = 0;
			int Predictor = 0;
			int CurrObjNum = 0;
			int I1 = 0;
			int J = 0;
			int Columns = 0;
			TElPDFDictionary DecodeParms = null;

			result = null;

			InBuf = new byte[0];
			OutBuf = new byte[0];

			try
			{
				Columns = 0;
				Filter = SBPDFCore.getNameObjectFromDictionary(Stream.getDict(), "Filter", "", false);
				if (SBUtils.compareStr(Filter, "FlateDecode") != 0)
				{
					if ((Filter == null ? 0 : Filter.length()) > 0)
					{
						throw new EElPDFError(720920, "Unsupported encoding filter");
					}
					// With no Filter the raw stream bytes are used as they are. Any filter other
					// than FlateDecode is rejected.
					FZlibOutputBuf = Stream.getStream();
				}
				else
				{
					InBuf = Stream.getStream();
					SBZlib.initializeDecompressionEx(Ctx, true);
					try
					{
						try
						{
							// handleZlibOutput appends to this buffer, so it must be emptied
							// before decompression starts.
							FZlibOutputBuf = new byte[0];
							// The output callback is bound to handleZlibOutput by its name and
							// parameter types, so renaming that method or changing its signature
							// breaks this call.
							SBZlib.decompressEx(Ctx, InBuf, InBuf != null ? InBuf.length : 0, new TSBZLibOutputFunc(this, "handleZlibOutput", new Class[] {byte[].class, int.class, TObject.class}), null);
						}
						finally
						{
							SBZlib.finalizeDecompressionEx(Ctx);
						}
					}
					catch (Exception E)
					{
						if (!SBUtils.defaultExceptionHandler(E))
						{
							throw new EElPDFError(720924, "Decompression error: %s", E.getMessage());
						}
						else
						{
							throw E;
						}
					}

					DecodeParms = SBPDFCore.getDictionaryObjectFromDictionary(Stream.getDict(), "DecodeParms", false);
					if (DecodeParms == null)
					{
						Predictor = 1;
					}
					else
					{
						Predictor = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Predictor", 1, false);
						if (Predictor > 1)
						{
							Columns = SBPDFCore.getIntObjectFromDictionary(DecodeParms, "Columns", 1, false);
						}
					}

					if (Predictor != 1)
					{
						if (!SBPDFUtils.isPNGPredictor(Predictor))
						{
							throw new EElPDFError(720927, "Unsupported predictor algorithm: %d", Predictor);
						}
						// Predictor rows are decoded only after the whole stream is decompressed,
						// because decodePNG works on the complete buffer.
						FZlibOutputBuf = SBPDFUtils.decodePNG(FZlibOutputBuf, 0, FZlibOutputBuf != null ? FZlibOutputBuf.length : 0, Columns);
					}
				}

				result = new TElPDFXRef(this);
				result.fTrailer = Stream.getDict();
				result.FStreamUsed = true;
				result.FStream = Stream;
				try
				{
					Size = SBPDFCore.getIntObjectFromDictionary(Stream.getDict(), "Size", 0, true);
					Index = SBPDFCore.getArrayObjectFromDictionary(Stream.getDict(), "Index", false);
					if (Index != null)
					{
						// Index must hold pairs, so an odd count is rejected before any row is
						// read.
						if ((Index.getCount() % 2) == 1)
						{
							throw new EElPDFError(720921, "Invalid index");
						}
						I1 = 0;
						for(int stop1 = (int)(Index.getCount() - 1); I1 <= stop1; I1++)
						{
							if (!(Index.getItems(I1) instanceof TElPDFReal))
							{
								throw new EElPDFError(720921, "Invalid index");
							}
						}
					}
					else
					{
						// With no Index entry the stream is taken to cover objects 0 to Size-1.
						// The built array is also stored in the dictionary, so later readers see
						// it.
						Index = new TElPDFArray(this);
						SBPDFCore.addIntObjectToArray(Index, 0);
						SBPDFCore.addIntObjectToArray(Index, Size);
						Stream.getDict().add(SBUtils.bytesOfString("Index"), Index);
					}
					W = SBPDFCore.getArrayObjectFromDictionary(Stream.getDict(), "W", true);
					if ((W.getCount() != 3) || !(W.getItems(0) instanceof TElPDFReal) || !(W.getItems(1) instanceof TElPDFReal) || !(W.getItems(2) instanceof TElPDFReal))
					{
						throw new EElPDFError(720922, "Invalid W entry in a cross-reference stream");
					}
					W1 = (int)((TElPDFReal)W.getItems(0)).getIntValue();
					W2 = (int)((TElPDFReal)W.getItems(1)).getIntValue();
					W3 = (int)((TElPDFReal)W.getItems(2)).getIntValue();
					Offset = 0;
					I1 = 0;
					// Index holds pairs of (first object number, object count)
					for(int stop2 = (int)((int)(Index.getCount() >>> 1) - 1); I1 <= stop2; I1++)
					{
						// The entries of each pair get consecutive object numbers. For example,
						// Index [10 3] covers objects 10, 11 and 12.
						CurrObjNum = (int)((TElPDFReal)Index.getItems(I1 << 1)).getIntValue();
						J = 0;
						for(int stop3 = (int)(((TElPDFReal)Index.getItems((I1 << 1) + 1)).getIntValue() - 1); J <= stop3; J++)
						{
							int[] __ArrayHelper0 = new int [1];
							__ArrayHelper0[0] = Offset;
							// Each row uses W1+W2+W3 bytes, taken in order. A zero-width type
							// field defaults to 1. With W = [1 2 1], the row 01 00 0F 00 gives
							// type 1, offset 15 and generation 0.
							F1 = readField(FZlibOutputBuf, __ArrayHelper0, W1, 1);
							Offset = __ArrayHelper0[0];
							int[] __ArrayHelper1 = new int [1];
							__ArrayHelper1[0] = Offset;
							F2 = readFieldInt64(FZlibOutputBuf, __ArrayHelper1, W2, 0);
							Offset = __ArrayHelper1[0];
							int[] __ArrayHelper2 = new int [1];
							__ArrayHelper2[0] = Offset;
							F3 = readField(FZlibOutputBuf, __ArrayHelper2, W3, 0);
							Offset = __ArrayHelper2[0];
							// Type values other than 0, 1 and 2 add no entry, but CurrObjNum still
							// advances, so later rows keep their numbers. A negative F1 can only
							// come from a 4-byte field with the top bit set.
							if (F1 >= 0)
							{
								switch (F1)
								{
									case 0:
										FXrefs.addXRef(CurrObjNum, 0, 0L, false, false);
										break;
									case 1:
										FXrefs.addXRef(CurrObjNum, F3, F2, false, false);
										break;
									case 2:
										// A type 2 entry lives inside an object stream: F2 is that
										// stream's object number and F3 the position within it.
										FXrefs.addXRef(CurrObjNum, 0, (int)F2, F3, false, false);
										FContainsObjectStreams = true;
										break;
								}
							}
							CurrObjNum++;
						}
					}
				}
				catch (Exception E)
				{
					if (!SBUtils.defaultExceptionHandler(E))
					{
						throw new EElPDFError(720906, "Invalid cross-reference stream: %s", E.getMessage());
					}
					else
					{
						throw E;
					}
				}
			}
			finally
			{
				byte[][] OutBufRef = new byte[][] { OutBuf };
				SBUtils.releaseArray(OutBufRef);
				OutBuf = OutBufRef[0];
				String[] FilterRef = new String[] { Filter };
				SBUtils.releaseString(FilterRef);
				Filter = FilterRef[0];
			}

			return result;
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Scans the whole file and keeps the last three objects and their start positions. An entry is
	 * recorded whenever "number number indirect-object" appears, using the position of the first
	 * number.
	 */
	protected final void rebuildXRef(TElStream f) 
	{
		byte[] ts = new byte[0];
		TElPDFObject o = null;
		TElPDFObject o1 = null;
		TElPDFObject o2 = null;
		long p = 0;
		long p1 = 0;
		long p2 = 0;
		long p3 = 0;
		long EofOfs = 0;

		if (FXrefs.getCount() > 0) clearXrefs();
		EofOfs = searchForEOFOffset(f, f.getLength());
		o = null; o1 = null; o2 = null;
		f.setPosition(0);
		p = 0;
		p1 = 0;
		p2 = 0;
		p3 = 0;

		try {
			while (EofOfs > p) 
			{
				try 
				{
					o = read1Obj(f);
				} 
				catch(Exception e) 
				{
					if (!SBUtils.defaultExceptionHandler(e)) 
					{
						// an unreadable object after "startxref" may be a cross-reference stream
						byte[][] tsRef = new byte[][] { ts };
						SBUtils.setLength(tsRef, (int)(f.getPosition() - p - 1));
						ts = tsRef[0];
						f.setPosition(p);
						f.read(ts, 0, ts != null ? ts.length : 0);
						if (SBPDFCore.arrCmp(ts,
								SBPDFCore.PDF_CONST_ARR_STARTXREF)
								&&
								((o1 instanceof TElPDFIndirect) ||
								o1 instanceof TElPDFComment)) 
						{
						}
						else throw e;
						// The last indirect object was the cross-reference stream itself. Its
						// ordinary entry is dropped, and the stream is parsed again from p3, where
						// its object number starts.
						FXrefs.removeXRef(FXrefs.getCount() - 1);
						FXRefStreamsUsed = true;
						o = readCrossRefStream(f, (int)p3);
						FXRefStreamObj = o;
						if (fTrailer == null) fTrailer =
								((TElPDFXRef)o).fTrailer;

					} 
					else throw e;
				}
				if ( o2 instanceof TElPDFReal && o1 instanceof TElPDFReal
						&& o instanceof TElPDFIndirect) 
				{
					FXrefs.addXRef((int)((TElPDFReal)o2).getIntValue(),
							(int)((TElPDFReal)o1).getIntValue(), p2, false, true);
				}
				o2 = o1; o1 = o;
				p3 = p2; p2 = p1; p1 = p;
				p = f.getPosition();
			}
		} 
		finally 
		{
			byte[][] tsRef = new byte[][] { ts };
			SBUtils.releaseArray(tsRef);
			ts = tsRef[0];
		}
		// A trailer taken from a cross-reference stream is used only when no trailer was found
		// before.
		if (fTrailer == null && o1 instanceof TElPDFXRef) 
			fTrailer =
				((TElPDFXRef)o1).fTrailer;
		// Data after the last EOF marker is scanned too. Here an unreadable object ends the scan
		// instead of raising an error.
		while (f.getLength() > p) 
		{
			try 
			{
				o = read1Obj(f);
				if (o2 instanceof TElPDFReal && o1 instanceof TElPDFReal
						&& o instanceof TElPDFIndirect) 
					FXrefs.addXRef((int)((TElPDFReal)o2).getIntValue(),
							(int)((TElPDFReal)o1).getIntValue(), p2, false, true);
			} 
			catch(Exception e) 
			{
				if (!SBUtils.defaultExceptionHandler(e)) 
					break;
				else throw e;
			}
			o2 = o1; o1 = o;
			p2 = p1; p1 = p;
			p = f.getPosition();
		}
		FPromptReassemble = true;
		FXRefRebuilded = true;
		// Root objects that were already loaded refer to the old table, so they are read again.
		if (fRoot.getCount() > 0) 
		{
			fRoot.clear();
			readRootObjs();
		}

	}

	/**
	 * Returning true tells the decompressor to keep sending output.
	 */
	protected final boolean handleZlibOutput(byte[] Buffer, int Size, TObject Param)
	{
		boolean result = false;
		int OldLen = 0;

		OldLen = FZlibOutputBuf != null ? FZlibOutputBuf.length : 0;
		byte[][] BufRef = new byte[][] { FZlibOutputBuf };
		SBUtils.setLength(BufRef, OldLen + Size);
		FZlibOutputBuf = BufRef[0];
		SBUtils.sbMove(Buffer, 0, FZlibOutputBuf,
				OldLen, Size);
		result = true;

		return result;
	}

	protected final byte[] pdf_eol()
	{
		byte[] result = new byte[0];

		result = SBUtils.bytesOfString(FNewLine);
		return result;
	}

	protected final boolean isEncrypted()
	{
		boolean result = false;
		TElPDFObject EncObj = null;

		// fTrailer must be set. An Encrypt entry counts only if it is a direct dictionary or a
		// reference that resolves to an object.
		EncObj = fTrailer.getItemByName("Encrypt");
		if (EncObj != null && (( EncObj instanceof TElPDFRef &&
				((TElPDFRef)EncObj).getObj() != null)
				|| (EncObj instanceof TElPDFDictionary)))
			result = true; else result = false;
		return result;
	}

	/**
	 * Returns false only when the progress handler asks to cancel. With no handler assigned it
	 * always returns true.
	 */
	protected final boolean doProgress(int Percent)
	{
		TSBBoolean Cancel = new TSBBoolean();
		boolean result;

		result = false;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (FOnProgress.method.code != null)
			TSBBoolean.assign(FOnProgress.invoke(this, Percent)).fpcDeepCopy(Cancel);
		result = TSBBoolean.not(Cancel);

		return result;
	}

	/**
	 * Any change of version means the file has to be written out again.
	 */
	public final void setVersion(int Value)
	{
		if (fVersion != Value)
		{
			fVersion = Value;
			FPromptReassemble = true;
		}
	}

	public TElPDFFile(TElStream aStream)
	{
		fOnCreateTemporaryStream = new TSBPDFCreateTemporaryStreamEvent();
		FFreeTempStream = new TSBBoolean();
		FOnProgress = new TSBPDFProgressEvent();
		FOnDecryptStream = new TSBPDFCallbackFunc();
		FOwnedObjects = new ArrayList();
		fStream = aStream;
		FXrefs = new TElPDFXRefs(this);
		fRoot = new TElPDFRefSortedArray(this);
		fRoot.FFile = this;
		byte[][] SpAfterRef = new byte[][] { fRoot.sp_after };
		SBUtils.setLength(SpAfterRef, 0);
		fRoot.sp_after = SpAfterRef[0];
		fTouched = new ArrayList();
		fTrailer = null;
		fAssembleType = TPDFAssembleType.atAppendChanges;
		FPromptReassemble = false;
		FXRefRebuilded = false;
		FXRefStreamsUsed = false;
		FXRefStreamObj = null;
		FNewLine = "\n";
		byte[][] BufRef = new byte[][] { FZlibOutputBuf };
		SBUtils.setLength(BufRef, 0);
		FZlibOutputBuf = BufRef[0];
		FTempStream = null;
		TSBBoolean.assign(false).fpcDeepCopy(FFreeTempStream);
		FContainsObjectStreams = false;
		FSkipObjLoadingFromObjStream = false;
		fLastXrefPos = 0;
		fVersion = 0;

	}
	/**
	 * clear runs first, while the lists it may use still exist. Owned objects are freed before
	 * their list.
	 */
	@Override public void Destroy()
	{
		clear(false);
		Object[] __ObjRef = new Object[1];
		__ObjRef[0] =
				fTouched;
		SBUtils.freeAndNil(__ObjRef);
		fTouched = (ArrayList)__ObjRef[0];
		destroyOwnedObjects();
		__ObjRef[0] =
				FOwnedObjects;
		SBUtils.freeAndNil(__ObjRef);
		FOwnedObjects = (ArrayList)__ObjRef[0];
		FXrefs = null;
		fRoot = null;
		fStream = null;
		super.Destroy();

	}
	/**
	 * Only indirect objects are accepted. Each is wrapped in a reference with the same object and
	 * generation numbers and is tied to this file.
	 */
	public void add(TElPDFObject v) 
	{
		TElPDFRef r = null;

		if (!(v instanceof TElPDFIndirect))
			throw new EElPDFTypeError(720908,
					"Only indirect objects allowed");
		r = new TElPDFRef(this);
		r.FFile = this;
		r.fObjN = ((TElPDFIndirect)v).getObjNumber();
		r.fGenN = ((TElPDFIndirect)v).getGenNumber();
		r.fObj = (TElPDFIndirect)v; 
		r.refresh();
		v.FFile = this;
		fRoot.add(r);
	}





  // list of modified objects




  /**
   * Becomes the trailer's Prev value on an append, which chains the new cross-reference section to
   * the previous one.
   */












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
      FXrefs = new TElPDFXRefs(this);
      fRoot = new TElPDFRefSortedArray(this);
      fRoot.FFile = this;

      byte[][] afterRef = new byte[1][];
      afterRef[0] = fRoot.sp_after;
      SBUtils.setLength(afterRef, 0);
      fRoot.sp_after = afterRef[0];
    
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
                rebuildXRef(fStream);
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
    byte[] lastByte = new byte[0];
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
    int assembleType = 0;
    header = SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("%\u00e2\u00e3\u00cf\u00d3", (short)0));

    if (!doProgress((int)(0))) 
      throw new EElPDFError(720901,"Operation was interrupted by user");

    // Ordinal 0 appends and ordinal 1 rewrites; any other value writes nothing.
    assembleType = (int)fAssembleType.fpcOrdinal();
    {
    switch (assembleType)
    { 

      case 0  /* append the changed objects to the end of the stream */  :

        // The new objects go after the original bytes of the same stream, so nothing already
        // stored is changed.
        outStream = fStream; 

        byte[][] lastByteRef = new byte[1][];
        lastByteRef[0] = lastByte;
        SBUtils.setLength(lastByteRef, 1);
        lastByte = lastByteRef[0];
        // The last byte is checked so the appended data does not run into existing content;
        // cndNeol decides whether a CR goes in first. This assumes a non-empty stream.
        outStream.setPosition(outStream.getLength()-1); 
        outStream.read(lastByte, 0, 1); 
        if (SBPDFCore.cndNeol((byte)(lastByte[0]&0xFF & 0xFF)))
          SBPDFCore.writeArr(outStream, TByteArrayConst.assign(SBConstants.CRByteArray));

        lastByteRef[0] = lastByte;
        SBUtils.releaseArray(lastByteRef); 
        lastByte = lastByteRef[0];

        // The read moved the position back by one, so writing resumes at the true end.
        outStream.setPosition(outStream.getLength()); 

        SBPDFCore.writeArr(outStream, pdf_eol());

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
                SBPDFCore.writeArr(outStream, ref.getObj().getData());
                byte[] objAfter = ref.getObj().getAfter();
                if(((objAfter) == null ? 0 : objAfter.length) <= 0)
                  SBPDFCore.writeArr(outStream, pdf_eol());
                else
                  SBPDFCore.writeArr(outStream, ref.getObj().getAfter());
              }

              entries.add((Object)entry);

              // Percent done is i*100/count; for example, item 3 of 4 reports 75.
              if (!doProgress((int)((i*100/fTouched.getCount()))))
                throw new EElPDFError(720901,"Operation was interrupted by user");
            }

            prevReal = new TElPDFReal(this);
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
                  writeXrefTable(outStream, entries, false, false);
              else
              {
                getTrailer().removeItemByName("XRefStm");

                    XrefStreamOfs = outStream.getPosition();
                    i = writeXrefStream(outStream, entries, true);
                  
                    // writeXrefStream returns the object number it used, so Size is one past it.
                    getTrailer().addInt("Size", i + 1, true);
                  
                    XrefTableOfs = outStream.getPosition();
                      // Generation 65535 with offset 0 adds that number to the table as a free
                      // entry that must not be reused.
                      entry = new TElPDFXrefEntry(this);
                      entry.ObjN = i;
                      entry.GenN = 65535;
                      entry.Ofs = 0;
                  
                      // Kept in fTouched as well, so later appends carry the entry again.
                      fTouched.add((Object)entry);
                      entries.add((Object)entry);
                      writeXrefTable(outStream, entries, false, true);
                      getTrailer().addInt("XRefStm", XrefStreamOfs, true);
                      getTrailer().addInt("Prev", XrefTableOfs, true);
                      // A second, empty table follows so that its trailer carries the XRefStm and
                      // Prev offsets set just above.
                      entries.clear();
                      writeXrefTable(outStream, entries, false, false);
              }
            }
            else
              writeXrefStream(outStream, entries, false);

            entries.clear();
            doProgress(100); 
        } finally /* try..finally{} */
                {
                 Object[] entriesRef = new Object[1]; 
                 entriesRef[0] = entries; 
                 SBUtils.freeAndNil(entriesRef); 
                 entries = (ArrayList)entriesRef[0];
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
                String[] versionLineRef = new String[1];
                versionLineRef[0] = emptyStr;

                String[] versionParts = new String[5];
                versionParts[0] = "%PDF-";
                versionParts[1] = SBStrUtils.intToStr((int)(fVersion/100));
                versionParts[2] = ".";
                versionParts[3] = SBStrUtils.intToStr((int)(i));
                versionParts[4] = FNewLine;
                system.fpc_unicodestr_concat_multi(versionLineRef, versionParts);

                Tmp = SBUtils.bytesOfString(versionLineRef[0]);

                SBPDFCore.writeArr(outStream, Tmp);

                byte[][] tmpRef = new byte[1][];
                tmpRef[0] = Tmp;
                SBUtils.releaseArray(tmpRef); 
                Tmp = tmpRef[0];
            }
            else
            {
              // With no known version, 1.5 is written when xref streams are in use, since that
              // format first allowed them; otherwise 1.4 is written.
              if (!FXRefStreamsUsed)
              {
                String emptyStr = "";
                String[] versionLineRef = new String[1];
                versionLineRef[0] = emptyStr;

                system.fpc_unicodestr_concat(versionLineRef,"%PDF-1.4", FNewLine);
                Tmp = SBUtils.bytesOfString(versionLineRef[0]);
              }
              else
              {
                String emptyStr = "";
                String[] versionLineRef = new String[1];
                versionLineRef[0] = emptyStr;

                system.fpc_unicodestr_concat(versionLineRef,"%PDF-1.5", FNewLine);
                Tmp = SBUtils.bytesOfString(versionLineRef[0]);
              }

              SBPDFCore.writeArr(outStream, Tmp); 

              byte[][] tmpRef = new byte[1][];
              tmpRef[0] = Tmp;
              SBUtils.releaseArray(tmpRef); 
              Tmp = tmpRef[0];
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
              SBPDFCore.writeArr(outStream, header);
              Tmp = (byte[])SBUtils.bytesOfString(FNewLine);

              SBPDFCore.writeArr(outStream, Tmp);

              byte[][] tmpRef = new byte[1][];
              tmpRef[0] = Tmp;
              SBUtils.releaseArray(tmpRef); 
              Tmp = tmpRef[0];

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
                      // Only the first touched entry with this object and generation number
                      // counts. An offset of 0 marks the object as deleted, so it is left out of
                      // the output.
                      for (j = 0, lastTouched = fTouched.getCount() - 1; j <= lastTouched; j++)
                      {
                        entry = (TElPDFXrefEntry)fTouched.getItem((int)(j));
                        if (((ref.getObj().getObjNumber() == entry.ObjN) && (ref.getObj().getGenNumber() == entry.GenN)))
                        {
                          if ((entry.Ofs == 0))
                            ObjDeleted = true;
                          break;
                        }
                      }

                      if (!ObjDeleted)
                      {
                        entry = new TElPDFXrefEntry(fRoot.FFile);

                        ref.getObj().refresh(); 
                        entry.ObjN = (int)ref.getObj().getObjNumber(); 
                        entry.GenN = (int)ref.getObj().getGenNumber(); 
                        entry.Ofs = outStream.getPosition(); 
                        entry.FEntryType = TPDFXrefEntryType.etGeneric;

                        ((TElPDFObject)ref.getObj()).FOffset = outStream.getPosition(); 
                        byte[] objData = ref.getObj().getData();
                        ((TElPDFObject)ref.getObj()).FSize = (int) (objData == null ? 0 : objData.length); 
                        SBPDFCore.writeArr(outStream, ref.getObj().getData());
                        byte[] objAfter = ref.getObj().getAfter();
                        if(((objAfter) == null ? 0 : objAfter.length) <= 0)
                          SBPDFCore.writeArr(outStream, pdf_eol());
                        else
                          SBPDFCore.writeArr(outStream, ref.getObj().getAfter());

                        entries.add((Object)entry);

                        if (!doProgress((int)((i*100/fRoot.getCount()))))
                          throw new EElPDFError(720901,"Operation was interrupted by user");
                      }
                    }
                  }

                  // The xref for the rewritten document lists only the objects written above.
                  writeXrefTable(outStream, entries, true, false);
                  entries.clear();
              } finally {
                        Object[] entriesRef = new Object[1]; 
                        entriesRef[0] = entries; 
                        SBUtils.freeAndNil(entriesRef); 
                        entries = (ArrayList)entriesRef[0];
                      }

              // The temp stream is cut at the current position so older bytes are not copied.
              // fStream is then emptied and refilled.
              outStream.setLength(outStream.getPosition()); 
              outStream.setPosition(0); 
              fStream.setLength(0); 
              fStream.setPosition(0); 
              SBStreams.copyStream(outStream, fStream, 0); 
          }

          finally /* try..finally{} */
          {
            if (freeTemp) 
            {
              Object[] outStreamRef = new Object[1]; 
              outStreamRef[0] = outStream; 
              SBUtils.freeAndNil(outStreamRef); 
              outStream = (TElStream)outStreamRef[0];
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


    // Scans backwards from LastPosition in chunks of up to 1 KB for a "%%EOF" (or "%%") line;
    // returns the offset just past that line, or the stream length if none is found.
    public final long searchForEOFOffset(TElStream fStream, long LastPosition) {
        byte[] buf = new byte[0];
        byte[] line = new byte[0];
        long result = 0;
        long remaining = 0;
        long lastremaining = 0;
        long crPos = 0;
        long segLen = 0;
        long offset = 0;
        remaining = fStream.getLength();
        if (remaining > 1024) {
            remaining = 1024;
        }
        // Starts up to 1 KB before LastPosition, but the 1 KB cap is set by the whole stream
        // length, so LastPosition is expected to be at least that far in.
        fStream.setPosition(LastPosition - remaining);
        offset = fStream.getPosition();
        // If no marker line is found, the stream length is returned.
        result = fStream.getLength();
        byte[][] lineRef = new byte[][]{line};
        SBUtils.setLength(lineRef, 0);
        line = lineRef[0];
        byte[][] bufRef = new byte[][]{buf};
        SBUtils.setLength(bufRef, (int)(remaining));
        buf = bufRef[0];
        try {
            bufRef = new byte[][]{buf};
            SBPDFCore.readArr(fStream, bufRef);
            buf = bufRef[0];
            // Turns the byte count into the index of the last byte read, where the backward search
            // starts.
            remaining = remaining - 1;
            do {
                lastremaining = remaining;
                bufRef = new byte[][]{buf};
                long[] remainingRef = new long[]{remaining};
                crPos = SBPDFCore.findCrBack(bufRef, remainingRef);
                buf = bufRef[0];
                remaining = remainingRef[0];
                // A CR within two bytes of the previous position only ends a trailing line break,
                // so search again for the CR that starts the line.
                if (lastremaining - crPos <= 2) {
                    bufRef = new byte[][]{buf};
                    remainingRef = new long[]{remaining};
                    crPos = SBPDFCore.findCrBack(bufRef, remainingRef);
                    buf = bufRef[0];
                    remaining = remainingRef[0];
                }
                // Lines starting in the first 64 bytes of the buffer may be cut off, so they are
                // only tested after an earlier chunk is read.
                if (crPos >= 64) {
                    long[] crPosRef = new long[]{crPos};
                    // Moves crPos from the line break to the first byte of the line; the next step
                    // measures segLen up to the following line break.
                    SBPDFCore.skipUntil(buf, crPosRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[]{byte.class}));
                    crPos = crPosRef[0];
                    segLen = crPos;
                    long[] segLenRef = new long[]{segLen};
                    SBPDFCore.skipWhile(buf, segLenRef, new fcnd(SBPDFCore.class, "cndNeol", new Class[]{byte.class}));
                    segLen = segLenRef[0];
                    segLen = segLen - crPos;
                    lineRef = new byte[][]{line};
                    SBUtils.setLength(lineRef, 0);
                    line = lineRef[0];
                    line = SBStrUtils.copy(buf, (int)(crPos), (int)(segLen));
                    lineRef = new byte[][]{line};
                    SBPDFUtils.trimArray(lineRef);
                    line = lineRef[0];
                    if (((SBPDFCore.arrCmp(line, SBUtils.bytesOfString("%%EOF"))) || (SBPDFCore.arrCmp(line, SBUtils.bytesOfString("%%"))))) {
                        // The result points just past the marker text, before its line break; e.g.
                        // offset 5000, crPos 900 and "%%EOF" (5 bytes) give 5905.
                        result = offset + crPos + segLen;
                        break;
                    }
                } else {
                    // Within 64 bytes of the stream start, the search gives up and keeps the
                    // stream length as the result.
                    if (offset <= 64) {
                        break;
                    }
                    if (lastremaining > 128) {
                        if (crPos < 0) {
                            lastremaining = 0;
                        } else {
                            // Keeps bytes up to two past the last CR so the next chunk still ends
                            // with the whole cut-off line.
                            lastremaining = crPos + 2;
                        }
                    }
                    // Steps back so the new 1024-byte window overlaps the old one by lastremaining
                    // + 1 bytes; e.g. crPos 40 means a 981-byte step.
                    remaining = (1023) - (lastremaining);
                    // Clamps the step so the offset never goes below zero.
                    if (remaining >= offset) {
                        remaining = offset;
                    }
                    offset = offset - remaining;
                    fStream.setPosition(offset);
                    bufRef = new byte[][]{buf};
                    SBPDFCore.readArr(fStream, bufRef);
                    buf = bufRef[0];
                    remaining = 1023;
                }
            } while (remaining > 0);
        } finally {
            // Buffers are released even when a read fails.
            bufRef = new byte[][]{buf};
            SBUtils.releaseArray(bufRef);
            buf = bufRef[0];
            lineRef = new byte[][]{line};
            SBUtils.releaseArray(lineRef);
            line = lineRef[0];
        }
        return result;
    }

    /**
     * fRoot must be a TElPDFRefSortedArray here, otherwise the cast throws ClassCastException.
     */
    public final TElPDFRef findObj(int ObjNumber, int GenNumber) {
        TElPDFRef result = null;
        result = ((TElPDFRefSortedArray)(fRoot)).find(ObjNumber, GenNumber);
        return result;
    }

    /**
     * Returns null when the xref table has no entry for this object and generation.
     */
    public final TElPDFXrefEntry getXRefEntry(int ObjNumber, int GenNumber) {
        TElPDFXrefEntry result = null;
        int i = 0;
        result = null;
        i = FXrefs.find(ObjNumber, GenNumber);
        if (i >= 0) {
            result = FXrefs.getXRefs(i);
        }
        return result;
    }

    public TElStream getStream() {
        TElStream result = null;
        result = fStream;
        return result;
    }

    public void setStream(TElStream __fpc_newval__) {
        fStream = __fpc_newval__;
    }

    public TElPDFArray getRoot() {
        TElPDFArray result = null;
        result = fRoot;
        return result;
    }

    public TElPDFDictionary getTrailer() {
        TElPDFDictionary result = null;
        result = fTrailer;
        return result;
    }

    public void setTrailer(TElPDFDictionary __fpc_newval__) {
        fTrailer = __fpc_newval__;
    }

    public int getVersion() {
        int result = 0;
        result = fVersion;
        return result;
    }

    public TPDFAssembleType getAssembleType() {
        TPDFAssembleType result = TPDFAssembleType.atAppendChanges;
        result = fAssembleType;
        return result;
    }

    public void setAssembleType(TPDFAssembleType __fpc_newval__) {
        fAssembleType = __fpc_newval__;
    }

    public boolean getPromptReassemble() {
        boolean result = false;
        result = FPromptReassemble;
        return result;
    }

    public void setPromptReassemble(boolean __fpc_newval__) {
        FPromptReassemble = __fpc_newval__;
    }

    public boolean getXRefStreamsUsed() {
        boolean result = false;
        result = FXRefStreamsUsed;
        return result;
    }

    public boolean getContainsObjectStreams() {
        boolean result = false;
        result = FContainsObjectStreams;
        return result;
    }

    public boolean getSkipObjLoadingFromObjStream() {
        boolean result = false;
        result = FSkipObjLoadingFromObjStream;
        return result;
    }

    public void setSkipObjLoadingFromObjStream(boolean __fpc_newval__) {
        FSkipObjLoadingFromObjStream = __fpc_newval__;
    }

    public final boolean getEncrypted() {
        boolean result = false;
        result = isEncrypted();
        return result;
    }

    public String getNewLine() {
        String result = "";
        result = FNewLine;
        return result;
    }

    public void setNewLine(String __fpc_newval__) {
        FNewLine = __fpc_newval__;
    }

    /**
     * Returns a deep copy, so changing it has no effect until it is passed back to the setter.
     */
    public TSBPDFCreateTemporaryStreamEvent getOnCreateTemporaryStream() {
        TSBPDFCreateTemporaryStreamEvent result = new TSBPDFCreateTemporaryStreamEvent();
        fOnCreateTemporaryStream.fpcDeepCopy(result);
        return result;
    }

    public void setOnCreateTemporaryStream(TSBPDFCreateTemporaryStreamEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(fOnCreateTemporaryStream);
    }

    public TSBPDFProgressEvent getOnProgress() {
        TSBPDFProgressEvent result = new TSBPDFProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    public void setOnProgress(TSBPDFProgressEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnProgress);
    }

    public TSBPDFCallbackFunc getOnDecryptStream() {
        TSBPDFCallbackFunc result = new TSBPDFCallbackFunc();
        FOnDecryptStream.fpcDeepCopy(result);
        return result;
    }

    public void setOnDecryptStream(TSBPDFCallbackFunc __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnDecryptStream);
    }

    /**
     * The event holders must exist before any setter runs, because setters copy into them.
     */
    public TElPDFFile() {
        fOnCreateTemporaryStream = new TSBPDFCreateTemporaryStreamEvent();
        FFreeTempStream = new TSBBoolean();
        FOnProgress = new TSBPDFProgressEvent();
        FOnDecryptStream = new TSBPDFCallbackFunc();
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
