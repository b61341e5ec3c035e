/*
 * Encrypts what is written into a DRM file on the wrapped stream, unless the data already starts
 * with an encrypted DRM header, in which case it passes through unchanged. Constructors build or
 * reuse a header and derive the body key from the header key and the caller's key. write holds
 * back the first Frontier.HEADER_SIZE bytes in byteCache to make that choice once. After that it
 * either copies bytes straight through or caches plaintext and encrypts it in MAX_IO_BUFFER_SIZE
 * pieces. flush and close drain the cache, and close sends the final partial tail, then closes the
 * wrapped stream.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.builder.MbFileHead;
import cn.net.calladex.edi.header.builder.SupplierFileHead;
import cn.net.calladex.edi.header.builder.WatermarkHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmFileUtils;
import cn.net.calladex.edi.util.DrmUUID;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class DrmEncryptOutputStream extends CryptorOutputStream
{
    /**
     * UNKNOWN lasts until HEADER_SIZE bytes have arrived; after that the stream is PLAIN (add a
     * header and encrypt) or ENCRYPT (pass through).
     */
    private static final int UNKNOWN = 0;
    private static final int PLAIN = 1;
    private static final int ENCRYPT = 2;
    /**
     * Changed only in write's UNKNOWN branch, and never set back to UNKNOWN.
     */
    private int currentStatus = UNKNOWN;
	/**
	 * Public, static and not final, so a change affects every instance; it sets how many cached
	 * plaintext bytes are encrypted and written per piece in PLAIN state.
	 */
	public static int MAX_IO_BUFFER_SIZE = 1024;

	private final OutputStream out;
	/**
	 * Set by close before its final flush, which switches flush from whole blocks to the remaining
	 * tail.
	 */
	private boolean closed;
	/**
	 * In UNKNOWN it holds the start of the data; in PLAIN it holds plaintext waiting to be
	 * encrypted.
	 */
	ByteCache byteCache = new ByteCache();
	/**
	 * Counts each byte handed to write once, whichever state handles it.
	 */
	long total = 0L;
    /**
     * Written before the body in PLAIN state; only its first HEADER_SIZE bytes are sent.
     */
    private final byte[] fileHeadData;

    private final byte[] bodyKey;

    private final byte algorithm;

    /**
     * for basic
     *
     * @param out
     * @param key
     * @param algorithm
     * @param ownerId
     * @param secretLevelId
     * @throws DrmException
     */
    public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId) throws DrmException
    {
        this.out = out;
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new BasicFileHead(ownerId, 0, secretLevelId);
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
     * for basic
     * 
     * @param out
     * @param key
     * @param algorithm
     * @param fileUUID
     * @param ownerId
     * @param secretLevelId
     * @throws DrmException
     */
    public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, byte[] fileUUID, String ownerId, int secretLevelId)
            throws DrmException
    {
        this.out = out;
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new BasicFileHead(ownerId, 0, secretLevelId);
        try
        {
            this.fileHeadData = fileHeader.getHeader(fileUUID, key, algorithm);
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
     * @param out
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
	public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId,
			int permission, Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark)
            throws DrmException
    {
        this.out = out;
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new AuthFileHead(ownerId, 0, secretLevelId, authUserId,
                permission, startTime, endTime, supportScreenWaterMark, supportPrintWaterMark);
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
     * for auth_watermark
     *
     * @param out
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
	public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId,
			int permission, Date downloadTime, String ipAddr, String macAddr, String extInfo)
            throws DrmException
    {
        this.out = out;
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new WatermarkHead(ownerId, 0, secretLevelId, authUserId,
                permission, downloadTime, ipAddr, macAddr, extInfo);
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
     * for supplier
     * 
     * @param out
     * @param key
     * @param algorithm
     * @param fileHead
     * @param supplierId
     * @param permission
     * @param startTime
     * @param endTime
     * @param supportScreenWaterMark
     * @param supportPrintWaterMark
     * @param openLimit
     * @throws DrmException
     */
	public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, byte[] fileHead, String[] supplierId, int permission,
			Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark, int openLimit)
            throws DrmException
    {

        // Derives a supplier header from an existing one: fileHead must be exactly HEADER_SIZE
        // long, and its author, department and secret level are carried over.
        this.out = out;
        this.algorithm = algorithm;
        if (fileHead.length != Frontier.HEADER_SIZE) {
            throw new DrmException("param error ,file header data length is not 256 bytes");
        }
        try {
            DrmFileInfo drmFileInfo = new DrmFileHeadReader(fileHead).readFileInfo();
            SupplierFileHead fileHeader = null;
            // Auth details of the source header are kept only when its extension is an
            // AuthFileInfo, with each watermark flag true when it equals 1. Otherwise the auth
            // slot gets false, null, 0, null, null, false, false.
            if(drmFileInfo.getDrmExtInfo() instanceof AuthFileInfo){
                AuthFileInfo authFileInfo = (AuthFileInfo)drmFileInfo.getDrmExtInfo();
                 fileHeader = new SupplierFileHead(drmFileInfo.getAuthorId(), drmFileInfo.getDepartmentId(), drmFileInfo.getSecretLevelId(), true, authFileInfo.getAuthUserId(),
                         authFileInfo.getPermission(), authFileInfo.getStartTime(), authFileInfo.getEndTime(),
                         authFileInfo.getSupportScreenWaterMark()==1,authFileInfo.getSupportPrintWaterMark()==1, supplierId, permission,
						startTime, endTime, supportScreenWaterMark, supportPrintWaterMark, openLimit);
            }else{
                 fileHeader = new SupplierFileHead(drmFileInfo.getAuthorId(), drmFileInfo.getDepartmentId(), drmFileInfo.getSecretLevelId(), false, null,
                         0, null, null, false, false, supplierId, permission,
						startTime, endTime, supportScreenWaterMark, supportPrintWaterMark, openLimit);

            }

            // Built with no file UUID, as in the basic, auth and watermark constructors.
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
     * @param out
     * @param key
     * @param algorithm
     * @param fileUuid
     * @param ownerId
     * @param secretLevelId
     * @param ruleId
     * @throws DrmException
     */
	public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String fileUuid, String ownerId, int secretLevelId, String ruleId)
            throws DrmException
    {
        this.out = out;
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new MbFileHead(ownerId, secretLevelId,ruleId);
        try
        {
            byte[] bFileUuid = null;
            // A null or blank fileUuid leaves the UUID null; otherwise it is converted to bytes
            // for the header.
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
     * @param out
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
	public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String fileUuid, String ownerId, int secretLevelId, String ruleId,
			String authUserId, int permission, Date endTime)
            throws DrmException
    {
        this.out = out;
        this.algorithm = algorithm;
        FileHeadBuilder fileHeader = new MbFileHead(ownerId, secretLevelId, ruleId,authUserId,permission,endTime);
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
     * reuses the header and algorithm of an already parsed file head
     * 
     * @param out
     * @param drmFileHeadReader
     * @param key
     * @throws DrmException
     */
    public DrmEncryptOutputStream(OutputStream out, DrmFileHeadReader drmFileHeadReader, byte[] key) throws DrmException
	{
		// Reuses the source's header bytes and algorithm, so the output carries that header; only
		// the body key depends on the key given here.
		this.out = out;
        try
        {
            this.algorithm = drmFileHeadReader.getAlgorithm();
            this.fileHeadData = drmFileHeadReader.getSrcHeadData();
            byte[] headerKey = drmFileHeadReader.getHeaderKey();
            this.bodyKey = DrmFileUtils.generateBodyKey(headerKey, key);
        }
        catch (Exception e)
        {
            throw new DrmException("parse fileHead data error.", e);
        }
    }

	@Override
	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(int b) throws IOException
	{
		// Only the low 8 bits of b are written, as OutputStream.write(int) requires.
		write(new byte[]{(byte) (b & 0xff)}, 0, 1);
	}

	@Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
		total += len;
		try {
			switch (currentStatus)
			{
				case ENCRYPT:
					// The data began with an encrypted header, so the rest goes out as is.
					out.write(buf, off, len);
					break;
				case PLAIN:
					byteCache.addBytes(buf, off, len);
					// Only full pieces are encrypted here, and smaller leftovers wait for a later
					// write, flush or close. Example: 1500 cached bytes give one 1024-byte piece
					// and leave 476.
					while (byteCache.length() >= MAX_IO_BUFFER_SIZE)
					{
						byte[] writeBuffer = byteCache.getBytesBySize(MAX_IO_BUFFER_SIZE);
						CodeDecoder.encryptByteArraySimple(writeBuffer, bodyKey, algorithm);
						out.write(writeBuffer);
					}
					break;
				case UNKNOWN:
					// collect the first 256 bytes to decide whether the data is already encrypted
					if (byteCache.length() + len < Frontier.HEADER_SIZE)
					{
						byteCache.addBytes(buf, off, len);
					}
					else
					{
						// Example: with 200 bytes cached and len 100, headerRemainLength is 56 and
						// remainLength is 44. If exactly 256 are reached, remainLength is 0.
						int headerRemainLength = Frontier.HEADER_SIZE - byteCache.length();
						int remainLength = len - headerRemainLength;
						byteCache.addBytes(buf, off, headerRemainLength);
						byte[] writeBuffer = byteCache.getBytesBySize(Frontier.HEADER_SIZE);
                        // If the 256 bytes form an encrypted header, they and the rest of this
                        // call go out unchanged, and later calls take the ENCRYPT branch.
                        if (new DrmFileHeadReader(writeBuffer).isEncryptFile()) {
                            currentStatus = ENCRYPT;
                            out.write(writeBuffer, 0, Frontier.HEADER_SIZE);
                            out.write(buf, off + headerRemainLength, remainLength);
                        } else {
                            // The state is set before the recursive call below so that it takes
                            // the PLAIN branch rather than UNKNOWN again.
                            currentStatus = PLAIN;
                            out.write(this.fileHeadData,0,Frontier.HEADER_SIZE);
                            // The 256 plaintext bytes go back into the cache to be encrypted as
                            // the start of the body.
                            byteCache.addBytes(writeBuffer);
                            if(remainLength > 0 ){
                                total -= remainLength; // counted again by the call below
                                // Continuing the example, the 44 bytes join the 256 for 300
                                // cached, below 1024, so nothing more is written yet.
                                write(buf, off + headerRemainLength, remainLength);
                            }
                        }
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Any failure, including one from the wrapped stream, is printed and rethrown as an
			// IOException with the cause kept.
			e.printStackTrace();
			throw new IOException("encrypt data error.", e);
		}
    }

	@Override
	public void flush() throws IOException {
		// before close only whole 16-byte blocks are written; fewer than 256 bytes wait for close
		byte[] writeBuffer = closed ? byteCache.getOtherBytes()
				: currentStatus == UNKNOWN ? null : byteCache.getBytesBySize(CodeDecoder.BLOCK_LEN);
		// In UNKNOWN before close, writeBuffer is null, so nothing is written because no header
		// decision exists yet.
		if (writeBuffer != null) {
			try {
				switch (currentStatus)
				{
					case ENCRYPT:
						out.write(writeBuffer, 0, writeBuffer.length);
						break;
					case PLAIN:
						CodeDecoder.encryptByteArraySimple(writeBuffer, bodyKey, algorithm);
						out.write(writeBuffer, 0, writeBuffer.length);
						break;
					// Reached only from close, since in UNKNOWN before close writeBuffer is null.
					case UNKNOWN:
						// fewer than 256 bytes were written: treat them as plain data
                        out.write(this.fileHeadData,0,Frontier.HEADER_SIZE);
						CodeDecoder.encryptByteArraySimple(writeBuffer, bodyKey, algorithm);
						out.write(writeBuffer, 0, writeBuffer.length);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				throw new IOException("encrypt data error.", e);
			}
		}
        // Runs even when nothing was taken from the cache.
        out.flush();
	}

	@Override
	public void close() throws IOException {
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
