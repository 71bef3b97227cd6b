/* Stand-in for the host framework's StandardTheme: a plain theme; without a name it is the
 * default theme. */
package org.zkoss.web.theme;

public class StandardTheme extends Theme {
	public StandardTheme() {
		this("default");
	}
	public StandardTheme(String name) {
		super(name);
	}
}
