package cn.net.calladex.edi.exception;

/**
 * Drm 异常
 * 
 */
public class DrmException extends Exception {
	private static final long serialVersionUID = 3463710428716022239L;

	/**
	 * Constructs a <code>DrmException</code> with <code>null</code> as its error
	 * detail message.
	 */
	public DrmException() {
	}

	/**
	 * Constructs a <code>DrmException</code> with the specified detail message
	 * and cause.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link Throwable#getMessage()} method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link Throwable#getCause()} method). (A null value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public DrmException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a <code>DrmException</code> with the specified detail
	 * message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link Throwable#getMessage()} method).
	 */
	public DrmException(String message) {
		super(message);
	}

	/**
	 * Constructs a <code>DrmException</code> with the specified cause and a
	 * detail message of <tt>(cause==null ? null : cause.toString())</tt> (which
	 * typically contains the class and detail message of <tt>cause</tt>). This
	 * constructor is useful for error exceptions that are little more than
	 * wrappers for other throwables.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link Throwable#getCause()} method). (A null value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public DrmException(Throwable cause) {
		super(cause);
	}
}
