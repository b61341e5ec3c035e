/*
 * Signals that the decrypting user differs from the encrypting user, naming both.
 */
package cn.net.calladex.edi.exception;

public class UserNotSameException extends DrmException{
	public UserNotSameException(String encryptUser, String decryptUser) {
        super("decrypt user [" + decryptUser + "]" +
            "not equals encrypt user[" + encryptUser + "]。 decrypt failure");
    }
}
