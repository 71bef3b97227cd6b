package org.zkoss.zkmax.zul.impl;

/**
 * An engine that processes the renderer output of chosenbox.
 */
public interface ChosenboxEngine {
	/**
	 * Processes the renderer output of chosenbox.
	 * @param allowScripts whether to allow javascript code execution.
	 * @param rendererOutput the content produces by the renderer.
	 * @return the processed renderer output.
	 */
	String processRendererOutput(boolean allowScripts, String rendererOutput);
}
