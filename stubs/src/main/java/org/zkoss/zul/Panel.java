/* Stand-in for the host framework's org.zkoss.zul.Panel: a panel component (no members are named by its users). */
package org.zkoss.zul;

import org.zkoss.zul.impl.XulElement;

public class Panel extends XulElement {
}
