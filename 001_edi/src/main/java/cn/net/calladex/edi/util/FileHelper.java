package cn.net.calladex.edi.util;

import cn.net.calladex.edi.exception.DrmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

/**
 * 文件工具
 */
public class FileHelper {

	/**
	 * 文件的 MD5 值
	 * 
	 * @param file
	 * @return 小写十六进制 MD5
	 * @throws DrmException
	 */
	public static String getFileMD5Hash(File file) throws DrmException {
		InputStream is = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				md5.update(buffer, 0, len);
			}
			return RadixUtils.bytesToHexString(md5.digest());
		} catch (IOException e) {
			throw new DrmException(e);
		} catch (Exception e) {
			throw new DrmException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
}
