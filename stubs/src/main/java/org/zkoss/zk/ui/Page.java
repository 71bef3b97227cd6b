/* Stand-in for the host framework's org.zkoss.zk.ui.Page: a page of a desktop holding root components. */
package org.zkoss.zk.ui;

import java.util.Collection;

public interface Page {
	String getUuid();
	String getId();
	Desktop getDesktop();
	Collection<Component> getRoots();
	Component getFirstRoot();
}
