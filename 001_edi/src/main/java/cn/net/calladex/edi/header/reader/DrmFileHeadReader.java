package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadReader;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.DrmFileHead;
import cn.net.calladex.edi.util.CodeDecoder;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * 解析DRM格式文件头（256字节）
 *
 */
public class DrmFileHeadReader implements FileHeadReader {
	/** 原始文件头 */
	private final byte[] srcHeadData;
	/** 解密后的文件头 */
	private byte[] decryptHeadData;
	/** 文件头密钥 */
	private byte[] headerKey;

	/**
	 * @param headData 文件头数据，不足256字节的不是DRM文件头
	 * @throws DrmException
	 */
	public DrmFileHeadReader(byte[] headData) throws DrmException {
		if (headData == null) {
			throw new DrmException("invalid file header: null");
		}
		this.srcHeadData = headData;
		if (headData.length < Frontier.HEADER_SIZE) {
			return;
		}
		byte[] rndKey = Arrays.copyOf(headData, 16);
		headerKey = DrmFileHead.generateHeaderKey(rndKey);
		byte[] headerData = Arrays.copyOfRange(headData, 16, Frontier.HEADER_SIZE);
		try {
			CodeDecoder.decryptByteArraySimple(headerData, headerKey, (byte) 0);
		} catch (InvalidKeyException e) {
			throw new DrmException(e);
		}
		decryptHeadData = new byte[Frontier.HEADER_SIZE];
		System.arraycopy(rndKey, 0, decryptHeadData, 0, 16);
		System.arraycopy(headerData, 0, decryptHeadData, 16, Frontier.HEADER_DATA_SIZE);
	}

	@Override
	public boolean isEncryptFile() {
		if (decryptHeadData == null) {
			return false;
		}
		for (int i = 0; i < 16; i++) {
			if (decryptHeadData[16 + i] != Frontier.FRONTIER_ENCRYPT_FILE_MARK[i]) {
				return false;
			}
		}
		int checkNum = DrmFileInfo.readInt(decryptHeadData, 252);
		return checkNum == DrmFileHead.generatorHeaderCheckNum(decryptHeadData);
	}

	@Override
	public DrmFileInfo readFileInfo() {
		return new DrmFileInfo(Arrays.copyOfRange(decryptHeadData, 16, Frontier.HEADER_SIZE));
	}

	@Override
	public byte[] getHeaderKey() {
		return headerKey;
	}

	@Override
	public byte[] getDecryptHeadData() {
		return decryptHeadData;
	}

	/**
	 * @return 读入的原始文件头
	 */
	public byte[] getSrcHeadData() {
		return srcHeadData;
	}

	/**
	 * @return 文件体加密算法
	 */
	public byte getAlgorithm() {
		return decryptHeadData[16 + 232];
	}
}
