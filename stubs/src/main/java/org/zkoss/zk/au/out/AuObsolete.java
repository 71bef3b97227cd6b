/* Stand-in for the host framework's org.zkoss.zk.au.out.AuObsolete: tells the client that its desktop is gone
 * ("obsolete"; data: the desktop id and the message to show). */
package org.zkoss.zk.au.out;

import org.zkoss.zk.au.AuResponse;

public class AuObsolete extends AuResponse {
	public AuObsolete(String dtid, String msg) {
		super("obsolete", new Object[] {dtid, msg});
	}
}
