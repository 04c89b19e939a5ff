package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;
import org.freepascal.rtl.system;

/**
 * Encrypts PDF streams and strings of its document in place. FFilterV defaults to 2, which takes
 * the RC4 path.
 */
public class TElPDFSecurityHandler extends TSBBaseObject
{
    /**
     * Streams and strings in this list are skipped by encryptObject.
     */
    ArrayList FIgnoredObjects;
    TSBPDFSecurityHandlerEncryptionMethod FStreamEncryptionMethod;

    TSBPDFSecurityHandlerEncryptionMethod FStringEncryptionMethod;

    protected TElPDFDocument FDocument;
    protected boolean FEncryptMetadata;
    protected TElPDFStream FMetadata;
    protected int FFilterV = 2;

    /**
     * Encrypts one stream or string in place, replacing its data with the encrypted bytes. Some
     * objects are left unencrypted: cross-reference streams, ignored objects, the metadata stream
     * when metadata is not encrypted, strings in XRef dictionaries, and the strings of the trailer
     * ID array.
     */
    protected final void encryptObject(TElPDFObject Obj)
    {
        byte[] Data = new byte[0];
        byte[] ProcessedData = new byte[0];
        byte[] Empty = new byte[0];
        byte[] ARR_CONST_Filter = new byte[0];
        TElPDFStream Strm = null;
        TElPDFString Str = null;
        TElPDFDictionary DP = null;
        TElPDFObject StreamParam = null;
        TElPDFObject ArrObj = null;
        TSBPDFSecurityHandlerEncryptionMethod Method = null;
        int OldCount = 0;
        int Count = 0;
        // The Filter key bytes are needed when a new Filter entry is added. They are released in
        // the finally block on every exit, including the early returns.
        ARR_CONST_Filter = SBUtils.bytesOfString("Filter");
        try 
        {
            {
                if (Obj instanceof TElPDFStream)
                {
                    Strm = (TElPDFStream)Obj;
                } else 
                    if (Obj instanceof TElPDFString)
                    {
                        Str = (TElPDFString)Obj;
                        if (FIgnoredObjects.indexOf(Str) >= 0)
                        {
                            return;
                        }
                        if (Obj.getParent() instanceof TElPDFDictionary)
                        {
                            // Strings held directly in a dictionary whose Type is XRef are never
                            // encrypted.
                            if (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)Obj.getParent(), 
                                    "Type",
                                    "", 
                                    false), "XRef") == 0)
                            {
                                return;
                            }

                        }

                        if (Obj.getParent() instanceof TElPDFArray && ((TElPDFArray)Obj.getParent())
                .getCount() == 2 && Obj.getParent().getParent() instanceof TElPDFDictionary)
                        {
                            DP = (TElPDFDictionary)Obj.getParent().getParent();
                            if (Obj.getParent() == SBPDFCore.getArrayObjectFromDictionary(DP, 
                                    "ID",
                                    false))
                                /* Strings of the trailer's ID array are left unencrypted */
                            {
                                // Only a dictionary with Size above 1 and a Root entry counts
                                // here. In any other dictionary, the strings of an ID array are
                                // encrypted as usual.
                                if ((SBPDFCore.getIntObjectFromDictionary(DP, 
                                        "Size",
                                        0, 
                                        false) > 1) 
                                        && (DP.getItemByName("Root") != null))
                                {
                                    return;
                                }
                            }

                        }

                        // The text before encryption is kept as the original string. Ignored
                        // strings return earlier and keep none.
                        Str.setOrigStr(Str.getStr());
                        Data = SBUtils.bytesOfString(Str.getStr());
                    } else 
                    {
                        // Only streams and strings can be encrypted. Any other type throws with
                        // its class name.
                        throw new EElPDFSecurityHandlerError(721184, "Cannot decrypt object %s",
                                Obj.getClass().getName());
                    }
                if (Strm != null)
                {
                    // Cross-reference streams (Type XRef) leave through the else branch below,
                    // with no compression and no encryption.
                    if (system.fpc_unicodestr_compare_equal(SBPDFCore.getNameObjectFromDictionary(Strm.getDict(), 
                            "Type",
                            "", 
                            false), "XRef") != 0)
                    {
                        Data = Strm.getStream();
                        // The original stream bytes are cleared once the data has been taken.
                        Strm.setOrigStream(SBUtils.emptyArray());
                        if (FMetadata == Strm && !FEncryptMetadata)
                        {
                            /* The metadata stream is not encrypted when the encrypt metadata flag is False */
                            ((TElPDFArray)Strm.getDict()).setRender(true);
                            // The Filter entry is turned into an array ending in a Crypt name. A
                            // single name is wrapped into a new array, an existing array is
                            // reused, and any other value is rejected. The stream data itself is
                            // left as is.
                            StreamParam = Strm.getDict().getItemByName("Filter");
                            if (StreamParam != null)
                            {
                                if (StreamParam instanceof TElPDFName)
                                {
                                    // The name is removed before the new array is added, so the
                                    // dictionary ends up with a single Filter value.
                                    ArrObj = new TElPDFArray(FDocument.FPDFFile);
                                    ((TElPDFArray)Strm.getDict())
                            .remove(StreamParam);
                                    ((TElPDFArray)ArrObj)
                            .add(StreamParam);
                                    Strm.getDict().add(ARR_CONST_Filter, ArrObj);
                                } else 
                                    if (StreamParam instanceof TElPDFArray)
                                    {
                                        ArrObj = StreamParam;
                                    } else 
                                    {
                                        throw new EElPDFSecurityHandlerError(720899, "Invalid stream dictionary");
                                    }
                            } else 
                            {
                                ArrObj = new TElPDFArray(FDocument.FPDFFile);
                                Strm.getDict().add(ARR_CONST_Filter, ArrObj);
                            }

                            ((TElPDFArray)ArrObj).setRender(true);
                            StreamParam = new TElPDFName(FDocument.FPDFFile);
                            ((TElPDFName)StreamParam).setName("Crypt");
                            ((TElPDFArray)ArrObj).add(StreamParam);
                            // Returning here skips compression, the CRLF setting and encryption
                            // for the metadata stream.
                            return;
                        }

                        // Compression runs before encryption, and Data is re-read afterwards, so
                        // that the compressed bytes are what gets encrypted.
                        if (FDocument.FCompress)
                        {
                            SBPDFCore.compressStream(Strm, false);
                            Data = Strm.getStream();
                        }

                        Strm.setCR2(TByteArrayConst.assign(SBConstants.CRLFByteArray));
                        // Ignored streams still get compressed and a CRLF line ending before this
                        // exit, but their data is left unencrypted.
                        if (FIgnoredObjects.indexOf(Strm) >= 0)
                        {
                            return;
                        }

                    } else 
                    {
                        return;
                    }

                }

