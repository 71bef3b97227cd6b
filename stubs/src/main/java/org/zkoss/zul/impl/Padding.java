/* Stand-in for the host framework's Padding: the top padding height of a scrolled mesh
 * (-1: to be calculated again). */
package org.zkoss.zul.impl;

public interface Padding {
	int getHeight();

	void setHeight(int height);
}
