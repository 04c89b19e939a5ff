package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import java.util.Collections;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;

public class TElPDFFile extends TObject {
    protected TElPDFDictionary fTrailer;

    protected String FNewLine;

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
    protected TSBPDFCreateTemporaryStreamEvent fOnCreateTemporaryStream;

    protected TElStream FTempStream;

    protected TSBBoolean FFreeTempStream;

    public static final void $writeXrefTable$1557$writeSubsection($SBPDFCore$$_fpc_nestedvars$502 context, int firstIndex, int lastIndex) {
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

    public static final void $writeXrefTable$1557$writeAllAsASingleSection($SBPDFCore$$_fpc_nestedvars$502 context) {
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

}
