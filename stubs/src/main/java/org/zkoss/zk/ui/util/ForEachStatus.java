/* Stand-in for the host framework's org.zkoss.zk.ui.util.ForEachStatus: the state of an iteration, given to templates. */
package org.zkoss.zk.ui.util;

public interface ForEachStatus {
	ForEachStatus getPrevious();
	Object getEach();
	int getIndex();
	Integer getBegin();
	Integer getEnd();
	Object getCurrent();
	boolean isFirst();
	boolean isLast();
	Integer getStep();
	int getCount();
}
