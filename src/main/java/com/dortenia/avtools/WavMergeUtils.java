package com.dortenia.avtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavMergeUtils {
    /**
     * Appends the source audio to destPath and returns the number of bytes appended. With
     * withHeader, the whole source, header included, is appended and the destination header is
     * left as is. Otherwise the source header is skipped and the destination's RIFF and data sizes
     * grow by the appended count.
     */
    public static int appendWavData(String sourcePath, String destPath, boolean withHeader) throws IOException {
        File fDestWav = new File(destPath);
        FileOutputStream fOutputStream = new FileOutputStream(fDestWav, true);
        byte[] buf = new byte[2048];
        int srcDataLen = 0;
        FileInputStream fInputStream;

        if (withHeader){
            fInputStream = new FileInputStream(sourcePath);
            int len;
            while ((len = fInputStream.read(buf)) > -1) {
                fOutputStream.write(buf, 0, len);
                srcDataLen += len;
            }
            fInputStream.close();
            fOutputStream.flush();
            fOutputStream.close();
            // raw copy: the destination header is left unchanged
            return srcDataLen;
        }else {
            fInputStream = readWavHeader(new File(sourcePath)).inputStream; //跳过头部
            int len;
            while ((len = fInputStream.read(buf)) > -1) {
                fOutputStream.write(buf, 0, len);
                srcDataLen += len;
            }
            fInputStream.close();
            fOutputStream.flush();
            fOutputStream.close();
        }

        // Header offsets come from the destination file. Example: data size 32000 plus 16000
        // appended bytes gives 48000, and the RIFF size grows by the same 16000.
        Header destHeader = readWavHeader(fDestWav);
        destHeader.inputStream.close(); //释放文件资源
        //修改头部
        RandomAccessFile raf = new RandomAccessFile(fDestWav, "rw");
        raf.seek(destHeader.riffSizeOffset);
        raf.write(intToLittleEndianBytes(destHeader.riffSize + srcDataLen), 0, 4);
        raf.seek(destHeader.dataSizeOffset);
        raf.write(intToLittleEndianBytes(destHeader.dataSize + srcDataLen), 0, 4);
        raf.close();

        return srcDataLen;
    }

    /**
     * The offsets are file positions of 4-byte little-endian size fields. inputStream is left at
     * the start of the audio data, and the caller must close it.
     */
    static class Header {
        public int riffSize;
        public int riffSizeOffset;
        public int dataSize;
        public int dataSizeOffset;
        public int dataStart;
        public FileInputStream inputStream;
    }

    private static int bytesToLittleEndianInt(byte[] bytes)
    {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
    private static Header readWavHeader(File fWav) throws IOException {
        FileInputStream fais = new FileInputStream(fWav);
        byte[] fourBytes = new byte[4],buf = new byte[2048];
        Header header = new Header();
        fais.read(fourBytes); //RIFF
        fais.read(fourBytes); //RIFF chunk size
        header.riffSizeOffset = 4;
        header.riffSize = bytesToLittleEndianInt(fourBytes);
        fais.read(fourBytes); //WAVE
        fais.read(fourBytes); //fmt
        fais.read(fourBytes); //fmt chunk size
        int fmtSize = bytesToLittleEndianInt(fourBytes);
        // Skips at most 2048 bytes because that is the size of buf.
        fais.read(buf, 0, fmtSize); //skip fmt format data
        fais.read(fourBytes); //data/LIST

        // 12 bytes of RIFF header, 8 of fmt chunk header, the fmt body and 4 for the next chunk
        // id. With fmtSize 16 this gives 40, the position of that chunk's size field.
        int offset = 20 + fmtSize + 4;
        // A "LIST" chunk here (metadata, as many encoders write) is skipped, body included, which
        // moves offset past its 4-byte size, its body and the next id.
        if (isListChunkAt(fourBytes, 0)) {
            fais.read(fourBytes); //chunk size
            int listChunkSize = bytesToLittleEndianInt(fourBytes);
            fais.read(buf, 0, listChunkSize);
            fais.read(fourBytes);
            offset += (listChunkSize + 8);
        }
        //now is 'data' flag
        fais.read(fourBytes); //wave data size
        header.dataSize = bytesToLittleEndianInt(fourBytes);
        header.dataSizeOffset = offset;
        header.dataStart = offset + 4;
        header.inputStream = fais;
        return header;
    }

    private static boolean isListChunkAt(byte[] arr, int offset) {
        return arr[offset + 0] == 0x4C && // L
                arr[offset + 1] == 0x49 && // I
                arr[offset + 2] == 0x53 && // S
                arr[offset + 3] == 0x54; // T
    }

    private static byte[] intToLittleEndianBytes(int value)
    {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
