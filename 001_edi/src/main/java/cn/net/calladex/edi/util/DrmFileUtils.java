/*
 * Reads the fixed-size DRM header from a file or a stream, and derives a body key from a header
 * key and an enterprise key. When a reader returns an array, it is Frontier.HEADER_SIZE bytes
 * long. The key derivation encrypts a 16-byte copy of the enterprise key with the header key
 * through CodeDecoder, using algorithm 0.
 */
package cn.net.calladex.edi.util;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.Frontier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;

import org.apache.commons.io.IOUtils;

public class DrmFileUtils {

    /**
     * 文件中读取head信息
     * @param file
     * @return
     * @throws java.io.IOException
     */
    public static byte[] readHeadData(File file) throws IOException {
        //如果文件小于256字节，不是DRM文件
        if (file.length() < Frontier.HEADER_SIZE){
            // A file too short to hold a header gives null instead of an array.
            return null;
        }
        RandomAccessFile randomAccessFile = null;
        try{
            byte[] fileHeader = new byte[Frontier.HEADER_SIZE];
            // The file is opened read-only and closed in the finally block, and only the leading
            // HEADER_SIZE bytes are read.
            randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.read(fileHeader);
            return fileHeader;
        } finally {
            if (randomAccessFile != null)
                randomAccessFile.close();
        }
    }

    /**
     * 获取文件加密头信息
     * @param inputStream
     * @return
     */
    public static byte[] readHeadData(InputStream inputStream) throws IOException, DrmException {
        byte[] fileHeader = new byte[Frontier.HEADER_SIZE];
        // On a stream that supports mark, the header is read and the stream is then reset, so the
        // caller can read it again from the start, header included.
        if (inputStream.markSupported()) {
            inputStream.mark(fileHeader.length);
        }
        // IOUtils.read keeps reading until the buffer is full or the stream ends. If the stream
        // ends early, the rest of fileHeader stays zero and the array is still returned at full
        // length.
        int len = IOUtils.read(inputStream, fileHeader);
        if (inputStream.markSupported()) {
            inputStream.reset();
        } else if (len > 0) {
            // 不支持 mark 的流（如 FileInputStream）向回跳过已读的字节
            inputStream.skip(-len);
        } else {
            inputStream = new ByteArrayInputStream(fileHeader);
        }
        return fileHeader;
    }

    /**
     * 从敏感数据中获取加密key，保存文件密钥
     * @param headerKey
     * @param enterpriseKey
     * @return
     * @throws java.security.InvalidKeyException
     */
    public static byte[] generateBodyKey(byte[] headerKey, byte[] enterpriseKey) throws InvalidKeyException {
        // enterpriseKey must hold at least 16 bytes, or arraycopy throws
        // IndexOutOfBoundsException. Only the copy is encrypted, so the caller's array is left
        // unchanged.
        byte[] bodyKey = new byte[16];
        int wKeySize = bodyKey.length;
        System.arraycopy(enterpriseKey, 0, bodyKey, 0, wKeySize);
        CodeDecoder.encryptByteArraySimple(bodyKey, headerKey, (byte) 0);
        return bodyKey;
    }
}
