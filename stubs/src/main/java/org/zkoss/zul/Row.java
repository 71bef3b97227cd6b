/* Stand-in for the host framework's Row: a row of a Grid, whose children are its cells. */
package org.zkoss.zul;

import org.zkoss.zul.impl.XulElement;

public class Row extends XulElement {
}
