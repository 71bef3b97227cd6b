/* Stand-in for the host framework's org.zkoss.lang.Objects: null-safe equality (arrays by content) and string forms. */
package org.zkoss.lang;

import java.util.Arrays;

public class Objects {
	/** Whether both are null or equal; arrays are compared by content. */
	public static boolean equals(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.getClass().isArray() && b.getClass().isArray())
			return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
		return a.equals(b);
	}

	/** The string form of o, null for null; arrays list their elements. */
	public static String toString(Object o) {
		if (o == null)
			return null;
		if (o.getClass().isArray()) {
			final String s = Arrays.deepToString(new Object[] {o});
			return s.substring(1, s.length() - 1);
		}
		return o.toString();
	}
}
