/* Stand-in for the host framework's org.zkoss.zk.au.RequestOutOfSequenceException: a client request that arrived out of
 * its sequence. */
package org.zkoss.zk.au;

import org.zkoss.zk.ui.UiException;

public class RequestOutOfSequenceException extends UiException {
	public RequestOutOfSequenceException(String msg) {
		super(msg);
	}
}
