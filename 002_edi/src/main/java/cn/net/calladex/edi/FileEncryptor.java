package cn.net.calladex.edi;

import cn.net.calladex.edi.crypto.FileEncryptorImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.UserNotSameException;
import cn.net.calladex.edi.fileHeader.DrmFileHead;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.policy.SdkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件加解密：文件体的加解密与 Agent SDK 相同（crypto.FileEncryptorImpl），
 * 两个SDK在同一企业密钥下可互相解密对方加密的文件
 */
public class FileEncryptor implements IFileEncryptor {

	/**
	 * A single encryptor with fixed SdkInfo is shared by all calls; the enterprise key is passed
	 * in on each call.
	 */
	private final FileEncryptorImpl encryptor = new FileEncryptorImpl(new SdkInfo("system", 15), (byte) 0);

	/**
	 * 判断文件是否为加密文件
	 */
	public static boolean isEncryptedFile(String fileName) {
		File file = new File(fileName);
		// Files shorter than a header are not encrypted, and any read or parse error also returns
		// false instead of throwing.
		if (!file.isFile() || file.length() < DrmFileHead.BYTE_SIZE) {
			return false;
		}
		try {
			return isEncryptedFile(DrmFileHead.readDrmFileHead(file));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 判断流是否为加密数据，流的位置不变
	 */
	public static boolean isEncryptedFile(InputStream is) throws DrmException {
		try {
			// The mark, limited to one header, lets the header read be undone; streams without
			// mark support get no mark.
			if (is.markSupported()) {
				is.mark(DrmFileHead.BYTE_SIZE);
			}
			return isEncryptedFile(DrmFileHead.readDrmFileHead(is));
		} catch (DrmException e) {
			throw e;
		} catch (Exception e) {
			throw new DrmException(e);
		}
	}

	/**
	 * 判断文件头是否为加密文件头
	 */
	public static boolean isEncryptedFile(byte[] fileHeader) {
		// Longer arrays are cut to BYTE_SIZE before the check; null or shorter arrays return
		// false.
		return fileHeader != null && fileHeader.length >= DrmFileHead.BYTE_SIZE
				&& DrmFileHead.isEncryptedFileHead(Arrays.copyOf(fileHeader, DrmFileHead.BYTE_SIZE));
	}

	public long encryptFile(String srcFileName, String destFileName, final byte[] fileInfo,
			final DrmFileHead drmFileHead) throws DrmException, InvalidKeyException, IOException {
		return processFile(srcFileName, destFileName, new StreamTask() {
			public long run(InputStream is, OutputStream os) throws DrmException, InvalidKeyException, IOException {
				return encryptFile(is, os, fileInfo, drmFileHead);
			}
		});
	}

	public long encryptFile(InputStream is, OutputStream os, byte[] fileInfo, DrmFileHead drmFileHead)
			throws DrmException, InvalidKeyException, IOException {
		// The header is serialised and re-read as a DrmFileHeadReader for the shared encryptor;
		// returns the plaintext size.
		return encryptor.encrypt(is, os, new DrmFileHeadReader(drmFileHead.toBytes()), fileInfo);
	}

	public long decryptFile(String srcFileName, String destFileName, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException {
		return decryptFile(srcFileName, destFileName, null, fileInfo);
	}

	public long decryptFile(InputStream is, OutputStream os, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException {
		return encryptor.decrypt(is, os, fileInfo);
	}

	public long decryptFile(String srcFileName, String destFileName, final String authorId, final byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException {
		return processFile(srcFileName, destFileName, new StreamTask() {
			public long run(InputStream is, OutputStream os) throws DrmException, InvalidKeyException, IOException {
				return decryptFile(is, os, authorId, fileInfo);
			}
		});
	}

	/**
	 * authorId 为 null 时不检查文件作者
	 */
	public long decryptFile(InputStream is, OutputStream os, String authorId, byte[] fileInfo)
			throws DrmException, InvalidKeyException, IOException {
		byte[] fileHeader = new byte[DrmFileHead.BYTE_SIZE];
		// For input shorter than a header, len is below BYTE_SIZE, and only those bytes are put
		// back in front of the stream.
		int len = IOUtils.read(is, fileHeader);
		// The author is checked only on encrypted input; plain input goes straight to decryption.
		if (authorId != null && isEncryptedFile(fileHeader)) {
			String encryptUser = new DrmFileHead(fileHeader).getFileHeadContent().getStrAuthorId();
			if (!encryptUser.equals(authorId)) {
				throw new UserNotSameException(encryptUser, authorId);
			}
		}
		// The bytes already consumed are chained back in front, so decryption sees the whole
		// input.
		return decryptFile(new SequenceInputStream(new ByteArrayInputStream(fileHeader, 0, len), is), os, fileInfo);
	}

	/**
	 * 处理结果先写入临时文件，成功后覆盖目标文件（源文件与目标文件可以相同）
	 */
	private long processFile(String srcFileName, String destFileName, StreamTask task)
			throws DrmException, InvalidKeyException, IOException {
		File destFile = new File(destFileName);
		// The temp file goes next to the target and gets a random name, so several calls in one
		// directory do not collide.
		File tmpFile = new File(destFile.getAbsoluteFile().getParentFile(),
				UUID.randomUUID().toString().replace("-", "") + ".tmp");
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(srcFileName);
			os = new FileOutputStream(tmpFile);
			long size = task.run(is, os);
			// Both streams are closed before the copy, so the output is complete and the source
			// can be overwritten when it is also the target.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			FileUtils.copyFile(tmpFile, destFile);
			return size;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			// The temp file is deleted on success and on failure; after a failure the target is
			// left as it was.
			FileUtils.deleteQuietly(tmpFile);
		}
	}

	private interface StreamTask {
		long run(InputStream is, OutputStream os) throws DrmException, InvalidKeyException, IOException;
	}
}
