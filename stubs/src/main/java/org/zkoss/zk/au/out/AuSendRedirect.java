/* Stand-in for the host framework's org.zkoss.zk.au.out.AuSendRedirect: asks the client to go to a URI ("redirect";
 * data: the URI and the target window, which may be null). */
package org.zkoss.zk.au.out;

import org.zkoss.zk.au.AuResponse;

public class AuSendRedirect extends AuResponse {
	public AuSendRedirect(String uri, String target) {
		super("redirect", new Object[] {uri, target});
	}
}
