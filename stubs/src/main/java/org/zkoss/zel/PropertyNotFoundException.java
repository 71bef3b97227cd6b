// Stand-in for the host framework's EL exception: a property or its base could not be found.
package org.zkoss.zel;

public class PropertyNotFoundException extends ELException {
	public PropertyNotFoundException(String message) {
		super(message);
	}
}
