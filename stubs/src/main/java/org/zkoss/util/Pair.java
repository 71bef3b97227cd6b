/* Stand-in for the host framework's pair of two values, equal by value. */
package org.zkoss.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<X, Y> implements Serializable {
	public final X x;
	public final Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public Y getY() {
		return y;
	}

	public boolean equals(Object o) {
		return o instanceof Pair && Objects.equals(x, ((Pair<?, ?>) o).x) && Objects.equals(y, ((Pair<?, ?>) o).y);
	}

	public int hashCode() {
		return Objects.hash(x, y);
	}

	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
