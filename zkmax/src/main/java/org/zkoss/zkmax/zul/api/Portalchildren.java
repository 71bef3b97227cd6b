package org.zkoss.zkmax.zul.api;

import org.zkoss.zul.impl.api.XulElement;

/**
 * A container to embed other children elements in {@link Portallayout}.
 */
public interface Portalchildren extends XulElement {

}
