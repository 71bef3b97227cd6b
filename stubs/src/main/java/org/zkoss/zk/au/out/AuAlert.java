/* Stand-in for the host framework's org.zkoss.zk.au.out.AuAlert: asks the client to show a message ("alert"; data: the
 * message and whether it tells of an error). */
package org.zkoss.zk.au.out;

import org.zkoss.zk.au.AuResponse;

public class AuAlert extends AuResponse {
	public AuAlert(String msg, boolean error) {
		super("alert", new Object[] {msg, error});
	}
}
