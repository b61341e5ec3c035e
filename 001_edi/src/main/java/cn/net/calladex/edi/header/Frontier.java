/*
 * Constants shared by the header builders: sizes of the 256-byte header, its 240-byte data part
 * and the 106-byte extension, the format bytes each builder writes at data offset 117, the XOR
 * constant for the header key and the mark at data offset 0.
 */
package cn.net.calladex.edi.header;

/**
 * Frontier drm 相关常量
 * 
 */
public interface Frontier {
	// 文件头信息及扩展信息的长度
	/** 文件头长度 **/
	final static int HEADER_SIZE = 256;
	/** 文件头信息长度 **/
	final static int HEADER_DATA_SIZE = 240;
	/** 文件头扩展信息长度 **/
	final static int HEADER_DATA_EXT_SIZE = 106;

	// 加密类型
	/** 在线浏览文件 **/
	final static byte FT_ONLINE = 0;
	/** 离线格式的文件 **/
	final static byte FT_OFFLINE = 1;
	/** 允许下载携带信息的文件 **/
	final static byte FT_DOWNLOAD = 2;
	/** 屏幕水印使用的文件 **/
	final static byte FT_WATERMARK = 0x0B;
	/** 指定供应商文件 **/
	final static byte FT_SUPPLIER = 0x0E;

	/**
	 * Format type returned by MbFileHead.
	 */
	final static byte FT_MB = 0x0F;

	// 固定常量，与随机密钥异或生成文件头密钥
	final static byte[] FRONTIER_ENCRYPTION_CONST = { (byte) 0xEB, (byte) 0x90,
			(byte) 0x9A, (byte) 0xBC, (byte) 0x05, (byte) 0x2C, (byte) 0x55,
			(byte) 0xAA, (byte) 0xCD, (byte) 0x17, (byte) 0x64, (byte) 0x3F,
			(byte) 0x86, (byte) 0xE1, (byte) 0x0F, (byte) 0xE3 };
	// 文件头标记
	final static byte[] FRONTIER_ENCRYPT_FILE_MARK = { 0, 1, 2, 3, 4, 5, 6, 7,
			8, 9, 16, 17, 18, 19, 20, 21 };
}
