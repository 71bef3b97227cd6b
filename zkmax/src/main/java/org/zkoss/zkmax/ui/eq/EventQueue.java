package org.zkoss.zkmax.ui.eq;

/**
 * Represents an event queue.
 */
public interface EventQueue extends org.zkoss.zk.ui.event.EventQueue {
}
