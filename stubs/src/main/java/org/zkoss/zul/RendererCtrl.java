/* Stand-in for the host framework's RendererCtrl: a renderer told before the first item of a pass
 * (doTry), of a failure (doCatch) and at the end (doFinally). */
package org.zkoss.zul;

public interface RendererCtrl {
	void doTry();
	void doCatch(Throwable ex) throws Throwable;
	void doFinally();
}
