/*
 * Assembles a 256-byte header: 16 random bytes in the clear, then a 240-byte encrypted data block.
 * The block holds the file mark, UUID, department, secret level, author, format byte, subclass
 * extension, key digest, algorithm, versions and a checksum. The constructor draws the random
 * bytes once and XORs them with Frontier's constant to get the header key, so every header from
 * one instance uses the same key. getHeader builds the block, sums the checksum over the plain
 * header and then encrypts the block. Subclasses supply only getFormatType and getExtInfo.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;
import java.util.UUID;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

/**
 * 
 * Drm文件头，需要继承此类，给出对应的版本及附加信息。
 * 
 */
public abstract class DrmFileHead implements FileHeadBuilder {

	/** 部门编号 */
	private int departmentId;
	/** 密级编号 */
	private int secretLevelId;
	/** 作者编号 */
	private String authorId;
	/** 随机密钥，用来生成文件头密钥 */
	private byte[] bRndKey = new byte[16];
	/** 文件头密钥 */
	private byte[] bHeadKey = new byte[16];

	public abstract byte getFormatType();

	public abstract byte[] getExtInfo() throws DrmException;

	/**
	 * Drm文件头构造方法
	 * 
	 * @param authorId
	 *            作者编号
	 * @param departmentId
	 *            部门编号
	 * @param secretLevelId
	 *            密级编号
	 */
	public DrmFileHead(final String authorId, final int departmentId,
			final int secretLevelId) {
		this.authorId = authorId;
		this.departmentId = departmentId;
		this.secretLevelId = secretLevelId;
		for (int i = 0; i < 16; i++) {
			// Math.random()*255 plus -128 lies in [-128, 127), and the cast truncates, so each
			// byte falls between -128 and 126.
			bRndKey[i] = (byte) (Math.random() * 255 + Byte.MIN_VALUE);
		}
		// Key byte i is random byte i XOR constant byte i, computed before any header is built.
		bHeadKey = generateHeaderKey(bRndKey);
	}

	@Override
	public byte[] getHeaderKey() {
		return bHeadKey;
	}

	/**
	 * 生成文件头数据
	 * 
	 * @param key
	 *            文件密钥
	 * @param algorithm
	 *            加密算法
	 * @return 生成DRM文件头
	 * @throws InvalidKeyException
	 */
	public byte[] getHeader(byte[] key, byte algorithm)
			throws InvalidKeyException, DrmException {
		// Passing a null UUID makes getHeaderData pick a fresh random one.
		return getHeader(null, key, algorithm);
	}

	/**
	 * 生成文件头数据
	 * 
	 * @param key
	 *            文件密钥
	 * @param algorithm
	 *            加密算法
	 * @return 生成DRM文件头
	 * @throws InvalidKeyException
	 */
	@Override
	public byte[] getHeader(byte[] fileUUID, byte[] key, byte algorithm) throws InvalidKeyException, DrmException {
		// 生成文件头
		byte[] header = new byte[Frontier.HEADER_SIZE];
		// 拷贝随机密钥
		System.arraycopy(bRndKey, 0, header, 0, 16);
		// 生成未加密的文件头
		byte[] headerData = getHeaderData(fileUUID, key, algorithm);
		// The last four header bytes (data offsets 236-239) are still zero here, and the checksum
		// skips exactly those four.
		System.arraycopy(headerData, 0, header, 16, Frontier.HEADER_DATA_SIZE);
		// 取得完整性校验值(计算时应忽略此部分), 拷贝完整性校验值
		byte[] checkNum = RadixUtils.int2bytes(generatorHeaderCheckNum(header));
		RadixUtils.reverseByteArray(checkNum); // 反转
		// The checksum goes into the data block rather than the header, because the block is
		// encrypted next and copied over header offsets 16-255. That copy replaces the plain data
		// placed above.
		System.arraycopy(checkNum, 0, headerData, 236, 4);
		// 对文件头进行加密
		CodeDecoder.encryptByteArraySimple(headerData, bHeadKey, (byte) 0x00);
		System.arraycopy(headerData, 0, header, 16, Frontier.HEADER_DATA_SIZE);
		return header;
	}

