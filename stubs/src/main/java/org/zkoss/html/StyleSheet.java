/* Stand-in for the host framework's StyleSheet: a style sheet link of a page or language. */
package org.zkoss.html;

public class StyleSheet {
	private final String _href, _type, _media;
	private final boolean _disabled;

	public StyleSheet(String href, String type, String media, boolean disabled) {
		_href = href;
		_type = type;
		_media = media;
		_disabled = disabled;
	}
	public String getHref() {
		return _href;
	}
	public String getType() {
		return _type;
	}
	public String getMedia() {
		return _media;
	}
	public boolean isDisabled() {
		return _disabled;
	}
}