                // Streams and strings each have their own method, and the chosen one decides the
                // branch below.
                Method = Strm != null ? FStreamEncryptionMethod : FStringEncryptionMethod;
                // Under V4, method ordinal 1 takes RC4 and ordinal 2 takes AES. Any other ordinal
                // under V4 falls to the generic V4 path. Under V5 only ordinal 3 is accepted, and
                // any other throws 721159.
                if ((FFilterV == 1 || FFilterV == 2) || 
                        (FFilterV == 4 && Method.fpcOrdinal() == 1))
                    /* Filter versions 1 and 2, or a version 4 filter set to RC4, use RC4 */
                {
                    beginEncryptionRC4(Obj);
                    // A null Data counts as zero length.
                    Count = Data != null ? Data.length : 0;
                    // Each single-element holder passes the array by reference. The callee may
                    // replace it, so the element is copied back after every call.
                    byte[][] processedDataRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(processedDataRef, 0);
                    byte[][] processedData = processedDataRef;
                    processedData[0] = ProcessedData;
                    // RC4 output is sized to the input. The buffer is then trimmed to the Count
                    // the call reports.
                    SBUtils.setLength(processedData, Count);
                    ProcessedData = processedData[0];
                    int inLen = Data != null ? Data.length : 0;
                    byte[][] processedDataRef2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(processedDataRef2, 0);
                    byte[][] processedData2 = processedDataRef2;
                    processedData2[0] = ProcessedData;
                    int[] countRef = new int[1];
                    countRef[0] = Count;
                    boolean success = encryptBlockRC4(Data, 0, inLen,
                            processedData2, 0, countRef);
                    ProcessedData = processedData2[0];
                    Count = countRef[0];
                    if (!success)
                    {
                        throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                Strm != null ? "ElPDFSecurityHandler.EncryptObject.1" : "ElPDFSecurityHandler.EncryptObject.4");
                    }

