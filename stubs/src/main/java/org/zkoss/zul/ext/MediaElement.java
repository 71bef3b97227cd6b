/* Stand-in for the host framework's MediaElement: a component that plays media. */
package org.zkoss.zul.ext;

public interface MediaElement {
	void play();
	void pause();
	void stop();
}
