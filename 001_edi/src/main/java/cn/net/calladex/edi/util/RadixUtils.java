package cn.net.calladex.edi.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 进制、字节序转换工具
 */
public class RadixUtils {

	/**
	 * int 转 4 字节数组（高位在前）
	 * 
	 * @param number
	 * @return bytes
	 */
	public static byte[] int2bytes(int number) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) (number >> (24 - 8 * i));
		}
		return bytes;
	}

	/**
	 * 4 字节数组（高位在前）转 int
	 * 
	 * @param bytes
	 * @return int
	 */
	public static int bytes2int(byte[] bytes) {
		int number = 0;
		for (int i = 0; i < 4; i++) {
			number = (number << 8) | (bytes[i] & 0xFF);
		}
		return number;
	}

	/**
	 * long 转 8 字节数组（高位在前）
	 * 
	 * @param number
	 * @return bytes
	 */
	public static byte[] long2bytes(long number) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (number >> (56 - 8 * i));
		}
		return bytes;
	}

	/**
	 * 8 字节数组（高位在前）转 long
	 * 
	 * @param bytes
	 * @return long
	 */
	public static long bytes2long(byte[] bytes) {
		long number = 0;
		for (int i = 0; i < 8; i++) {
			number = (number << 8) | (bytes[i] & 0xFF);
		}
		return number;
	}

	/**
	 * 原地反转字节数组
	 * 
	 * @param array
	 * @return 反转后的同一数组
	 */
	public static byte[] reverseByteArray(byte[] array) {
		if (array != null) {
			for (int i = 0; i < array.length / 2; i++) {
				byte temp = array[i];
				array[i] = array[array.length - i - 1];
				array[array.length - i - 1] = temp;
			}
		}
		return array;
	}

	/**
	 * 字节数组转小写十六进制字符串
	 * 
	 * @param bytes
	 * @return hex string
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串（大小写均可）转字节数组
	 * 
	 * @param hex
	 * @return bytes
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * 字符串的 MD5 摘要
	 * 
	 * @param text
	 * @return 16 字节摘要
	 */
	public static byte[] MD5Encode(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
