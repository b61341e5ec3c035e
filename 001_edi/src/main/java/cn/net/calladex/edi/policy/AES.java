/*
 * Wraps one AES/CBC/PKCS5Padding Cipher with a key and IV held as fields, and offers byte-array
 * and Base64-string forms of encrypt and decrypt. Each call re-initialises the same Cipher object
 * with the current key and ips before doFinal. As a result, setKey and setIps take effect on the
 * next call.
 */
package cn.net.calladex.edi.policy;

import cn.net.calladex.edi.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	/**
	 * Field initialisers run before any constructor body, so every constructor can throw
	 * GeneralSecurityException from this getInstance call.
	 */
	private Cipher cipher = Cipher.getInstance(AES_CBC_PAD);
	private Key key;
	private AlgorithmParameterSpec ips;
	
	public static final String AES = "AES";
	public static final String AES_CBC_PAD = "AES/CBC/PKCS5Padding";

	/**
	 * Generates a fresh random 128-bit key, so text encrypted by one such instance needs getKey to
	 * be decrypted elsewhere.
	 */
	public AES() throws GeneralSecurityException {
		KeyGenerator kg = KeyGenerator.getInstance(AES);
		kg.init(128);
		key = kg.generateKey();
	}

	public AES(byte[] vector) throws GeneralSecurityException {
		this();

		ips = new IvParameterSpec(vector);
	}

	/**
	 * The strings' bytes in the platform charset become key and IV; AES takes 16, 24 or 32 key
	 * bytes and CBC a 16-byte IV, which cipher.init checks.
	 */
	public AES(String key, String iv) throws GeneralSecurityException {
		this.key = new SecretKeySpec(key.getBytes(), AES);
		ips = new IvParameterSpec(iv.getBytes());
	}

	public AES(byte[] key, byte[] iv) throws GeneralSecurityException {
		this.key = new SecretKeySpec(key, AES);
		ips = new IvParameterSpec(iv);
	}

	/**
	 * Plaintext bytes use the platform charset and the result is Base64 text; decrypt(String)
	 * undoes both steps in reverse order.
	 */
	public String encrypt(String plainText) throws GeneralSecurityException {
		byte[] encrypted = encrypt(plainText.getBytes());
		return Base64.encode(encrypted);
	}

	public byte[] encrypt(byte[] bPlaint) throws GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key, ips);

		return cipher.doFinal(bPlaint);
	}

	public String decrypt(String cryptograph) throws GeneralSecurityException {
		byte[] decrypted = Base64.decode(cryptograph);
		byte[] bPlaint = decrypt(decrypted);

		return new String(bPlaint);
	}

	public byte[] decrypt(byte[] bCryptograph) throws GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, key, ips);

		return cipher.doFinal(bCryptograph);
	}

	public Key getKey() {
		return key;
	}

	public void setKey(Key key) {
		this.key = key;
	}

	public AlgorithmParameterSpec getIps() {
		return ips;
	}

	public void setIps(AlgorithmParameterSpec ips) {
		this.ips = ips;
	}
}
