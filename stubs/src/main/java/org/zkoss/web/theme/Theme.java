/* Stand-in for the host framework's Theme: a named theme that a theme registry holds. */
package org.zkoss.web.theme;

public abstract class Theme {
	private String _name;

	protected Theme(String name) {
		_name = name;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
}
