package cn.net.calladex.edi;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.fileHeader.DrmFileHead;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/**
 * 文件加解密接口
 */
public interface IFileEncryptor {

	/**
	 * 加密文件
	 * 
	 * @param srcFileName 源文件，可与目标文件相同
	 * @param destFileName 目标文件
	 * @param fileInfo 企业密钥
	 * @param drmFileHead 文件头
	 * @return 原文件大小
	 */
	long encryptFile(String srcFileName, String destFileName, byte[] fileInfo, DrmFileHead drmFileHead)
			throws DrmException, InvalidKeyException, IOException;

	/**
	 * Stream form of encryptFile; returns the original size.
	 */
	long encryptFile(InputStream is, OutputStream os, byte[] fileInfo, DrmFileHead drmFileHead)
			throws DrmException, InvalidKeyException, IOException;

	/**
	 * 解密文件
	 * 
	 * @param srcFileName 源文件，可与目标文件相同
	 * @param destFileName 目标文件
	 * @param fileInfo 企业密钥
	 * @return 解密后文件大小
	 */
	long decryptFile(String srcFileName, String destFileName, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException;

	/**
	 * Stream form of decryptFile; fileInfo is the enterprise key.
	 */
	long decryptFile(InputStream is, OutputStream os, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException;

	/**
	 * 解密文件，authorId 须与文件作者相同
	 */
	long decryptFile(String srcFileName, String destFileName, String authorId, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException;

	/**
	 * Stream form; in FileEncryptor a null authorId skips the author check.
	 */
	long decryptFile(InputStream is, OutputStream os, String authorId, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException;
}
