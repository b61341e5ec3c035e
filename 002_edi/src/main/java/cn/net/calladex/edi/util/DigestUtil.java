package cn.net.calladex.edi.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * digest collection util class .sha1, md5
 */
public class DigestUtil {
    /**
     * digest arithmetic
     */
    public static final String digestMd5 = "MD5";
    public static final String digestSHA1 = "SHA-1";

    /**
     * digest message
     * @param input bytes to digest
     * @param arithmetic MessageDigest instance
     * @return digest bytes
     * @throws NoSuchAlgorithmException
     */
    public static byte[] digest(byte[] input, String arithmetic) throws NoSuchAlgorithmException{
        MessageDigest alg = MessageDigest.getInstance(arithmetic);
        alg.update(input);
        byte[] digest = alg.digest();
        return digest;
    }
    
    /**
     * digest string
     * @param input sting to digest
     * @param arithmetic MessageDigest instance
     * @return digest bytes in hex string format
     * @throws NoSuchAlgorithmException
     */
    public static String digest(String input, String arithmetic) throws NoSuchAlgorithmException {
        if (input == null) return null;
        else return byte2hex(digest(input.getBytes(), arithmetic));
    }
    
    public static String digestMd5(String input) throws NoSuchAlgorithmException{
        if (input == null) return null;
        else return byte2hex(digest(input.getBytes(), digestMd5));
    }
    
    public static String digestSHA1(String input) throws NoSuchAlgorithmException{
        if (input == null) return null;
        else return byte2hex(digest(input.getBytes(), digestSHA1));
    }
    
    public static String byte2hex(byte[] b) { 
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < b.length; n++) {
             String stmp = Integer.toHexString(b[n] & 0xFF);
             if (stmp.length() == 1) buffer.append("0");
             buffer.append(stmp);     
        }
        return buffer.toString().toUpperCase(); 
   } 

    public static void main(String[] args) throws NoSuchAlgorithmException {
        System.out.println("MD5:  "+DigestUtil.digest("system", "mD5"));
        System.out.println("SHA1: "+DigestUtil.digest("system", "Sha1"));
    }

}
