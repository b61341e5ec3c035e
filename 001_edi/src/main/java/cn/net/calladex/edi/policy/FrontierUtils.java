/*
 * Keeps one shared AES instance, built in a static block from two Base64-encoded constants. It
 * also provides a decrypt helper that runs an InputStream through FileEncryptorImpl with key bytes
 * from a UUID string and returns the output as UTF-8 text. If building the AES instance throws,
 * the block prints the trace and exits the JVM with status -1.
 */
package cn.net.calladex.edi.policy;

import cn.net.calladex.edi.crypto.FileEncryptor;
import cn.net.calladex.edi.crypto.FileEncryptorImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.Base64;
import cn.net.calladex.edi.util.DrmUUID;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;

public class FrontierUtils {
	public static final String SDKPOLICY_KEY = "59d70eed-21fd-4a8e-ba29-c257084c30a7";

	public static final String KEY_FILE = ".key";
	public static final String LICENSE_FILE = ".lic";

	private static final String tempKey = "Zqk2VFuzXSg1fAJ/e1igWw==";
	private static final String tempVi = "BqqOcdyRuYbjmGhRPFtS2w==";

	private static AES aes;
	static {
		// Runs once at class load, so getAes hands the same instance to every caller.
		try {
			aes = new AES(getTempKey(), getTempVi());
		} catch (GeneralSecurityException e) {
			e.printStackTrace();

			System.exit(-1);
		}
	}

	public static AES getAes() {
		return aes;
	}

	public static byte[] getTempKey() {
		return Base64.decode(tempKey);
	}

	public static byte[] getTempVi() {
		return Base64.decode(tempVi);
	}

	/**
	 * Any failure, including a bad UUID or charset error, is rethrown wrapped in DrmException; the
	 * finally block closes the buffer on both paths.
	 */
	public static String decrypt(InputStream is) throws DrmException {
		ByteArrayOutputStream os = null;
		try {
			// 创建密钥
			byte[] key = DrmUUID.UUID2bytes(SDKPOLICY_KEY);

			FileEncryptor encryptor = new FileEncryptorImpl(new SdkInfo("system", 15), (byte) 0);
			os = new ByteArrayOutputStream();
			encryptor.decrypt(is, os, key);

			// The whole decrypted output is buffered in memory before being turned into text.
			return os.toString("UTF-8");
		} catch (Exception e) {
			throw new DrmException(e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
}
