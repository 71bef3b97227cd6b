/*
 * Holds the library's version string as a single public constant.
 */
package org.zkoss.zkmax;

public class Version {
	public static final String UID = "8.5.1";
}
