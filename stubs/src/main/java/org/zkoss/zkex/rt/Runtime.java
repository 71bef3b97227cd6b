/* Stand-in for the host runtime's bootstrap org.zkoss.zkex.rt.Runtime; init(Object) initialises the runtime's
 * thread-local state in the host, and does nothing here. */
package org.zkoss.zkex.rt;

public class Runtime {
	public static void init(Object o) {
	}
}
