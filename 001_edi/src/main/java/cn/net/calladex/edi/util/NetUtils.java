package cn.net.calladex.edi.util;

/**
 * IP、MAC 地址与字节的转换
 */
public class NetUtils {

	/**
	 * 点分 IPv4 地址转 4 字节
	 */
	public static byte[] getIpBytes(String ip) {
		String[] parts = ip.trim().split("\\.");
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4 && i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i]);
		}
		return bytes;
	}

	/**
	 * 4 字节转点分 IPv4 地址
	 */
	public static String getIpString(byte[] ip) {
		return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
	}

	/**
	 * AA-BB-CC-DD-EE-FF（或以 : 分隔）转 6 字节
	 */
	public static byte[] getMacBytes(String mac) {
		String[] parts = mac.trim().split("[-:]");
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6 && i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	/**
	 * 6 字节转 AA-BB-CC-DD-EE-FF
	 */
	public static String getMacString(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(String.format("%02X", mac[i] & 0xFF));
		}
		return sb.toString();
	}
}
