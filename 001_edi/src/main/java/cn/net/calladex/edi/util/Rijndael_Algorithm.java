package cn.net.calladex.edi.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES（Rijndael）单块加解密，基于 JDK 的 AES/ECB/NoPadding
 */
public class Rijndael_Algorithm {

	private static final int BLOCK_SIZE = 16;

	/**
	 * 生成密钥对象
	 * 
	 * @param key 16/24/32 字节密钥
	 * @return 密钥对象
	 * @throws InvalidKeyException
	 */
	public static Object makeKey(byte[] key) throws InvalidKeyException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new InvalidKeyException("invalid AES key length");
		}
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * 加密 in[off..off+16)
	 */
	public static byte[] blockEncrypt(byte[] in, int off, Object key) {
		return doBlock(Cipher.ENCRYPT_MODE, in, off, key);
	}

	/**
	 * 解密 in[off..off+16)
	 */
	public static byte[] blockDecrypt(byte[] in, int off, Object key) {
		return doBlock(Cipher.DECRYPT_MODE, in, off, key);
	}

	private static byte[] doBlock(int mode, byte[] in, int off, Object key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, (SecretKeySpec) key);
			return cipher.doFinal(in, off, BLOCK_SIZE);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
