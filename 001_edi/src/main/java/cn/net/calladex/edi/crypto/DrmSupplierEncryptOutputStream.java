/*
 * Re-encrypts a document for a supplier while it streams into another output stream. The first
 * header-size bytes written are held in byteCache and read by DrmFileHeadReader, which decides
 * whether the input is plain or already carries an encrypted header. A new SupplierFileHead, built
 * from the constructor's second-layer settings, is written first. The body follows in
 * MAX_IO_BUFFER_SIZE chunks encrypted with a body key taken from that new header, and encrypted
 * input is first decrypted with its old body key. Bytes left over stay cached until flush or
 * close, so a caller must call close for all data to reach out.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.DrmFileHead;
import cn.net.calladex.edi.header.builder.SupplierFileHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmFileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * 供应商文档加密输出流实现类
 * 
 */
public class DrmSupplierEncryptOutputStream extends CryptorOutputStream {

	/**
	 * States of the stream: UNKNOWN until enough bytes have arrived to judge the header, then
	 * PLAIN or ENCRYPT for the rest of its life.
	 */
	private static final int UNKNOWN = 0;
	private static final int PLAIN = 1;
	private static final int ENCRYPT = 2;

	private int currentStatus = UNKNOWN;

	/**
	 * Public and not final, so changing it changes the chunk size every instance uses in the PLAIN
	 * and ENCRYPT cases of write.
	 */
	public static int MAX_IO_BUFFER_SIZE = 1024;

	// 输出流
	private final OutputStream out;
	// 关闭标志
	private boolean closed;
	// 缓存
	ByteCache byteCache = new ByteCache();
	/**
	 * Counts the bytes given to write; the recursive call in write subtracts first so a single
	 * call is counted once.
	 */
	long total = 0;
	// 文档体密钥
	private byte[] bodyKey;
	/**
	 * Set only when the input already had an encrypted header; it decrypts the incoming body
	 * before it is encrypted again with bodyKey.
	 */
	private byte[] originalBodyKey;
	// 密钥
	private final byte[] key;
	// 加密算法
	private final byte algorithm;

	// 第一层密钥拥有者
	private final String ownerId;
	// 第一层密级
	private final int secretLevelId;

	// 以下是第二层加密信息
	// 第二层加密授权用户ID
	private final String[] supplierId;
	// 第二层加密权限
	private final int permission;
	// 第二层起始时间
	private final Date startTime;
	// 第二层结束时间
	private final Date endTime;
	// 第二层加密是否屏幕水印
	private final boolean supportScreenWaterMark;
	// 第二层加密是否打印水印
	private final boolean supportPrintWaterMark;
	// 第二层加密使用次数
	private final int openLimit;

