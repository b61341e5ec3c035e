/*
 * Encrypts or decrypts a byte array in place, 16 bytes at a time. Each full block goes through
 * SMS4 when algorithm is 1, and otherwise through Rijndael_Algorithm with a context made from the
 * key. A trailing piece shorter than a block, or a whole buffer under 16 bytes, is instead XORed
 * byte by byte with TAIL_ENCRYPTOR. Decryption walks the same block boundaries with the decrypting
 * counterparts of these calls.
 */
package cn.net.calladex.edi.util;

import java.security.InvalidKeyException;

public class CodeDecoder {
    /**
     * an AES block encryption unit
     */	
	public static final int BLOCK_LEN = 16;//128位加密

	// Static data
	private static byte[] TAIL_ENCRYPTOR = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * XORs the first blockLen bytes of inBlock into a new array; blockLen may not exceed 16, the
	 * length of TAIL_ENCRYPTOR.
	 */
	static byte[] encTailBlockSimple(byte[] inBlock, Object ctx, int blockLen) {
		byte[] outBlock = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			outBlock[i] = (byte)(inBlock[i] ^ TAIL_ENCRYPTOR[i]);
		}
		return outBlock;
	}
	
	/**
	 * This is the same XOR as encTailBlockSimple, so applying it to that method's output gives the
	 * original bytes back.
	 */
	static byte[] decTailBlockSimple(byte[] inBlock, Object ctx, int blockLen) {
		byte[] outBlock = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			outBlock[i] = (byte)(inBlock[i] ^ TAIL_ENCRYPTOR[i]);
		}
		return outBlock;
	}
	
	/**
	 * 加密数据
	 * 
	 * @param buffer
	 * @param key
	 * @param algorithm
	 * @throws InvalidKeyException 
	 */
	public static void encryptByteArraySimple(byte[] buffer, byte[] key, byte algorithm) throws InvalidKeyException {
		byte[] doubleBuf = new byte[BLOCK_LEN * 2];
		int rlen = buffer.length, offset = 0;
		int len;
		Object ctx = Rijndael_Algorithm.makeKey(key);
		// A buffer shorter than one block, including an empty one, never reaches a block cipher;
		// only the tail XOR is applied.
		if (rlen < BLOCK_LEN) {
			len = rlen;
			byte[] out = encTailBlockSimple(buffer, ctx, len);
			System.arraycopy(out, 0, buffer, 0, len);
		} else {
			// One SMS4 instance serves every block of the call.
			SMS4 sm4 = null;
			if (algorithm == 1) {
				sm4 = new SMS4();
			}
			while (rlen > 0) {
				// For 37 bytes, the blocks at offsets 0 and 16 are ciphered, then the 5 bytes at
				// offset 32 take the tail path and rlen drops to 0.
				if (rlen > 0 && rlen < BLOCK_LEN) {
					len = rlen;
					System.arraycopy(buffer, offset, doubleBuf, 0, len);
					byte[] out = encTailBlockSimple(doubleBuf, ctx, len);
					System.arraycopy(out, 0, buffer, offset, len);
				} else {
					len = BLOCK_LEN;
					System.arraycopy(buffer, offset, doubleBuf, 0, len);
					byte[] out;
					if (algorithm == 1) {
						out = new byte[BLOCK_LEN];
						sm4.sms4(doubleBuf, BLOCK_LEN, key, out, 1);
					} else {
						out = Rijndael_Algorithm.blockEncrypt(doubleBuf, 0, ctx);
					}
					// The output is written back at the same offset, so the caller's array ends up
					// holding the result.
					System.arraycopy(out, 0, buffer, offset, len);
				}
				rlen -= len;
				offset += len;
			}
		}
	}
	
	/**
	 * 解码数据
	 * 
	 * @param buffer 数据
	 * @throws InvalidKeyException 
	 */
	public static void decryptByteArraySimple(byte[] buffer, byte[] key, byte algorithm) throws InvalidKeyException {
		byte []doubleBuf = new byte[BLOCK_LEN * 2];
		int rlen = buffer.length, offset = 0;
		int len;
		Object ctx = Rijndael_Algorithm.makeKey(key);
		if (rlen < BLOCK_LEN) {
			len = rlen;
			byte[] out = decTailBlockSimple(buffer, ctx, len);
			System.arraycopy(out, 0, buffer, 0, len);
		} else {
			SMS4 sm4 = null;
			if (algorithm == 1) {
				sm4 = new SMS4();
			}
			while (rlen > 0) {
				if (rlen > 0 && rlen < BLOCK_LEN) {
					len = rlen;
					System.arraycopy(buffer, offset, doubleBuf, 0, len);
					byte[] out = decTailBlockSimple(doubleBuf, ctx, len);
					System.arraycopy(out, 0, buffer, offset, len);
				} else {
					len = BLOCK_LEN;
					System.arraycopy(buffer, offset, doubleBuf, 0, len);
					byte[] out;
					// On this side, 0 selects Rijndael_Algorithm, and the SMS4 call gets mode 0
					// where encryption passed 1.
					if (algorithm == 0) {
						out = Rijndael_Algorithm.blockDecrypt(doubleBuf, 0, ctx);
					} else {
						out = new byte[BLOCK_LEN];
						sm4.sms4(doubleBuf, BLOCK_LEN, key, out, 0);
					}
					System.arraycopy(out, 0, buffer, offset, len);
				}
				rlen -= len;
				offset += len;
			}
		}
	}

	/**
	 * 打印数据
	 * 
	 * @param arr
	 */
	public static void printBytes(byte[] arr) {
		// Prints each signed byte value followed by a comma, with no line break at the end.
		for (int i = 0; i < arr.length; i++) {
			System.out.print(arr[i]);
			System.out.print(',');
		}
	}
	
}
