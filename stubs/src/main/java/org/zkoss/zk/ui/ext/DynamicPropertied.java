// Stand-in for the host framework's interface of components that take properties they do not declare.
package org.zkoss.zk.ui.ext;

import org.zkoss.zk.ui.WrongValueException;

public interface DynamicPropertied {
	boolean hasDynamicProperty(String name);

	Object getDynamicProperty(String name);

	void setDynamicProperty(String name, Object value) throws WrongValueException;
}