	/**
	 * Only stores its arguments; no header is built or written until write reaches the header size
	 * or close flushes.
	 */
	public DrmSupplierEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId,
			int secretLevelId, String[] supplierId, int permission, Date startTime, Date endTime,
			boolean supportScreenWaterMark, boolean supportPrintWaterMark, int openLimit) throws DrmException {

		this.out = out;
		this.key = key;
		this.algorithm = algorithm;

		this.ownerId = ownerId;
		this.secretLevelId = secretLevelId;

		this.supplierId = supplierId;
		this.permission = permission;
		this.startTime = startTime;
		this.endTime = endTime;
		this.supportScreenWaterMark = supportScreenWaterMark;
		this.supportPrintWaterMark = supportPrintWaterMark;
		this.openLimit = openLimit;
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(int b) throws IOException {
		// Keeps only the low 8 bits of b, as OutputStream requires.
		write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
	}

	public void write(byte[] buf, int off, int len) throws IOException {
		total += len;

		try {
			switch (currentStatus) {
			case UNKNOWN:
				// 缓存数据，直到凑满 256 字节的文件头
				if (byteCache.length() + len < Frontier.HEADER_SIZE) {
					byteCache.addBytes(buf, off, len);
				} else {
					// 文件头处理
					// 1. 将读取的数据转换为文档头
					int headerRemainLength = Frontier.HEADER_SIZE - byteCache.length();
					// The bytes of this call past the header, for example 100 cached plus a
					// 300-byte write with a 256-byte header gives headerRemainLength 156 and
					// remainLength 144.
					int remainLength = len - headerRemainLength;

					byteCache.addBytes(buf, off, headerRemainLength);
					byte[] writeBuffer = byteCache.getBytesBySize(Frontier.HEADER_SIZE);

					DrmFileHead drmFileHead = null;

					// 2. 生成文档头封装类 SupplierFileHead
					DrmFileHeadReader drmFileHeadReader = new DrmFileHeadReader(writeBuffer);
					// Encrypted input keeps the author, department and level of its own header;
					// plain input takes ownerId and secretLevelId instead.
					if (drmFileHeadReader.isEncryptFile()) {
						// 经过第一层加密的
						currentStatus = ENCRYPT;

						byte[] originalHeaderKey = drmFileHeadReader.getHeaderKey();
						originalBodyKey = DrmFileUtils.generateBodyKey(originalHeaderKey, key);

						// 3. 第二层加密处理
						DrmFileInfo drmFileInfo = drmFileHeadReader.readFileInfo();
						// The input already holds second-layer auth data, so its user, permission,
						// times and watermark flags are carried into the new header next to the
						// new supplier settings.
						if (drmFileInfo.getDrmExtInfo() instanceof AuthFileInfo) {
							// 第二层加密
							AuthFileInfo authFileInfo = ((AuthFileInfo) drmFileInfo.getDrmExtInfo());
							drmFileHead = new SupplierFileHead(drmFileInfo.getAuthorId(),
									drmFileInfo.getDepartmentId(),
									drmFileInfo.getSecretLevelId(),
									true,
									authFileInfo.getAuthUserId(),
									authFileInfo.getPermission(),
									authFileInfo.getStartTime(),
									authFileInfo.getEndTime(),
									authFileInfo.getSupportScreenWaterMark() == 1, 
									authFileInfo.getSupportPrintWaterMark() == 1,
									supplierId, permission, startTime, endTime, supportScreenWaterMark,
									supportPrintWaterMark, openLimit);

						} else {
							// 叠加第一层加密
							drmFileHead = new SupplierFileHead(drmFileInfo.getAuthorId(),
									drmFileInfo.getDepartmentId(), 
									drmFileInfo.getSecretLevelId(), 
									false, 
									null, 0, null, null, false,
									false, supplierId, permission, startTime, endTime, supportScreenWaterMark,
									supportPrintWaterMark, openLimit);
						}
					} else {
						currentStatus = PLAIN;

						drmFileHead = new SupplierFileHead(
								ownerId,
								0, 
								secretLevelId, 
								false, null, 0, null, null, false,
								false, supplierId, permission, startTime, endTime, supportScreenWaterMark,
								supportPrintWaterMark, openLimit);

						// The bytes used to test the header belong to a plain document, so they go
						// back into the cache to be encrypted as body. In the ENCRYPT case the old
						// header bytes are dropped and replaced.
						byteCache.addBytes(writeBuffer); // 数据流原样输出
					}

					byte[] fileHeadData = drmFileHead.getHeader(null, key, algorithm);
					byte[] headerKey = drmFileHead.getHeaderKey();
					// The body key comes from the new header's key plus key, so a reader of the
					// new header can derive it again.
					bodyKey = DrmFileUtils.generateBodyKey(headerKey, key);

					out.write(fileHeadData, 0, Frontier.HEADER_SIZE);
					
					if (remainLength > 0) {
						total -= remainLength; // 下面的调用会再计一次
						// currentStatus has already changed, so this call goes straight to PLAIN
						// or ENCRYPT.
						this.write(buf, off + headerRemainLength, remainLength);
					}
				}
				break;

			case PLAIN:
				// 输出流数据
				byteCache.addBytes(buf, off, len);
				
				// Only whole chunks are written here; a tail smaller than MAX_IO_BUFFER_SIZE waits
				// in the cache.
				while (byteCache.length() >= MAX_IO_BUFFER_SIZE) {
					byte[] writeBuffer = byteCache.getBytesBySize(MAX_IO_BUFFER_SIZE);

					CodeDecoder.encryptByteArraySimple(writeBuffer, bodyKey, algorithm);
					out.write(writeBuffer);
				}

				break;

			case ENCRYPT:
				// 先用原密钥解密，再用新密钥加密
				byteCache.addBytes(buf, off, len);
				while (byteCache.length() >= MAX_IO_BUFFER_SIZE) {
					byte[] writeBuffer = byteCache.getBytesBySize(MAX_IO_BUFFER_SIZE);

					// The old body key is undone before the new key is applied, so the output
					// holds only the supplier layer over the plain body.
					CodeDecoder.decryptByteArraySimple(writeBuffer, originalBodyKey, algorithm);
					CodeDecoder.encryptByteArraySimple(writeBuffer, bodyKey, algorithm);
					out.write(writeBuffer);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including header parsing errors, reaches the caller as an
			// IOException.
			throw new IOException("encrypt data error.", e);
		}
	}

	@Override
	public void flush() throws IOException {
		// 关闭前只输出整16字节块；不足256字节时留到关闭时输出
		byte[] writeBuffer = closed ? byteCache.getOtherBytes()
				: currentStatus == UNKNOWN ? null : byteCache.getBytesBySize(CodeDecoder.BLOCK_LEN);

		if (writeBuffer != null) {
			try {
				switch (currentStatus) {
				// writeBuffer is non-null here only after close, when fewer than header-size bytes
				// ever arrived. A plain-style header is written, and control then falls through to
				// PLAIN to encrypt those bytes.
				case UNKNOWN:
					// 不足256字节的数据按明文处理：先输出文件头，再按 PLAIN 加密输出
					DrmFileHead drmFileHead = new SupplierFileHead(ownerId, 0, secretLevelId, false, null, 0, null, null,
							false, false, supplierId, permission, startTime, endTime, supportScreenWaterMark,
							supportPrintWaterMark, openLimit);
					out.write(drmFileHead.getHeader(null, key, algorithm), 0, Frontier.HEADER_SIZE);
					bodyKey = DrmFileUtils.generateBodyKey(drmFileHead.getHeaderKey(), key);
				case PLAIN:
					CodeDecoder.encryptByteArraySimple(writeBuffer, bodyKey, algorithm);
					out.write(writeBuffer, 0, writeBuffer.length);
					break;

				case ENCRYPT:
					CodeDecoder.decryptByteArraySimple(writeBuffer, originalBodyKey, algorithm);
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

		// out is flushed even when nothing was taken from the cache.
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			// Set before flush so that flush drains all cached bytes through getOtherBytes instead
			// of a single block.
			closed = true;
			try {
				flush();
			} finally {
				// In a finally block, so out is closed even when the last flush throws.
				out.close();
			}
		}
	}
}
