/* Stand-in for the host framework's Deferrable: a listener whose event the client may send with
 * its next request instead of at once. */
package org.zkoss.zk.ui.event;

public interface Deferrable {
	boolean isDeferrable();
}
