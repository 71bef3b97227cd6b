// Stand-in for the host framework's binder lookup: the binder stored as attribute "binder" on a component or an
// ancestor.
package org.zkoss.bind.impl;

import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;

public class BinderUtil {
	public static Binder getBinder(Component comp) {
		return (Binder) comp.getAttribute(Binder.ATTR, true);
	}
}
