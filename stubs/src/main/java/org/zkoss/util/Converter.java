/* Stand-in for the host framework's converter interface: turns a value of one type into another. */
package org.zkoss.util;

public interface Converter<F, T> {
	T convert(F from);
}
