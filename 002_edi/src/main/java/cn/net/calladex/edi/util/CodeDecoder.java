package cn.net.calladex.edi.util;

import java.security.InvalidKeyException;

/**
 * A class sample for encrypt and decrypt bytes
 */
public class CodeDecoder {


    public static final int BLOCK_LEN = 16;

    // XOR mask for the tail block
    private static byte[] TAIL_ENCRYPTOR = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    static byte[] encTailBlockSimple(byte[] inBlock, Object ctx, int blockLen) {
        byte[] outBlock = new byte[blockLen];
        for (int i = 0; i < blockLen; i++) {
            outBlock[i] = (byte) (inBlock[i] ^ TAIL_ENCRYPTOR[i]);
        }
        return outBlock;
    }

    static byte[] decTailBlockSimple(byte[] inBlock, Object ctx, int blockLen) {
        byte[] outBlock = new byte[blockLen];
        for (int i = 0; i < blockLen; i++) {
            outBlock[i] = (byte) (inBlock[i] ^ TAIL_ENCRYPTOR[i]);
        }
        return outBlock;
    }

    /**
     * Encrypt a byte array with given key This algorithm is not strong for
     * security
     * 
     * @param buffer
     * @param key
     * @throws InvalidKeyException
     */
    public static void encryptByteArraySimple(byte[] buffer, byte[] key)
            throws InvalidKeyException {

        byte[] doubleBuf = new byte[2 * BLOCK_LEN];
        int rlen = buffer.length;
        int offset = 0;

        Object ctx = Rijndael_Algorithm.makeKey(key);
        int len;
        byte[] out;
        if (rlen < BLOCK_LEN) {
            len = rlen;
            out = encTailBlockSimple(buffer, ctx, len);
            System.arraycopy(out, 0, buffer, 0, len);
        } else {

            while (rlen > 0) {
                if (rlen > 0 && rlen < BLOCK_LEN) {
                    len = rlen;
                    System.arraycopy(buffer, offset, doubleBuf, 0, len);
                    out = encTailBlockSimple(doubleBuf, ctx, len);
                    System.arraycopy(out, 0, buffer, offset, len);
                } else {
                    len = BLOCK_LEN;
                    System.arraycopy(buffer, offset, doubleBuf, 0, len);
                    out = Rijndael_Algorithm.blockEncrypt(doubleBuf, 0, ctx);
                    System.arraycopy(out, 0, buffer, offset, len);
                }
                rlen -= len;
                offset = offset + len;
            }

        }
    }

    /**
     * Decrypt a byte array with given key This algorithm is not strong for
     * security
     * 
     * @param buffer
     * @param key
     * @throws InvalidKeyException
     */
    public static void decryptByteArraySimple(byte[] buffer, byte[] key)
            throws InvalidKeyException {

        byte[] doubleBuf = new byte[2 * BLOCK_LEN];
        int rlen = buffer.length;
        int offset = 0;

        Object ctx = Rijndael_Algorithm.makeKey(key);
        int len;
        byte[] out;
        if (rlen < BLOCK_LEN) {
            len = rlen;
            out = decTailBlockSimple(buffer, ctx, len);
            System.arraycopy(out, 0, buffer, 0, len);
        } else {

            while (rlen > 0) {
                if (rlen > 0 && rlen < BLOCK_LEN) {
                    len = rlen;
                    System.arraycopy(buffer, offset, doubleBuf, 0, len);
                    out = decTailBlockSimple(doubleBuf, ctx, len);
                    System.arraycopy(out, 0, buffer, offset, len);
                } else {
                    len = BLOCK_LEN;
                    System.arraycopy(buffer, offset, doubleBuf, 0, len);
                    out = Rijndael_Algorithm.blockDecrypt(doubleBuf, 0, ctx);
                    System.arraycopy(out, 0, buffer, offset, len);
                }
                rlen -= len;
                offset = offset + len;
            }

        }
    }

    public static void main(String[] args) throws InvalidKeyException {
        String s = "abcdef";// just byte like number algorithm
        String key = "1234567890abcdef";// length 16 1-255 as bytes
        byte[] bts = s.getBytes();
        CodeDecoder.encryptByteArraySimple(bts, key.getBytes());
        System.out.println("加密前的:" + s);
        System.out.print("加密后的:");
        printBytes(bts);
    }

    public static void printBytes(byte[] arr) {
        for (int i = 0; i < arr.length; i++) {
            System.out.print(arr[i]);
            System.out.print(',');
        }
    }
}
