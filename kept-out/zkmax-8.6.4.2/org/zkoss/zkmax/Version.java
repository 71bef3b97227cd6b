package org.zkoss.zkmax;

/**
 * Represents the version of ZK MAX Edition.
 */
public class Version {
	/** The unique version identifier.
	 */
	public static final String UID = "8.6.4.2";
}
