// Stand-in for the host framework's EL exception: an expression failed to parse or evaluate.
package org.zkoss.zel;

public class ELException extends RuntimeException {
	public ELException(String message) {
		super(message);
	}

	public ELException(String message, Throwable cause) {
		super(message, cause);
	}
}
