/* Stand-in for the host framework's org.zkoss.zk.au.out.AuInvoke: calls a function of a component's client widget;
 * the data is the uuid, the function name, then the arguments. */
package org.zkoss.zk.au.out;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;

public class AuInvoke extends AuResponse {
	public AuInvoke(Component comp, String function, Object... args) {
		super("invoke", comp, data(comp, function, args));
	}

	private static Object[] data(Component comp, String function, Object[] args) {
		final int n = args != null ? args.length : 0;
		final Object[] data = new Object[n + 2];
		data[0] = comp != null ? comp.getUuid() : null;
		data[1] = function;
		if (n > 0)
			System.arraycopy(args, 0, data, 2, n);
		return data;
	}
}
