package cn.net.calladex.edi.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * 分块加解密输入流的基类：子类在 nextChunk() 中把处理好的数据放入 outBuf[0..maxBuf)
 * 
 */
public abstract class CryptoInputStream extends InputStream
{
    protected final InputStream in;

    protected final byte[] outBuf;

    protected final byte[] inBuf;

    protected int bufOff;

    protected int maxBuf;

    public CryptoInputStream(InputStream in, byte[] outBuf, byte[] inBuf)
    {
        this.in = in;
        this.outBuf = outBuf;
        this.inBuf = inBuf;
    }

    /**
     * 读取并处理下一块数据
     * 
     * @return 可读字节数，-1 表示流结束
     * @throws IOException
     */
    public abstract int nextChunk() throws IOException;

    @Override
    public int read() throws IOException
    {
        if (bufOff >= maxBuf && nextChunk() < 0)
        {
            return -1;
        }
        return outBuf[bufOff++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (bufOff >= maxBuf && nextChunk() < 0)
        {
            return -1;
        }
        int count = Math.min(len, maxBuf - bufOff);
        System.arraycopy(outBuf, bufOff, b, off, count);
        bufOff += count;
        return count;
    }

    @Override
    public int available() throws IOException
    {
        return maxBuf - bufOff;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
