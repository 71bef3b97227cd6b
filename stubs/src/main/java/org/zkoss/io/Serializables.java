/* Stand-in for the host framework's org.zkoss.io.Serializables: writes an object only if it can be serialized. */
package org.zkoss.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializables {
	/** Writes o, or null when o is not serializable. */
	public static void smartWrite(ObjectOutputStream s, Object o) throws IOException {
		s.writeObject(o instanceof Serializable ? o : null);
	}
}
