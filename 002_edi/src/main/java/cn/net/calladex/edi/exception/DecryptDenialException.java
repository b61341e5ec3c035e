/*
 * Signals a user lacking decrypt permission, naming that user ID in its message.
 */
package cn.net.calladex.edi.exception;

public class DecryptDenialException extends DrmException{
	public DecryptDenialException(String userId) {
		super("user[" + userId + "], no permission to decrypt this file!");
	}
}
