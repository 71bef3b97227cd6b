/* Stand-in for the host framework's EventQueue: a named queue that hands each published event to its subscribers. */
package org.zkoss.zk.ui.event;

public interface EventQueue<T extends Event> {
	void publish(T event);
	void subscribe(EventListener<T> listener);
	void subscribe(EventListener<T> listener, EventListener<T> callback);
	void subscribe(EventListener<T> listener, boolean async);
	boolean unsubscribe(EventListener<T> listener);
	boolean isSubscribed(EventListener<T> listener);
	void close();
	boolean isClose();
}
