/*
 * Turns a plaintext stream into a DRM file as it is read. Each constructor picks a header builder
 * for one header kind and builds the header bytes with the caller's key and algorithm. It then
 * derives the body key from the header key and that same key. nextChunk fills outBuf with the next
 * piece of output: the header first, then the body, read from the wrapped stream in inBuf-sized
 * pieces and encrypted with the body key. The readHead and finalized flags make the header go out
 * once and make every call after end of input return -1.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.builder.MbFileHead;
import cn.net.calladex.edi.header.builder.WatermarkHead;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmFileUtils;
import cn.net.calladex.edi.util.DrmUUID;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * drm custom file header encrypt
 * 
 */
public class DrmEncryptInputStream extends CryptoInputStream
{

    /**
     * Header bytes placed at the front of the first chunk; they must fit in the 256 bytes outBuf
     * has beyond inBuf's 4096.
     */
    private final byte[] fileHeadData;

    /**
     * Derived from the header key and the caller's key, whereas the header itself is built with
     * the caller's key.
     */
    private final byte[] bodyKey;
    
    private final byte algorithm;
    
    /**
     * Set once the header is in outBuf, so only the first chunk carries it.
     */
    private boolean readHead;
    
    /**
     * Set when the wrapped stream is exhausted; later calls return -1 without reading.
     */
    private boolean finalized;

