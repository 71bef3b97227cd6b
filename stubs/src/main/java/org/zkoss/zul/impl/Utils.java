/* Stand-in for the host framework's org.zkoss.zul.impl.Utils: component helpers (boolean settings read from
 * attributes or library properties; the URI a component's dynamic media is served at). */
package org.zkoss.zul.impl;

import org.zkoss.lang.Library;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;

public class Utils {
	/** The boolean of the attribute name on comp (and, with recurse, its ancestors), else of the library property
	 * of that name, else defValue. */
	public static boolean testAttribute(Component comp, String name, boolean defValue, boolean recurse) {
		Object v = null;
		for (Component c = comp; c != null && v == null; c = recurse ? c.getParent() : null)
			v = c.getAttribute(name);
		if (v == null)
			v = Library.getProperty(name);
		return v instanceof Boolean ? (Boolean) v : v != null ? "true".equals(v.toString().trim()) : defValue;
	}

	/** "/zkau/view/" + desktop id + "/" + uuid + "/" + version + "/" + name, with "." + format unless name has one;
	 * null when comp is not attached. */
	public static String getDynamicMediaURI(Component comp, int version, String name, String format) {
		final Desktop dt = comp.getDesktop();
		if (dt == null)
			return null;
		final StringBuilder sb = new StringBuilder("/zkau/view/").append(dt.getId()).append('/')
			.append(comp.getUuid()).append('/').append(version).append('/').append(name != null ? name : "");
		if (format != null && (name == null || name.lastIndexOf('.') <= name.lastIndexOf('/')))
			sb.append('.').append(format);
		return sb.toString();
	}
}
