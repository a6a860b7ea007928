package netscape.javascript;

/**
 * Stand-in for the browser's LiveConnect exception (JDK 17's jdk.jsobject has no
 * getWrappedException): a script error, with the exception it wraps.
 */
public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Object wrapped;

	/**
	 * @param message the error.
	 * @param wrapped the exception it wraps, or null.
	 */
	public JSException(String message, Object wrapped) {
		super(message);
		this.wrapped = wrapped;
	}

	/**
	 * @return the exception this one wraps, or null.
	 */
	public Object getWrappedException() {
		return wrapped;
	}
}
