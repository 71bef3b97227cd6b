/* Stand-in for the host framework's org.zkoss.lang.Strings: empty/blank tests and joining. */
package org.zkoss.lang;

public class Strings {
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** Whether s is null or holds only whitespace. */
	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().isBlank();
	}

	/** Joins the string forms of the array's elements with the separator. */
	public static String join(Object[] array, char separator) {
		if (array == null)
			return null;
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(separator);
			if (array[i] != null)
				sb.append(array[i]);
		}
		return sb.toString();
	}
}
