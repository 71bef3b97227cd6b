/* Stand-in for the host framework's JavaScript: a script of a language, by URL or inline content;
 * equal by source and content so a set drops duplicates. */
package org.zkoss.html;

import java.util.Objects;

public class JavaScript {
	private final String _src, _charset, _content;

	/** @param src the script URL, or null for an inline script
	 * @param content the inline script (used when src is null) */
	public JavaScript(String src, String charset, String content) {
		_src = src;
		_charset = charset;
		_content = content;
	}
	public String getSrc() {
		return _src;
	}
	public String getCharset() {
		return _charset;
	}
	public String getContent() {
		return _content;
	}
	public boolean equals(Object o) {
		return o instanceof JavaScript && Objects.equals(_src, ((JavaScript) o)._src)
			&& Objects.equals(_content, ((JavaScript) o)._content);
	}
	public int hashCode() {
		return Objects.hash(_src, _content);
	}
}
