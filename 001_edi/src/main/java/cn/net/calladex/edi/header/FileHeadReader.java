package cn.net.calladex.edi.header;

import cn.net.calladex.edi.header.reader.DrmFileInfo;

/**
 * 解析DRM格式文件头的接口
 *
 */
public interface FileHeadReader {
	
	/**
	 * 读取文件信息，校验头数据合法性。
	 * @return
	 */
	public DrmFileInfo readFileInfo();
	
	/**
	 * 读取文件头密钥
	 * @return
	 */
	public byte[] getHeaderKey();
	
	/**
	 * 解密后的文件头二进制流
	 * @return
	 */
	public byte[] getDecryptHeadData();
	
	/**
	 * 判断是否是DRM格式文件
	 * @return
	 */
	public boolean isEncryptFile();
}
