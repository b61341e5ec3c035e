package cn.net.calladex.edi.header;

import cn.net.calladex.edi.exception.DrmException;

import java.security.InvalidKeyException;

/**
 * 生成DRM格式文件头及文件密钥的接口
 * 
 */
public interface FileHeadBuilder {
	/** 密钥摘要支持 */
	public static final int KEY_DIGEST_SUPPORT_MASK = 1522316576;
	/** 次版本号 **/
	public static final short MINOR_VERSION = 0;
	/** 主版本号 **/
	public static final short MAJOR_VERSION = 2;
	
	/**
	 * 生成DRM文件头
	 * @param key 文件密钥
	 * @param algorithm 文件加密算法
	 * @return
	 * @throws InvalidKeyException
	 * @throws DrmException 
	 */
	public byte[] getHeader(byte[] key, byte algorithm) throws InvalidKeyException, DrmException;
	
	/**
	 * 生成DRM文件头
	 * @param uuid
	 * @param key 文件密钥
	 * @param algorithm 文件加密算法
	 * @return
	 * @throws InvalidKeyException
	 * @throws DrmException 
	 */
	public byte[] getHeader(byte[] uuid, byte[] key, byte algorithm) throws InvalidKeyException, DrmException;

	/**
	 * 取得文件头密钥
	 * @return
	 */
	public byte[] getHeaderKey();
}
