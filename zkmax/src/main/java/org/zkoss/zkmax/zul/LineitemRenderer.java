package org.zkoss.zkmax.zul;

/**
 * Renders one entry of a {@link Linelayout}'s model into a {@link Lineitem}.
 * Linelayout calls it for each model entry after the item is attached.
 */
public interface LineitemRenderer<T> {
	/**
	 * Checked exceptions thrown here are wrapped in UiException by Linelayout.
	 */
	void render(Lineitem item, T data, int index) throws Exception;
}
