/* Stand-in for the host framework's org.zkoss.zk.ui.WrongValueException: a wrong value given to a component. */
package org.zkoss.zk.ui;

public class WrongValueException extends UiException {
	private final Component _comp;

	public WrongValueException(String msg) {
		this(null, msg);
	}

	public WrongValueException(Component comp, String msg) {
		super(msg);
		_comp = comp;
	}

	public Component getComponent() {
		return _comp;
	}
}
