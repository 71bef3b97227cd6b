/*
 * Round-trips an object through Java serialization in memory, so tests can check what survives a
 * session store.
 */
package org.zkoss.zkmax.zul;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Writes a component as a session store does and reads it back. */
final class SessionStore {
	private SessionStore() {
	}

	@SuppressWarnings("unchecked")
	static <T> T storeAndRead(T obj) throws IOException, ClassNotFoundException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the output stream flushes it before the bytes are read back.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// The cast is unchecked. A class that cannot be found fails with
			// ClassNotFoundException.
			return (T) in.readObject();
		}
	}
}
