/* Stand-in for the host framework's Include: a component that includes another page, which it owns. */
package org.zkoss.zul;

import org.zkoss.zul.impl.XulElement;

public class Include extends XulElement {
}
