/* Stand-in for the host framework's XML utilities: escapes the characters that XML and HTML text may not hold. */
package org.zkoss.xml;

public class XMLs {
	/** Returns the entity of a character that needs escaping, else null. */
	public static String escapeXML(char c) {
		switch (c) {
		case '<': return "&lt;";
		case '>': return "&gt;";
		case '&': return "&amp;";
		case '"': return "&quot;";
		case '\'': return "&#x27;";
		case '`': return "&#x60;";
		}
		return null;
	}

	/** Returns the text with each character escaped where needed; null stays null. */
	public static String escapeXML(String s) {
		if (s == null)
			return null;
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final String esc = escapeXML(s.charAt(i));
			if (esc != null)
				sb.append(esc);
			else
				sb.append(s.charAt(i));
		}
		return sb.toString();
	}
}
