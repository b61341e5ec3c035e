package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/**
 * 提供基于流的文件加解密方法的接口。
 */
public interface FileEncryptor {

	/**
	 * 最大IO缓存区大小
	 */
	public static final int MAX_IO_BUFFER_SIZE = 1024;

	/**
	 * 加密块长度
	 */
	public static final int ENC_BLOCK_SIZE = 16;

	/**
	 * 设置加解密算法
	 * 
	 * @param algorithm
	 *            加密算法
	 */
	void setAlgorithm(byte algorithm);

	/**
	 * 获取加解密算法
	 * 
	 * @return 加密算法
	 */
	byte getAlgorithm();

	/**
	 * 加密 InputStream 到 OutputStream.
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 * @param headBuilder
	 *            文档描述信息
	 * @param key
	 *            加密密钥
	 * @return 加密文件字节大小
	 * @throws DrmException 
	 */
	long encrypt(InputStream in, OutputStream out, FileHeadBuilder headBuilder, byte[] key) throws DrmException;

	/**
	 * 加密 InputStream 到 OutputStream.
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 * @param headBuilder
	 *            文档描述信息
	 * @param key
	 *            加密密钥
	 * @param extHeadAESKey
	 *            文件头密钥
	 * @return 加密文件字节大小
	 * @throws DrmException 
	 */
	long encrypt(InputStream in, OutputStream out, FileHeadBuilder headBuilder, byte[] key, byte[] extHeadAESKey) throws DrmException;

	/**
	 * 加密文件.
	 * 
	 * @param inputFile
	 *            输入文件
	 * @param headBuilder
	 *            文档描述信息
	 * @param key
	 *            加密密钥
	 * @return 加密文件字节大小
	 * @throws DrmException 
	 */
	long encrytFile(File inputFile, FileHeadBuilder headBuilder, byte[] key) throws DrmException;

	/**
	 * 加密文件.
	 * 
	 * @param inputFile
	 *            输入文件
	 * @param headBuilder
	 *            文档描述信息
	 * @param key
	 *            加密密钥
	 * @param extHeadAESKey
	 *            第二层加密密钥
	 * @return 加密文件字节大小
	 * @throws DrmException 
	 */
	long encrytFile(File inputFile, FileHeadBuilder headBuilder, byte[] key, byte[] extHeadAESKey) throws DrmException;

	/**
	 * 加密 InputStream 到 OutputStream. 使用指定的文档描述信息。
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 * @param headReader
	 *            文档描述信息
	 * @param key
	 *            加密密钥
	 * @return 加密文件字节大小
	 * @throws DrmException 
	 */
	long encrypt(InputStream in, OutputStream out, DrmFileHeadReader headReader, byte[] key) throws DrmException;

	/**
	 * 解密 InputStream 到 OutputStream.
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 * @param key
	 *            解密密钥
	 * @return 文件字节大小
	 * @throws DrmException 
	 */
	long decrypt(InputStream in, OutputStream out, byte[] key) throws DrmException;

	/**
	 * 解密文件.
	 * 
	 * @param inputFile
	 *            输入文件
	 * @param key
	 *            解密密钥
	 * @return 文件字节大小
	 * @throws DrmException 
	 */
	long decrypt(File inputFile, byte[] key) throws DrmException;

	byte[] encrypt(byte[] bytes, byte[] key) throws DrmException, InvalidKeyException, IOException;

	byte[] generateBodyKey(byte[] headerKey, byte[] key) throws InvalidKeyException;

}
