/* Stand-in for the host framework's org.zkoss.zul.impl.XulElement: the base of the XUL components. */
package org.zkoss.zul.impl;

import org.zkoss.zk.ui.HtmlBasedComponent;

public class XulElement extends HtmlBasedComponent {
}
