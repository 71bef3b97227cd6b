/* Stand-in for the host framework's org.zkoss.zul.impl.api.XulElement: the interface form of a XUL component
 * (no members are named by its users). */
package org.zkoss.zul.impl.api;

public interface XulElement {
}
