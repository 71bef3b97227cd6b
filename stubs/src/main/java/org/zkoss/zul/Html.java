/* Stand-in for the host framework's Html component: holds a piece of HTML content, sent as is. */
package org.zkoss.zul;

import java.io.IOException;

import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

public class Html extends XulElement {
	private String _content = "";

	public Html() {
	}
	public Html(String content) {
		setContent(content);
	}

	public String getContent() {
		return _content;
	}
	public void setContent(String content) {
		_content = content != null ? content : "";
		// Sends an update even when the content is unchanged, unlike ZK's Html.
		smartUpdate("content", _content);
	}

	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		render(renderer, "content", _content);
	}
}
