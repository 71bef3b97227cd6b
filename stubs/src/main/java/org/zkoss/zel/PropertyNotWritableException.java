// Stand-in for the host framework's EL exception: a property has no setter to write.
package org.zkoss.zel;

public class PropertyNotWritableException extends ELException {
	public PropertyNotWritableException(String message) {
		super(message);
	}
}
