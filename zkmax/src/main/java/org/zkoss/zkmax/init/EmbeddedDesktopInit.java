/*
 * Prepares a desktop for embedding when its first HTTP request carries the embedding ID parameter.
 * It works out a host URL, stores it on the desktop, and registers a listener. For each execution
 * of that desktop, the listener installs an EmbeddedPageRenderer built from the token and host
 * URL, then removes it at cleanup. Non-HTTP requests, or requests without the token, leave the
 * desktop unchanged.
 */
package org.zkoss.zkmax.init;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.util.DesktopInit;
import org.zkoss.zk.ui.util.ExecutionCleanup;
import org.zkoss.zk.ui.util.ExecutionInit;
import org.zkoss.zkmax.zul.impl.EmbeddedPageRenderer;

public class EmbeddedDesktopInit implements DesktopInit{

	public void init(Desktop desktop, Object req) throws Exception {
		if(req instanceof HttpServletRequest){
			final HttpServletRequest hsRequest = (HttpServletRequest)req; 
			String token = hsRequest.getParameter("_zEmbeddedID_");
			if(token != null){
				// Stays empty when the absolute URL parameter is missing, in which case no auHost
				// attribute is set but the handler still receives the empty string.
				String zkHostURL = "";
				String zEmbeddedAbsURL = hsRequest.getParameter("_zEmbeddedAbsURL_");
				if(zEmbeddedAbsURL !=null){
					if(zEmbeddedAbsURL.equals("$fromZKEmbeddedScriptSrc$")){
						zkHostURL = hsRequest.getScheme() + "://" + hsRequest.getServerName();
						int port = hsRequest.getServerPort();
						if(port != 80 && port != 443)
							zkHostURL += ":" + port;
					} else {
						if(zEmbeddedAbsURL.endsWith("/"))
							zEmbeddedAbsURL = zEmbeddedAbsURL.substring(0, zEmbeddedAbsURL.length()-1);
						zkHostURL = zEmbeddedAbsURL;
					}
					desktop.setAttribute("org.zkoss.desktop.auHost", zkHostURL);
				}
				desktop.addListener(new EmbeddedExecutionHandler(token, zkHostURL));
			}
		}
	}

	/**
	 * Registered as a desktop listener, so init runs when each execution starts and cleanup when
	 * it ends.
	 */
	private static class EmbeddedExecutionHandler implements ExecutionInit, ExecutionCleanup{
		private final String _token;
		private final String _zkHostURL;
		EmbeddedExecutionHandler(String token, String zkHostURL){
			_token = token;
			_zkHostURL=zkHostURL;
		}
		public void init(Execution exec, Execution parent) throws Exception {
			exec.setAttribute("org.zkoss.zk.ui.page.renderer", new EmbeddedPageRenderer(_token, _zkHostURL));
		}
		public void cleanup(Execution exec, Execution parent, List<Throwable> errs)
				throws Exception {
			// Removes the renderer so it does not remain on the execution after this request.
			exec.removeAttribute("org.zkoss.zk.ui.page.renderer");
		}
	}
}
