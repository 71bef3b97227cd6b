package org.zkoss.zkmax.zul;

/**
 * Renders a node of an {@link Organigram}'s model into an {@link Orgitem}.
 * A renderer named by class name is created with its public no-arg constructor.
 */
public interface OrgitemRenderer<T> {
	/**
	 * @param item the item to fill (or to replace, through the attribute "org.zkoss.zul.model.renderAs")
	 * @param data the node of the model
	 * @param index the index of the node among its siblings
	 */
	void render(Orgitem item, T data, int index) throws Exception;
}
