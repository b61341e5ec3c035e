package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.DrmFileHead;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmFileUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 解密输出流：从写入的前256字节读取文件头，用文件自身的算法解密文件体；
 * 非DRM加密的数据原样输出
 * 
 */
public class DrmDecryptOutputStream extends CryptorOutputStream
{
    private static final int UNKNOWN = 0;
    private static final int PLAIN = 1;
    private static final int ENCRYPT = 2;
    private int currentStatus = UNKNOWN;
    public static int MAX_IO_BUFFER_SIZE = 1024;

    private final OutputStream out;
    private boolean closed;
    ByteCache byteCache = new ByteCache();

    private final byte[] key;

    private byte[] bodyKey;

    private byte algorithm;

    public DrmDecryptOutputStream(OutputStream out, byte[] key)
    {
        this.out = out;
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[]{(byte) (b & 0xff)}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
        try {
            switch (currentStatus)
            {
                case PLAIN:
                    out.write(buf, off, len);
                    break;
                case ENCRYPT:
                    byteCache.addBytes(buf, off, len);
                    while (byteCache.length() >= MAX_IO_BUFFER_SIZE)
                    {
                        byte[] writeBuffer = byteCache.getBytesBySize(MAX_IO_BUFFER_SIZE);
                        CodeDecoder.decryptByteArraySimple(writeBuffer, bodyKey, algorithm);
                        out.write(writeBuffer);
                    }
                    break;
                default:
                    // 收集前256字节，判断是否为加密数据
                    if (byteCache.length() + len < Frontier.HEADER_SIZE)
                    {
                        byteCache.addBytes(buf, off, len);
                        break;
                    }
                    int headerRemainLength = Frontier.HEADER_SIZE - byteCache.length();
                    byteCache.addBytes(buf, off, headerRemainLength);
                    byte[] header = byteCache.getBytesBySize(Frontier.HEADER_SIZE);
                    DrmFileHeadReader headReader = new DrmFileHeadReader(header);
                    if (headReader.isEncryptFile())
                    {
                        // 文件头带密钥摘要时，密钥不符则不解密
                        DrmFileInfo fileInfo = headReader.readFileInfo();
                        if (fileInfo.getKeyCheckSum() == FileHeadBuilder.KEY_DIGEST_SUPPORT_MASK
                                && fileInfo.getKeyDigestValue() != DrmFileHead.generatorKeyCheckNum(key))
                        {
                            throw new IOException("decrypt key does not match the file.");
                        }
                        currentStatus = ENCRYPT;
                        algorithm = headReader.getAlgorithm();
                        bodyKey = DrmFileUtils.generateBodyKey(headReader.getHeaderKey(), key);
                    }
                    else
                    {
                        currentStatus = PLAIN;
                        out.write(header);
                    }
                    write(buf, off + headerRemainLength, len - headerRemainLength);
                    break;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("decrypt data error.", e);
        }
    }

    @Override
    public void flush() throws IOException
    {
        // 关闭前只输出整16字节块；不足256字节时留到关闭时输出
        byte[] writeBuffer = closed ? byteCache.getOtherBytes()
                : currentStatus == UNKNOWN ? null : byteCache.getBytesBySize(CodeDecoder.BLOCK_LEN);
        if (writeBuffer != null)
        {
            if (currentStatus == ENCRYPT)
            {
                try {
                    CodeDecoder.decryptByteArraySimple(writeBuffer, bodyKey, algorithm);
                } catch (Exception e) {
                    throw new IOException("decrypt data error.", e);
                }
            }
            // 不足256字节的数据不是加密数据，原样输出
            out.write(writeBuffer);
        }
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        if (!closed) {
            closed = true;
            try {
                flush();
            } finally {
                out.close();
            }
        }
    }
}
