/* Stand-in for the host framework's org.zkoss.zk.ui.ext.Uploadable: names the errors an upload can meet at the client. */
package org.zkoss.zk.ui.ext;

public interface Uploadable {
	/** An upload error: a file too big, of a type not accepted, or more files than allowed. */
	enum Error {
		SIZE_EXCEEDED, TYPE_NOT_ACCEPTED, COUNT_EXCEEDED
	}
}
