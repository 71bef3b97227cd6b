/* Stand-in for the host framework's org.zkoss.zk.au.AuResponse: a command with data sent to the client. */
package org.zkoss.zk.au;

import java.util.Arrays;

import org.zkoss.zk.ui.Component;

public class AuResponse {
	protected String _cmd;
	protected Object[] _data;
	protected Component _depends;

	public AuResponse(String cmd) {
		this(cmd, null, (Object[]) null);
	}

	public AuResponse(String cmd, Object data) {
		this(cmd, null, new Object[] {data});
	}

	public AuResponse(String cmd, Object[] data) {
		this(cmd, null, data);
	}

	public AuResponse(String cmd, Component depends, Object data) {
		this(cmd, depends, new Object[] {data});
	}

	/** depends: the component the response belongs to (dropped with it), or null. */
	public AuResponse(String cmd, Component depends, Object[] data) {
		_cmd = cmd;
		_depends = depends;
		_data = data;
	}

	public String getCommand() {
		return _cmd;
	}

	/** The data, or null. */
	public Object[] getRawData() {
		return _data;
	}

	public Component getDepends() {
		return _depends;
	}

	public String toString() {
		return "[" + _cmd + " " + Arrays.deepToString(_data) + "]";
	}
}
