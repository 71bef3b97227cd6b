/* Stand-in for the host framework's DeferredValue: a smart-update value computed only when the
 * update is sent to the client. */
package org.zkoss.zk.au;

public interface DeferredValue {
	Object getValue();
}
