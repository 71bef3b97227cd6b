/* Stand-in for the host framework's Track: a text track child of a video element. */
package org.zkoss.zul;

import org.zkoss.zk.ui.HtmlBasedComponent;

public class Track extends HtmlBasedComponent {
}
