/*
 * Encrypts and decrypts byte data in 16-byte pieces, handing each piece to CodeDecoder with a key
 * and an algorithm code. A key can be given as a UUID string, which UUID2bytes turns into 16 bytes
 * by way of long2bytes and reverseByteArray. Both directions feed data through a ByteCache, take
 * blocks with getBytesBySize until it returns null or the input ends, then handle whatever
 * getOtherBytes returns. The output is collected in a ByteArrayOutputStream.
 */
package cn.net.calladex.edi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public abstract class CryptoUtils {
	/**
	 * Chunk size decrypt uses for each read. It is public and not final, so a change by any caller
	 * applies to all later calls.
	 */
	public static int MAX_IO_BUFFER_SIZE = 1024;//读取缓冲区大小
	/**
	 * Block length passed to getBytesBySize in both encrypt and decrypt, so pieces line up only
	 * while both use this same value.
	 */
	public static final int ENC_BLOCK_SIZE = 16;//加密大小

	/**
	 * uuid to bytes
	 * 
	 * @param strUuid uuid
	 * @return bytes
	 */
	private static byte[] UUID2bytes(String strUuid) {
		// A null or empty key string gives a null key, which the string overloads pass straight on
		// to the byte-array versions.
		if (strUuid == null || "".equals(strUuid)) {
			return null;
		}

		byte[] bytes = new byte[16];
		// The first three UUID fields are stored byte-reversed and the last eight bytes are kept
		// in order, so 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99
		// aa bb cc dd ee ff. UUID.fromString throws IllegalArgumentException for a malformed
		// string.
		UUID uuid = UUID.fromString(strUuid);
		long value1 = uuid.getMostSignificantBits();
		long value2 = uuid.getLeastSignificantBits();
		byte[] byte1 = long2bytes(value1);
		byte[] byte2 = long2bytes(value2);
		byte[] temp4Bytes = new byte[4];
		byte[] temp2Bytes = new byte[2];
		System.arraycopy(byte1, 0, temp4Bytes, 0, 4);
		temp4Bytes = reverseByteArray(temp4Bytes);
		System.arraycopy(temp4Bytes, 0, bytes, 0, 4);

		System.arraycopy(byte1, 4, temp2Bytes, 0, 2);
		temp2Bytes = reverseByteArray(temp2Bytes);
		System.arraycopy(temp2Bytes, 0, bytes, 4, 2);
		System.arraycopy(byte1, 6, temp2Bytes, 0, 2);
		temp2Bytes = reverseByteArray(temp2Bytes);
		System.arraycopy(temp2Bytes, 0, bytes, 6, 2);
		System.arraycopy(byte2, 0, bytes, 8, 8);

		return bytes;
	}
	
	/**
	 * long to bytes
	 * 
	 * @param number
	 * @return bytes
	 */
	private static byte[] long2bytes(long number) {
		// Writes the value big-endian, most significant byte first: 0x0102030405060708L gives 01
		// 02 03 04 05 06 07 08.
		byte[] bytes = new byte[8];
		bytes[7] = (byte) (0xff & number);
		bytes[6] = (byte) (0xff & (number >> 8));
		bytes[5] = (byte) (0xff & (number >> 16));
		bytes[4] = (byte) (0xff & (number >> 24));
		bytes[3] = (byte) (0xff & (number >> 32));
		bytes[2] = (byte) (0xff & (number >> 40));
		bytes[1] = (byte) (0xff & (number >> 48));
		bytes[0] = (byte) (0xff & (number >> 56));
		return bytes;
	}
	
	/**
	 * reverse byte array
	 * 
	 * @param array
	 * @return byte[]
	 */
	private static byte[] reverseByteArray(byte[] array){
		// Swaps in place and returns the same array object; null or empty input comes back
		// unchanged, and for odd lengths the middle byte stays put.
		if(array != null && array.length > 0){
			for(int i = 0; i<array.length/2; i++){
				byte temp = array[i];
				array[i] = array[array.length-i-1];
				array[array.length-i-1] = temp;
			}
		}
		return array;
	}
	
	public static byte[] encrypt(byte[] data, String key, byte algorithm) throws InvalidKeyException, IOException {
		return encrypt(data, UUID2bytes(key), algorithm);
	}
	
	/**
	 * Full blocks are encrypted and appended in order, then the remainder from getOtherBytes.
	 */
	public static byte[] encrypt(byte[] data, byte[] fileKey, byte algorithm) throws InvalidKeyException, IOException {
		byte[] result = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();			
			ByteCache byteCache = new ByteCache();
			byteCache.addBytes(data);
			byte[] writeBuffer;
			while (true) {
				writeBuffer = byteCache.getBytesBySize(ENC_BLOCK_SIZE);
				if (writeBuffer == null) {
					break;
				}
				// The call's return value is not kept; bos receives the same buffer object that
				// was passed in.
				CodeDecoder.encryptByteArraySimple(writeBuffer, fileKey, algorithm);
				bos.write(writeBuffer);
			}
			writeBuffer = byteCache.getOtherBytes();
			if (writeBuffer != null) {
				CodeDecoder.encryptByteArraySimple(writeBuffer, fileKey, algorithm);
				bos.write(writeBuffer);
			}
			result = bos.toByteArray();
		} finally {
			// bos is created before anything in the try can throw, so it is non-null here.
			bos.flush();
			bos.close();
		}
		return result;
	}
	
	public static byte[] decrypt(InputStream is, String key, byte algorithm) throws InvalidKeyException, IOException {
		return decrypt(is, UUID2bytes(key), algorithm);
	}
	
	public static byte[] decrypt(InputStream is, byte[] secretKey, byte algorithm) throws InvalidKeyException, IOException {
		ByteArrayOutputStream os = null;
		int transBytes = 0;
		ByteCache byteCache = new ByteCache();
		try {
			os = new ByteArrayOutputStream();
			while (true) {
				byte[] readBuffer = new byte[MAX_IO_BUFFER_SIZE];
				// Each read fills up to MAX_IO_BUFFER_SIZE bytes, of which only the first
				// transBytes go to the cache; at most one 16-byte block is taken out per pass of
				// the loop.
				transBytes = is.read(readBuffer);
				if (transBytes == -1) {
					break;
				}
				byteCache.addBytes(readBuffer, transBytes);			
				byte[] writeBuffer = byteCache.getBytesBySize(ENC_BLOCK_SIZE);
				if (writeBuffer != null) {
					CodeDecoder.decryptByteArraySimple(writeBuffer, secretKey, algorithm);
					os.write(writeBuffer);
				}
			}
			// Whatever the cache still returns after the stream ends is decrypted and written
			// here.
			byte[] writeBuffer = byteCache.getOtherBytes();
			if (writeBuffer != null) {
				CodeDecoder.decryptByteArraySimple(writeBuffer, secretKey, algorithm);
				os.write(writeBuffer);
			}
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so os.toByteArray below still returns
			// the collected bytes. The input stream is left open for the caller.
			IOUtils.closeQuietly(os);
		}
		return os.toByteArray();
	}

}