                    byte[][] processedDataRef3 = new byte[1][];
                    system.fpc_initialize_array_dynarr(processedDataRef3, 0);
                    byte[][] processedData3 = processedDataRef3;
                    processedData3[0] = ProcessedData;
                    SBUtils.setLength(processedData3, Count);
                    ProcessedData = processedData3[0];
                    if (Strm != null)
                    {
                        Strm.setStream(ProcessedData);
                    } else 
                        if (Str != null)
                        {
                            Str.setStr(SBUtils.stringOfBytes(ProcessedData));
                        }

                } else 
                    if ((FFilterV == 4 && Method.fpcOrdinal() == 2) || 
                            (FFilterV == 5 && Method.fpcOrdinal() == 3))
                    {
                        byte[][] processedDataRef = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef, 0);
                        byte[][] processedData = processedDataRef;
                        processedData[0] = ProcessedData;
                        SBUtils.setLength(processedData, 16);
                        ProcessedData = processedData[0];
                        // These 16 random bytes are the IV. They stay at the front of the output,
                        // and the encrypted data is written from offset 16.
                        SBRandom.sbRndGenerate(ProcessedData, 0,ProcessedData != null ? ProcessedData.length : 0);
                        beginEncryptionAES(Obj, ProcessedData, 0,ProcessedData != null ? ProcessedData.length : 0);
                        Count = Data != null ? Data.length : 0;
                        byte[][] processedDataRef1 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef1, 0);
                        byte[][] processedData1 = processedDataRef1;
                        processedData1[0] = ProcessedData;
                        // The buffer holds the 16-byte IV, the encrypted data and one more 16-byte
                        // block of room. A 20-byte string gives 20 + 16 * 2 = 52 bytes.
                        SBUtils.setLength(processedData1, Count + 16 * 2);
                        ProcessedData = processedData1[0];
                        int inLen2 = Data != null ? Data.length : 0;
                        byte[][] processedDataRef2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef2, 0);
                        byte[][] processedData2 = processedDataRef2;
                        processedData2[0] = ProcessedData;
                        int[] countRef2 = new int[1];
                        countRef2[0] = Count;
                        boolean success2 = encryptBlockAES(Data, 0, inLen2,
                                processedData2, 16, countRef2);
                        ProcessedData = processedData2[0];
                        Count = countRef2[0];
                        if (!success2)
                        {
                            throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                    Strm != null ? "ElPDFSecurityHandler.EncryptObject.7" : "ElPDFSecurityHandler.EncryptObject.9");
                        }

                        OldCount = 16;
                        byte[][] processedDataRef3 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef3, 0);
                        byte[][] processedData3 = processedDataRef3;
                        processedData3[0] = ProcessedData;
                        int[] countRef3 = new int[1];
                        countRef3[0] = OldCount;
                        // Finalization writes just past the data, at offset Count + 16. OldCount
                        // goes in as the 16 bytes of room left and comes back as the number of
                        // bytes actually written.
                        boolean success3 = finalizeEncryptionAES(processedData3, Count + 16, countRef3);
                        ProcessedData = processedData3[0];
                        OldCount = countRef3[0];
                        if (!success3)
                        {
                            throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                    Strm != null ? "ElPDFSecurityHandler.EncryptObject.8" : "ElPDFSecurityHandler.EncryptObject.10");
                        }

                        byte[][] processedDataRef4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(processedDataRef4, 0);
                        byte[][] processedData4 = processedDataRef4;
                        processedData4[0] = ProcessedData;
                        // The final length is the 16-byte IV plus both written parts, so 16 +
                        // Count + OldCount. The unused room is trimmed off.
                        SBUtils.setLength(processedData4, OldCount + Count + 16);
                        ProcessedData = processedData4[0];
                        if (Strm != null)
                        {
                            Strm.setStream(ProcessedData);
                        } else 
                            if (Str != null)
                            {
                                Str.setStr(SBUtils.stringOfBytes(ProcessedData));
                            }

                    } else 
                        if (FFilterV == 4)
                        {
                            beginEncryption(Obj);
                            Count = 0;
                            Empty = SBUtils.emptyArray();
                            int inLen3 = Data != null ? Data.length : 0;
                            byte[][] emptyRef = new byte[1][];
                            system.fpc_initialize_array_dynarr(emptyRef, 0);
                            byte[][] emptyData = emptyRef;
                            emptyData[0] = Empty;
                            int[] countRef4 = new int[1];
                            countRef4[0] = Count;
                            // The return value of this call is not checked. Count after it is
                            // taken as the buffer size for the real encryptBlock call below.
                            encryptBlock(Data, 0, inLen3, emptyData, 0, countRef4);
                            Empty = emptyData[0];
                            Count = countRef4[0];
                            byte[][] processedDataRef5 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef5, 0);
                            byte[][] processedData5 = processedDataRef5;
                            processedData5[0] = ProcessedData;
                            SBUtils.setLength(processedData5, Count);
                            ProcessedData = processedData5[0];
                            int inLen5 = Data != null ? Data.length : 0;
                            byte[][] processedDataRef6 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef6, 0);
                            byte[][] processedData6 = processedDataRef6;
                            processedData6[0] = ProcessedData;
                            int[] countRef5 = new int[1];
                            countRef5[0] = Count;
                            boolean success5 = encryptBlock(Data, 0, inLen5,
                                    processedData6, 0, countRef5);
                            ProcessedData = processedData6[0];
                            Count = countRef5[0];
                            if (!success5)
                            {
                                throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                        Strm != null ? "ElPDFSecurityHandler.EncryptObject.2" : "ElPDFSecurityHandler.EncryptObject.5");
                            }

                            byte[][] processedDataRef8 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef8, 0);
                            byte[][] processedData8 = processedDataRef8;
                            processedData8[0] = ProcessedData;
                            SBUtils.setLength(processedData8, Count);
                            ProcessedData = processedData8[0];
                            OldCount = Count;
                            Count = 0;
                            Empty = SBUtils.emptyArray();
                            byte[][] emptyRef2 = new byte[1][];
                            system.fpc_initialize_array_dynarr(emptyRef2, 0);
                            byte[][] emptyData2 = emptyRef2;
                            emptyData2[0] = Empty;
                            int[] countRef6 = new int[1];
                            countRef6[0] = Count;
                            // This is the same sizing step for the trailing output. Count from
                            // this call sizes the room appended after the OldCount bytes already
                            // produced.
                            endEncryption(emptyData2, 0, countRef6);
                            Empty = emptyData2[0];
                            Count = countRef6[0];
                            byte[][] processedDataRef10 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef10, 0);
                            byte[][] processedData10 = processedDataRef10;
                            processedData10[0] = ProcessedData;
                            SBUtils.setLength(processedData10, OldCount + Count);
                            ProcessedData = processedData10[0];
                            byte[][] processedDataRef11 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef11, 0);
                            byte[][] processedData11 = processedDataRef11;
                            processedData11[0] = ProcessedData;
                            int[] countRef7 = new int[1];
                            countRef7[0] = Count;
                            // The trailing bytes are written at offset OldCount, right after the
                            // block output.
                            boolean success7 = endEncryption(processedData11,
                                    OldCount, countRef7);
                            ProcessedData = processedData11[0];
                            Count = countRef7[0];
                            if (!success7)
                            {
                                throw new EElPDFSecurityHandlerError(720897, "Internal error %s",
                                        Strm != null ? "ElPDFSecurityHandler.EncryptObject.3" : "ElPDFSecurityHandler.EncryptObject.6");
                            }

                            byte[][] processedDataRef12 = new byte[1][];
                            system.fpc_initialize_array_dynarr(processedDataRef12, 0);
                            byte[][] processedData12 = processedDataRef12;
                            processedData12[0] = ProcessedData;
                            SBUtils.setLength(processedData12, OldCount + Count);
                            ProcessedData = processedData12[0];
                            if (Strm != null)
                            {
                                Strm.setStream(ProcessedData);
                            } else 
                                if (Str != null)
                                {
                                    Str.setStr(SBUtils.stringOfBytes(ProcessedData));
                                }

                        } else 
                        {
                            // This is reached for any FFilterV other than 1, 2, 4 and 5, and for
                            // V5 with a method other than ordinal 3.
                            throw new EElPDFSecurityHandlerError(721159, "Unsupported encryption algorithm: %d",
                                    FFilterV);
                        }
            }
        }
        finally
        {
            { byte[][] procData = new byte[1][]; system.fpc_initialize_array_dynarr(procData, 0); procData[0] = ProcessedData; SBUtils.releaseArray(procData); ProcessedData = procData[0]; }
            { byte[][] emptyArr = new byte[1][]; system.fpc_initialize_array_dynarr(emptyArr, 0); emptyArr[0] = Empty; SBUtils.releaseArray(emptyArr); Empty = emptyArr[0]; }
            { byte[][] filterArr = new byte[1][]; system.fpc_initialize_array_dynarr(filterArr, 0); filterArr[0] = ARR_CONST_Filter; SBUtils.releaseArray(filterArr); ARR_CONST_Filter = filterArr[0]; }
        }
    }

}
