/* Stand-in for the host framework's BooleanPropertyAccess: a PropertyAccess of a boolean property. */
package org.zkoss.zk.ui.sys;

public abstract class BooleanPropertyAccess implements PropertyAccess<Boolean> {
}
