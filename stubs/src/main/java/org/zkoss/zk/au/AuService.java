/* Stand-in for the host framework's org.zkoss.zk.au.AuService: a handler of client requests, added to a desktop. */
package org.zkoss.zk.au;

public interface AuService {
	/** Whether the request was handled. */
	boolean service(AuRequest request, boolean everError);
}
