package org.zkoss.zkmax;

/**
 * Version information.
 *
 */
public class Version {
	/**
	 * The version.
	 */
	public static final String UID = "7.0.1";
}