    /**
     * for basic
     * 
     * @param in
     * @param key
     * @param algorithm
     * @param ownerId
     * @param secretLevelId
     * @throws DrmException
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String ownerId, int secretLevelId) throws DrmException
    {
        // 4352 = 4096 + 256, so the first chunk can hold the header plus a full 4096-byte inBuf of
        // body.
        super(in, new byte[4352], new byte[4096]);
        this.algorithm = algorithm;
        // Department id is passed as 0 here and in the auth and watermark constructors.
        FileHeadBuilder fileHeader = new BasicFileHead(ownerId, 0, secretLevelId);
        try
        {
            // No file UUID is given, so the builder gets null; any builder failure becomes a
            // DrmException.
            this.fileHeadData = fileHeader.getHeader(null, key, algorithm);
            byte[] headerKey = fileHeader.getHeaderKey();
            this.bodyKey = DrmFileUtils.generateBodyKey(headerKey, key);
        }
        catch (Exception e)
        {
            throw new DrmException("build fileHead data error.", e);
        }
    }

    /**
     * for auth
     * 
     * @param in
     * @param key
     * @param algorithm
     * @param ownerId
     * @param secretLevelId
     * @param authUserId
     * @param permission
     * @param startTime
     * @param endTime
     * @param supportScreenWaterMark
     * @param supportPrintWaterMark
     * @throws DrmException
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId, int permission,
            Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException
    {
        super(in, new byte[4352], new byte[4096]);
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new AuthFileHead(ownerId, 0, secretLevelId, authUserId, permission,
                startTime, endTime, supportScreenWaterMark, supportPrintWaterMark);
        try
        {
            this.fileHeadData = fileHeader.getHeader(null, key, algorithm);
            byte[] headerKey = fileHeader.getHeaderKey();
            this.bodyKey =  DrmFileUtils.generateBodyKey(headerKey, key);
        }
        catch (Exception e)
        {
            throw new DrmException("build fileHead data error.", e);
        }
    }

    /**
     * for auth_watermark
     * 
     * @param in
     * @param key
     * @param algorithm
     * @param ownerId
     * @param secretLevelId
     * @param authUserId
     * @param permission
     * @param downloadTime
     * @param ipAddr
     * @param macAddr
     * @param extInfo
     * @throws DrmException
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId, int permission,
            Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException
    {
        super(in, new byte[4352], new byte[4096]);
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new WatermarkHead(ownerId, 0, secretLevelId, authUserId, permission,
                downloadTime, ipAddr, macAddr, extInfo);
        try
        {
            this.fileHeadData = fileHeader.getHeader(null, key, algorithm);
            byte[] headerKey = fileHeader.getHeaderKey();
            this.bodyKey = DrmFileUtils.generateBodyKey(headerKey, key);
        }
        catch (Exception e)
        {
            throw new DrmException("build fileHead data error.", e);
        }
    }

    /**
     * for mb
     * 
     * @param in
     * @param key
     * @param algorithm
     * @param fileUuid
     * @param ownerId
     * @param secretLevelId
     * @param ruleId
     * @throws DrmException
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String fileUuid, String ownerId, int secretLevelId, String ruleId)
            throws DrmException
    {
        super(in, new byte[4352], new byte[4096]);
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new MbFileHead(ownerId, secretLevelId, ruleId);
        try
        {
            // A null or blank fileUuid leaves the UUID null; otherwise the string is converted to
            // bytes for the header.
            byte[] bFileUuid = null;
            if (StringUtils.isNotBlank(fileUuid))
                bFileUuid = DrmUUID.UUID2bytes(fileUuid);
            this.fileHeadData = fileHeader.getHeader(bFileUuid, key, algorithm);
            byte[] headerKey = fileHeader.getHeaderKey();
            this.bodyKey = DrmFileUtils.generateBodyKey(headerKey, key);
        }
        catch (Exception e)
        {
            throw new DrmException("build fileHead data error.", e);
        }
    }

    /**
     * for mb_auth
     * 
     * @param in
     * @param key
     * @param algorithm
     * @param fileUuid
     * @param ownerId
     * @param secretLevelId
     * @param ruleId
     * @param authUserId
     * @param permission
     * @param endTime
     * @throws DrmException
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String fileUuid, String ownerId, int secretLevelId, String ruleId,
            String authUserId, int permission, Date endTime) throws DrmException
    {
        super(in, new byte[4352], new byte[4096]);
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new MbFileHead(ownerId, secretLevelId, ruleId, authUserId, permission, endTime);
        try
        {
            byte[] bFileUuid = null;
            if (StringUtils.isNotBlank(fileUuid))
                bFileUuid = DrmUUID.UUID2bytes(fileUuid);
            this.fileHeadData = fileHeader.getHeader(bFileUuid, key, algorithm);
            byte[] headerKey = fileHeader.getHeaderKey();
            this.bodyKey = DrmFileUtils.generateBodyKey(headerKey, key);
        }
        catch (Exception e)
        {
            throw new DrmException("build fileHead data error.", e);
        }
    }

    /**
     * Returns the length of the chunk now in outBuf from index 0, or -1 when nothing is left.
     * Example with a 5000-byte source: the first call returns header length + 4096, the second
     * 904, and the third reads 0, sets finalized and returns -1.
     */
    @Override
    public int nextChunk() throws IOException
    {
        if (finalized)
        {
            return -1;
        }

        // Each chunk is written from outBuf[0], discarding the previous one.
        bufOff = 0;
        maxBuf = 0;

        // One pass always ends the loop: the header or a non-zero read makes maxBuf positive, and
        // a zero read returns early.
        while (maxBuf == 0)
        {
            if(!readHead)
            {
                System.arraycopy(this.fileHeadData, 0, this.outBuf, 0, fileHeadData.length);
                maxBuf = fileHeadData.length;
                readHead = true;
            }

            // the body is encrypted in 16-byte blocks: fill inBuf, only the last read may be shorter
            final int read = IOUtils.read(this.in, this.inBuf);

            // IOUtils.read returns 0 at end of input. A header still in outBuf is returned as the
            // last chunk, so an empty source yields a header-only file.
            if (read == 0)
            {
                finalized = true;
                return maxBuf == 0 ? -1 : maxBuf;
            }

            try
            {
                // encryptByteArraySimple works on the whole array in place, so only the bytes
                // actually read are copied out, encrypted and copied back after anything already
                // in outBuf.
                byte[] blockBuf = new byte[read];
                System.arraycopy(inBuf, 0, blockBuf, 0, read);
                CodeDecoder.encryptByteArraySimple(blockBuf, this.bodyKey, this.algorithm);
                System.arraycopy(blockBuf, 0, this.outBuf, maxBuf, read);
                maxBuf += read;
            }
            catch (Exception e)
            {
                // Encryption failures surface as the IOException that nextChunk declares.
                throw new IOException("Error processing stream "+e);
            }

        }
        System.out.println("---------next chunk-------------:"+maxBuf);
        return maxBuf;
    }
}
