/* Stand-in for the host framework's CloneableEventListener: an event listener that says what a
 * cloned component gets in its place (null: nothing). */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.ui.Component;

public interface CloneableEventListener<T extends Event> extends EventListener<T> {
	Object willClone(Component comp);
}
