/*
 * Renders a page as JavaScript that hands the page's DOM, style sheets and scripts to a
 * client-side zEmbedded object under a numeric token. render sets the content type and calls
 * renderPage, which writes the page content inside a function stored on zEmbedded under a key
 * built from the token. It then appends calls that load the style sheets and scripts, with URLs
 * prefixed by the host URL. When an Include owns the page, only the page content is written, with
 * no wrapper function or resource loading. The token and host URL are set once in the constructor
 * and shared by every method.
 */
package org.zkoss.zkmax.zul.impl;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.html.JavaScript;
import org.zkoss.html.StyleSheet;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.lang.Library;
import org.zkoss.web.fn.ServletFns;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.impl.PageImpl;
import org.zkoss.zk.ui.metainfo.LanguageDefinition;
import org.zkoss.zk.ui.sys.HtmlPageRenders;
import org.zkoss.zk.ui.sys.PageRenderer;
import org.zkoss.zul.Include;

/**
 * A page renderer that generate page rendering content that could be embedded into other web apps.
 * It uses "zEmbedded" as script root variable.
 */
public class EmbeddedPageRenderer implements PageRenderer {
    private final String _token;
    private final String _zkHostURL;

    public EmbeddedPageRenderer(final String token, final String zkHostURL) {
        try {
            // The token must be an integer once "_zEmbeddedID_" is removed. For example,
            // "_zEmbeddedID_12" passes and "_zEmbeddedID_ab" is rejected; the parsed number is
            // only checked and then discarded.
            Integer.parseInt(token.replace("_zEmbeddedID_", ""));
        } catch (NumberFormatException e) {
            throw new UiException("Invalid embedded token" + token);
        }
        _token = token;
        _zkHostURL = zkHostURL;
    }

    /**
     * Render the page c.f. {@link PageRenderer#render(Page, Writer)}
     *
     * @param page the page to be rendered.
     * @param out  the writer to generate the rendering result to
     */
    public void render(Page page, Writer out) throws IOException {
        final Execution exec = Executions.getCurrent();
        // The whole body is JavaScript, so the header is set before anything is written.
        exec.setResponseHeader("Content-Type", "text/javascript;charset=UTF-8");
        renderPage(exec, page, out);
    }

    private void renderPage(Execution exec, Page page, Writer out) throws IOException {
        // Check whether it is zul page embedded in zul page
        final boolean isIncludeDefer = ((PageImpl) page).getOwner() instanceof Include;
        final StringBuilder sb = new StringBuilder(1024);
        final String pageUuid = page.getUuid();
        // The function opening goes straight to out before the page content, so that content
        // becomes the function body; _injectDOM gets the token and the page UUID.
        if (!isIncludeDefer) {
            sb.append("zEmbedded['_z_loadZKContent_").append(_token).append("'] = function(){")
                    .append("zEmbedded._injectDOM('").append(_token).append("','").append(pageUuid).append("');\n");
            out.write(sb.toString());
        }

        HtmlPageRenders.outPageContent(exec, page, out, true);
        // The builder is cleared and reused for everything that follows the page content.
        sb.setLength(0);

        if (!isIncludeDefer) {
            sb.append("};\n");

            outStyleSheets(exec, sb);
            outJavaScripts(exec, sb, pageUuid);
        }
        // In the Include case the builder is empty here, so nothing follows the page content.
        out.write(sb.toString());
    }

