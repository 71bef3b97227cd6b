package org.zkoss.zkmax;

/**
 * Represents the zkmax version.
 */
public class Version {
    /** The version of this zkmax.
     */
    public final static String UID = "3.1.0";
}
