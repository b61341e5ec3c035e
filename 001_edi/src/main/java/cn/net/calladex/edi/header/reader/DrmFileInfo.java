package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.UnsupportedEncodingException;

/**
 * DRM文件头信息，从解密后的240字节文件头数据读取
 *
 */
public class DrmFileInfo {
	private String fileUUID;
	private int departmentId;
	private int secretLevelId;
	private String authorId;
	private int fileType;
	private DrmExtInfo drmExtInfo;
	private int keyCheckSum;
	private int keyDigestValue;
	private byte algorithm;

	/**
	 * @param headerData 解密后的240字节文件头数据
	 */
	public DrmFileInfo(byte[] headerData) {
		byte[] bFileUUID = new byte[16];
		System.arraycopy(headerData, 16, bFileUUID, 0, 16);
		fileUUID = DrmUUID.bytes2UUID(bFileUUID);

		departmentId = readInt(headerData, 48);
		secretLevelId = headerData[52] & 0xFF;
		authorId = readString(headerData, 53, 64, "GBK");
		fileType = headerData[117];

		byte[] extInfo = new byte[Frontier.HEADER_DATA_EXT_SIZE];
		System.arraycopy(headerData, 118, extInfo, 0, Frontier.HEADER_DATA_EXT_SIZE);
		switch (fileType) {
		case Frontier.FT_DOWNLOAD:
			drmExtInfo = new AuthFileInfo(extInfo);
			break;
		case Frontier.FT_WATERMARK:
			drmExtInfo = new WatermarkFileInfo(extInfo);
			break;
		case Frontier.FT_SUPPLIER:
			drmExtInfo = new SupplierFileInfo(extInfo);
			break;
		case Frontier.FT_MB:
			drmExtInfo = new MbFileInfo(extInfo);
			break;
		default:
			break;
		}

		keyCheckSum = readInt(headerData, 224);
		keyDigestValue = readInt(headerData, 228);
		algorithm = headerData[232];
	}

	/**
	 * 读取小端序的int
	 */
	static int readInt(byte[] data, int offset) {
		byte[] bytes = new byte[4];
		System.arraycopy(data, offset, bytes, 0, 4);
		RadixUtils.reverseByteArray(bytes);
		return RadixUtils.bytes2int(bytes);
	}

	/**
	 * 读取字符串，到第一个0为止
	 * 
	 * @param charset 为 null 时采用平台默认编码
	 */
	static String readString(byte[] data, int offset, int length, String charset) {
		int end = offset;
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		try {
			return charset == null ? new String(data, offset, end - offset)
					: new String(data, offset, end - offset, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, end - offset);
		}
	}

	public String getFileUUID() {
		return fileUUID;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public int getSecretLevelId() {
		return secretLevelId;
	}

	public String getAuthorId() {
		return authorId;
	}

	public int getFileType() {
		return fileType;
	}

	public DrmExtInfo getDrmExtInfo() {
		return drmExtInfo;
	}

	public int getKeyCheckSum() {
		return keyCheckSum;
	}

	public int getKeyDigestValue() {
		return keyDigestValue;
	}

	public byte getAlgorithm() {
		return algorithm;
	}

	@Override
	public String toString() {
		return "DrmFileInfo [fileUUID=" + fileUUID + ", departmentId=" + departmentId + ", secretLevelId=" + secretLevelId + ", authorId=" + authorId + ", fileType=" + fileType + ", drmExtInfo=" + drmExtInfo + ", algorithm=" + algorithm + "]";
	}
}
