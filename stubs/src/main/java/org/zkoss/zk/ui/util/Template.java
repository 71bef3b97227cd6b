/* Stand-in for the host framework's org.zkoss.zk.ui.util.Template: creates components from a template, inserted
 * into parent before insertBefore, with variables from resolver (composer: unused by callers, null). */
package org.zkoss.zk.ui.util;

import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;

public interface Template {
	Component[] create(Component parent, Component insertBefore, VariableResolver resolver, Object composer);
}
