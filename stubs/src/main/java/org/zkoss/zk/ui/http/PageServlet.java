/* Stand-in for the host framework's page servlet. A GET serves the page at the request's URI: the
 * session's desktop cache keeps its desktops; the configured DesktopRecycle may hand back a desktop to
 * reuse, else one is created and the configured DesktopInit listeners run with the request. The page is
 * made by the builder the servlet is given (once per desktop) and rendered with the PageRenderer in the
 * execution attribute "org.zkoss.zk.ui.page.renderer", else plainly. A POST with cmd=rmDesktop and dtid
 * (sent when the client leaves the page) removes that desktop. Each execution runs inside the configured
 * and the desktop's ExecutionInit/ExecutionCleanup listeners. */
package org.zkoss.zk.ui.http;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zk.ui.impl.PageImpl;
import org.zkoss.zk.ui.sys.DesktopCache;
import org.zkoss.zk.ui.sys.HtmlPageRenders;
import org.zkoss.zk.ui.sys.PageRenderer;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zk.ui.util.DesktopRecycle;
import org.zkoss.zk.ui.util.ExecutionCleanup;
import org.zkoss.zk.ui.util.ExecutionInit;

public class PageServlet extends HttpServlet {
	public static final String RENDERER = "org.zkoss.zk.ui.page.renderer";
	private static final PageRenderer PLAIN = (page, out) -> {
		Executions.getCurrent().setResponseHeader("Content-Type", "text/html;charset=UTF-8");
		out.write("<!DOCTYPE html>\n<html><head><title>" + page.getUuid() + "</title></head><body>\n");
		HtmlPageRenders.outPageContent(Executions.getCurrent(), page, out, false);
		out.write("</body></html>\n");
	};
	private final Consumer<Page> _builder;

	/** builder: adds the page's components to a new page. */
	public PageServlet(Consumer<Page> builder) {
		_builder = builder;
	}

	/** Makes the web application of the servlet context unless there is one. */
	public void init() {
		synchronized (getServletContext()) {
			if (WebManager.getWebAppIfAny(getServletContext()) == null)
				new WebManager(getServletContext());
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final SimpleWebApp wapp = (SimpleWebApp) WebManager.getWebAppIfAny(getServletContext());
		final Configuration config = wapp.getConfiguration();
		final Session sess = WebManager.getSession(getServletContext(), request);
		final String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : ""),
			query = request.getQueryString();
		final DesktopRecycle recycle = config.getDesktopRecycle();
		Desktop desktop = null;
		if (recycle != null) {
			final ExecutionImpl exec = new ExecutionImpl(getServletContext(), request, response, null, null);
			exec.setSession(sess);
			desktop = recycle.beforeService(exec, query != null ? path + '?' + query : path);
		}
		if (desktop == null) {
			desktop = new DesktopImpl(sess, path, query);
			try {
				config.invokeDesktopInits(desktop, request);
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}
		wapp.getDesktopCache(sess).addDesktop(desktop);
		final Desktop dt = desktop;
		final StringWriter out = new StringWriter();
		execute(request, response, desktop, () -> {
			Page page = dt.getFirstPage();
			if (page == null) {
				page = new PageImpl(dt);
				((ExecutionImpl) Executions.getCurrent()).setCurrentPage(page);
				_builder.accept(page);
			}
			final Object renderer = Executions.getCurrent().getAttribute(RENDERER);
			(renderer != null ? (PageRenderer) renderer : PLAIN).render(page, out);
			return null;
		});
		if (recycle != null)
			recycle.afterService(desktop);
		response.getWriter().write(out.toString());
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final Session sess = WebManager.getSession(getServletContext(), request);
		final DesktopCache cache = ((SimpleWebApp) sess.getWebApp()).getDesktopCache(sess);
		final Desktop desktop = cache.getDesktopIfAny(request.getParameter("dtid"));
		if (desktop == null || !"rmDesktop".equals(request.getParameter("cmd"))) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		execute(request, response, desktop, () -> {
			cache.removeDesktop(desktop);
			return null;
		});
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	/** Runs job in an execution on the desktop, inside the execution listeners. */
	private void execute(HttpServletRequest request, HttpServletResponse response, Desktop desktop, Callable<?> job)
		throws ServletException {
		final SimpleWebApp wapp = (SimpleWebApp) desktop.getWebApp();
		final ExecutionImpl exec = new ExecutionImpl(getServletContext(), request, response, desktop, desktop.getFirstPage());
		final List<Throwable> errs = new ArrayList<>();
		wapp.getUiEngine().beginUpdate(exec);
		try {
			wapp.getConfiguration().invokeExecutionInits(exec, null);
			for (ExecutionInit l : ((DesktopImpl) desktop).getListeners(ExecutionInit.class))
				l.init(exec, null);
			job.call();
		} catch (Throwable ex) {
			errs.add(ex);
		} finally {
			for (ExecutionCleanup l : ((DesktopImpl) desktop).getListeners(ExecutionCleanup.class))
				try {
					l.cleanup(exec, null, errs);
				} catch (Throwable ex) {
					errs.add(ex);
				}
			wapp.getConfiguration().invokeExecutionCleanups(exec, null, errs);
			wapp.getUiEngine().endUpdate(exec);
		}
		if (!errs.isEmpty())
			throw new ServletException(errs.get(0));
	}
}
