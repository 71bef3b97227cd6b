/* Stand-in for the host framework's Generics: an unchecked cast helper. */
package org.zkoss.lang;

public class Generics {
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T) o;
	}
}
