package org.zkoss.zkmax;

/**
 * The version of the product.
 */
public class Version {
	/** Retrieves the ZK version ID. */
	public final static String UID = "7.0.3.2";
}
