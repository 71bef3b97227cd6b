/* Stand-in for the host framework's org.zkoss.zk.ui.UiException: the unchecked exception of the UI layer. */
package org.zkoss.zk.ui;

import java.lang.reflect.InvocationTargetException;

public class UiException extends RuntimeException {
	public UiException() {
	}

	public UiException(String msg) {
		super(msg);
	}

	public UiException(Throwable cause) {
		super(cause);
	}

	public UiException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public static class Aide {
		/** t itself if it is a UiException, else a UiException wrapping it (reflection wrappers unwrapped). */
		public static UiException wrap(Throwable t) {
			while (t instanceof InvocationTargetException && t.getCause() != null)
				t = t.getCause();
			return t instanceof UiException ? (UiException) t : new UiException(t);
		}
	}
}
