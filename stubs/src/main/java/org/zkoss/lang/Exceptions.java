/* Stand-in for the host framework's org.zkoss.lang.Exceptions: the message of an exception's root cause. */
package org.zkoss.lang;

public class Exceptions {
	/** The message of the innermost cause, or its class name when it has none. */
	public static String getMessage(Throwable t) {
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		final String msg = t.getMessage();
		return msg != null ? msg : t.getClass().getName();
	}
}
