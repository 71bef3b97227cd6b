/* Stand-in for the host framework's I18Ns: sets up the character encoding of a request and its response. The stand-in
 * keeps no per-thread locale, so there is no state for cleanup to restore. */
package org.zkoss.zk.ui.http;

import java.io.UnsupportedEncodingException;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.zkoss.zk.ui.Session;

public class I18Ns {
	/** Returns the state to pass to cleanup (none here: null). */
	public static Object setup(Session sess, ServletRequest request, ServletResponse response, String charset) {
		if (charset != null) {
			if (request.getCharacterEncoding() == null)
				try {
					request.setCharacterEncoding(charset);
				} catch (UnsupportedEncodingException ex) {
					throw new IllegalArgumentException(charset, ex);
				}
			try {
				response.setCharacterEncoding(charset);
			} catch (IllegalStateException ex) { //a response that is over (a WebSocket handshake's) stays as it is
			}
		}
		return null;
	}

	public static void cleanup(ServletRequest request, Object old) {
	}
}