    private void outStyleSheets(Execution exec, StringBuilder sb) throws IOException {
        sb.append("zEmbedded._loadStyleSheets(");
        final List<StyleSheet> styleSheets = HtmlPageRenders.getStyleSheets(exec, null, null);
        final List<Map<String, String>> styleSheetInfoList = new LinkedList<>();
        for (int i = 0, size = styleSheets.size(); i < size; i++) {
            final Map<String, String> info = new HashMap<>();
            final StyleSheet styleSheet = styleSheets.get(i);
            String href = styleSheet.getHref();
            final String media = styleSheet.getMedia();

            if (href != null) {
                try {
                    if (exec != null) {
                        // An href may be an EL expression; it is evaluated to a String, and a null
                        // or empty result skips that style sheet.
                        href = (String) exec.evaluate((Page) null, href, String.class);
                    }
                    if (href != null && href.length() > 0) {
                        info.put("type", styleSheet.getType());
                        // Prefixing the host URL makes each href point at the ZK host instead of
                        // resolving against the embedding page.
                        info.put("href", _zkHostURL + ServletFns.encodeURL(href));
                        if (styleSheet.isDisabled()) {
                            info.put("disabled", "true");
                        }
                        if (media != null) {
                            info.put("media", media);
                        }
                        styleSheetInfoList.add(info);
                    }
                } catch (ServletException e) {
                    throw new UiException(e);
                }
            }
        }
        // This produces a call such as
        // zEmbedded._loadStyleSheets([{"type":..,"href":..}],'token'); entries without an href
        // never reach the list.
        sb.append(JSONArray.toJSONString(styleSheetInfoList)).append(",'").append(_token).append("');\n");
    }

    private void outJavaScripts(Execution exec, StringBuilder sb, String pageUuid) throws IOException {
        final Desktop desktop = exec.getDesktop();
        // With no desktop, the script set falls back to the "ajax" language definitions.
        final String deviceType = desktop != null ? desktop.getDeviceType() : "ajax";
        // A LinkedHashSet drops scripts repeated across language definitions and keeps them in
        // first-seen order.
        final Set<JavaScript> javaScripts = new LinkedHashSet<>(32);

        for (final LanguageDefinition langdef : LanguageDefinition.getByDeviceType(deviceType))
            javaScripts.addAll(langdef.getJavaScripts());
        Map<String, String> info = new HashMap<>();
        final List<Map<String, String>> javaScriptInfoList = new LinkedList<>();

        for (JavaScript js : javaScripts) {
            String src = js.getSrc();
            final Map<String, String> scriptInfo = new HashMap<>();
            String charset = js.getCharset();

            scriptInfo.put("charset", charset);
            if (src != null) {
                try {
                    src = _zkHostURL + ServletFns.encodeURL(src);
                    scriptInfo.put("src", src);
                } catch (ServletException e) {
                    throw new UiException(e);
                }
                // The script whose URL contains "/zk.wpd" goes into info as zkSrc and zkCharset
                // instead of the list; if several match, the last one wins.
                if (src.contains("/zk.wpd")) {
                    info.put("zkSrc", src);
                    info.put("zkCharset", charset);
                    // zk.wpd is passed through info, not javaScriptInfoList
                    continue;
                }
            } else {
                scriptInfo.put("content", js.getContent());
            }
            javaScriptInfoList.add(scriptInfo);
        }
        // When this library property is set, an inline zkopt call is added after all other
        // scripts; for example, "center" gives zkopt({ppos:'center'});.
        final String progressboxPos = Library.getProperty("org.zkoss.zul.progressbox.position", "");
        if (!progressboxPos.isEmpty()) {
            final Map<String, String> zkOptScript = new HashMap<>();
            zkOptScript.put("charset", "UTF-8");
            zkOptScript.put("content", "zkopt({ppos:'" + progressboxPos + "'});");
            javaScriptInfoList.add(zkOptScript);
        }

        info.put("token", _token);
        info.put("pageUuid", pageUuid);
        info.put("zkHostURL", _zkHostURL);
        // This produces zEmbedded._loadJavaScripts(info, list). info always has token, pageUuid
        // and zkHostURL, and has zkSrc only when a zk.wpd script was found.
        sb.append("zEmbedded._loadJavaScripts(")
                .append(JSONObject.toJSONString(info))
                .append(",")
                .append(JSONArray.toJSONString(javaScriptInfoList))
                .append(");");
    }
}
