/*
 * Base checked exception for the DRM errors in this package; each constructor passes its arguments
 * to the matching Exception constructor.
 */
package cn.net.calladex.edi.exception;

public class DrmException extends Exception {
	public DrmException() {
	}

	public DrmException(String message, Throwable cause) {
		super(message, cause);
	}

	public DrmException(String message) {
		super(message);
	}

	public DrmException(Throwable cause) {
		super(cause);
	}
}