	/**
	 * 生成文件头数据
	 * 
	 * @param key
	 *            文件密钥
	 * @param algorithm
	 *            加密算法
	 * @return 文件头数据
	 * @throws DrmException
	 */
	private byte[] getHeaderData(byte[] fileUUID, final byte[] key, final byte algorithm) throws DrmException {
		byte[] headerData = new byte[Frontier.HEADER_DATA_SIZE];
		// 文件类型标识(16字节)
		System.arraycopy(Frontier.FRONTIER_ENCRYPT_FILE_MARK, 0, headerData, 0, 16);

		// Without a given UUID, each call draws a new random one, so two headers from the same
		// instance carry different UUIDs.
		if(fileUUID == null){
			fileUUID = DrmUUID.UUID2bytes(UUID.randomUUID().toString());
		}
		
		// 文件UUID(16字节)
		System.arraycopy(fileUUID, 0, headerData, 16, 16);

		// 部门编号 DepartmentID(4字节)
		byte[] bDepartmentId = RadixUtils.int2bytes(departmentId);
		RadixUtils.reverseByteArray(bDepartmentId);
		// Data offsets 32-47 are never written and stay zero.
		System.arraycopy(bDepartmentId, 0, headerData, 48, 4);

		// 密级编号(1字节)
		byte[] bSecretLevelId = new byte[] { (byte) (secretLevelId % Integer.MAX_VALUE) };
		// The modulo leaves values below Integer.MAX_VALUE unchanged, and the cast keeps the low
		// eight bits, so 300 is stored as 44.
		System.arraycopy(bSecretLevelId, 0, headerData, 52, 1);

		// 作者编号(64字节)
		//transfer string to GBK format
		authorId = authorId != null ? authorId : "";
		byte[] bAuthorId = new byte[64];
		try {
			// The author id is re-encoded as GBK and cut to 64 bytes. If an encoding were
			// unsupported, the slot would stay all zero.
			byte[] gbkByteAuthorId = new String(authorId.getBytes("UTF-8"),"UTF-8").getBytes("GBK");
			System.arraycopy(gbkByteAuthorId, 0, bAuthorId, 0, Math.min(gbkByteAuthorId.length, 64));
		} catch (UnsupportedEncodingException e) {
			//will never execute to here
		}
		System.arraycopy(bAuthorId, 0, headerData, 53, 64);

		// 文件格式(1字节)
		byte[] bFileFmt = new byte[] { getFormatType() };
		System.arraycopy(bFileFmt, 0, headerData, 117, 1);

		// 文件扩展信息(106字节)
		byte[] bExtInfo = getExtInfo();
		if (bExtInfo != null) {
			// The extension fills offsets 118-223. Every shown subclass returns exactly 106 bytes,
			// which ends right where the digest mask begins.
			System.arraycopy(bExtInfo, 0, headerData, 118, bExtInfo.length);
		}

		// 密钥摘要识别标记(4字节)
		byte[] digestMask = RadixUtils.int2bytes(KEY_DIGEST_SUPPORT_MASK);
		RadixUtils.reverseByteArray(digestMask);
		// KEY_DIGEST_SUPPORT_MASK here, and MAJOR_VERSION and MINOR_VERSION below, come from the
		// FileHeadBuilder interface.
		System.arraycopy(digestMask, 0, headerData, 224, 4);

		// 密钥摘要
		byte[] keyDigestValue = RadixUtils.int2bytes(generatorKeyCheckNum(key));
		RadixUtils.reverseByteArray(keyDigestValue);
		// This stores a weighted sum of the file key, not the key itself; see
		// generatorKeyCheckNum.
		System.arraycopy(keyDigestValue, 0, headerData, 228, 4);

		// 加密算法(1字节)
		System.arraycopy(new byte[] { algorithm }, 0, headerData, 232, 1);

		// 附加水印(1字节)
		System.arraycopy(new byte[] { 0 }, 0, headerData, 233, 1);

		// 主版本号(1字节)
		System.arraycopy(new byte[] { MAJOR_VERSION }, 0, headerData, 234, 1);

		// 次版本号(1字节)
		System.arraycopy(new byte[] { MINOR_VERSION }, 0, headerData, 235, 1);

		return headerData;
	}

	/**
	 * 生成完整性校验值(文件头前252个字节)
	 * 
	 * @param fileHeader
	 *            文件头
	 * @return 完整性校验值
	 */
	public static int generatorHeaderCheckNum(final byte[] fileHeader) {
		// Each unsigned byte is weighted by its index plus 3, summed over all but the last four
		// bytes. For a 256-byte header that covers bytes 0-251, and a header starting {1, 2}
		// begins 3*1 + 4*2 = 11.
		int checkNum = 0;
		for (int dwIndex = 0; dwIndex < fileHeader.length - 4; dwIndex++) {
			checkNum += (dwIndex + 3) * (fileHeader[dwIndex] & 0xFF);
		}
		return checkNum;
	}

	/**
	 * 生成密钥文件的校验值
	 * 
	 * @param key
	 *            密钥
	 * @return 校验值
	 */
	public static int generatorKeyCheckNum(final byte[] key) {
		// Uses the same weighting over the whole key, so key {1, 2} gives 3*1 + 4*2 = 11 and an
		// empty key gives 0.
		int checkNum = 0;
		for (int dwIndex = 0; dwIndex < key.length; dwIndex++) {
			checkNum += (dwIndex + 3) * (key[dwIndex] & 0xFF);
		}
		return checkNum;
	}

	/**
	 * 生成文件头密钥
	 * 
	 * @param pbtRandom
	 *            随机数
	 * @return 文件头密钥
	 */
	public static byte[] generateHeaderKey(final byte[] pbtRandom) {
		int wKeySize = 16;
		byte[] btHeaderKey = new byte[16];
		for (int index = 0; index < wKeySize; index++) {
			// pbtRandom must hold at least 16 bytes.
			btHeaderKey[index] = (byte) (pbtRandom[index]
					^ Frontier.FRONTIER_ENCRYPTION_CONST[index]);
		}
		return btHeaderKey;
	}

	@Override
	public String toString() {
		// Both keys are left out of the text.
		return "DrmFileHead [departmentId=" + departmentId + ", secretLevelId="
				+ secretLevelId + ", authorId=" + authorId + "]";
	}
}
