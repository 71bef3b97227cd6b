package org.zkoss.zkmax.ui.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.lang.Generics;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;

/**
 * A desktop recycle implementation that caches the removed desktops
 * by their URI in the session, so they can be reused when the same URI is requested again.
 */
public class DesktopRecycle implements org.zkoss.zk.ui.util.DesktopRecycle {
    private static final String ATTR_RECYCLE = DesktopRecycle.class.getName();

    public boolean beforeRemove(Execution exec, Desktop desktop, int cause) {
        final Session sess = exec.getSession();
        Map<String, Info> cache;
        // Locking on the session makes sure only one cache map is ever created and stored per
        // session, even when two desktops are removed at once.
        synchronized (sess) {
            cache = Generics.cast((Map) sess.getAttribute(ATTR_RECYCLE));
            if (cache == null) sess.setAttribute(ATTR_RECYCLE, cache = newCache0(sess));
        }

        final String uri = getURI(desktop);
        // Each URI keeps one entry, so a second desktop with the same URI replaces the first.
        if (shallCache(desktop, uri, cause))
            synchronized (cache) {
                final Info info = new Info(desktop);
                final Info prev = cache.put(uri, info);
                // If the entry already stored has a later timestamp, it is put back, so the newest
                // desktop for a URI stays cached. With equal timestamps, the new entry wins.
                if (prev != null && prev.time > info.time)
                    cache.put(uri, prev); //restore
            }
        return true;
    }


    /**
     * Returns the URI of the desktop that is the request path with query string.
     * For example, of the request URL is {@code http://localhost:8080/zul/hello.zul?p1=v1},
     * the URI will be {@code /zul/hello.zul?p1=v1}.
     */
    protected static String getURI(Desktop desktop) {
        // With path "/a.zul" and query "x=1", this gives "/a.zul?x=1". A null query gives the path
        // alone.
        final String path = desktop.getRequestPath(), query = desktop.getQueryString();
        return query != null ? path + '?' + query : path;
    }

    public void afterRemove(Session sess, Desktop desktop) {
        // There is no session lock here, since a null cache simply means nothing was cached.
        final Map<String, Info> cache = Generics.cast((Map) sess.getAttribute(ATTR_RECYCLE));
        if (cache != null)
            synchronized (cache) {
                cache.remove(getURI(desktop));
            }
    }

    public Desktop beforeService(Execution exec, String uri) {
        final Session sess = exec.getSession();
        // A request may have no session; in that case nothing is ever reused.
        if (sess != null) {
            final Map<String, Info> cache = Generics.cast((Map) sess.getAttribute(ATTR_RECYCLE));
            if (cache != null)
                synchronized (cache) {
                    final Info info = cache.get(uri);
                    if (info != null) {
                        final int elapsed = info.getElapsed();
                        // A reused desktop is removed from the cache, so it is handed out to at
                        // most one request.
                        if (shallReuse(info.desktop, uri, elapsed)) {
                            cache.remove(uri);
                            return info.desktop;
                        }
                        // An entry that is neither reused nor expunged stays in the cache for
                        // later requests.
                        if (shallExpunge(info.desktop, uri, elapsed))
                            cache.remove(uri);
                    }
                    return null;
                }
        }
        return null;
    }

    public void afterService(Desktop desktop) {
    }

    /**
     * Called to create a cache map used to store desktop and its information.
     * <p>Default: returns a {@link java.util.HashMap}.
     *
     * @param sess the session that the cache will reside under
     */
    protected Map newCache(Session sess) {
        return new HashMap();
    }

    /**
     * Only here is the raw map from newCache cast to the typed cache.
     */
    private Map<String, Info> newCache0(Session sess) {
        return newCache(sess);
    }

    /**
     * Called before a desktop is removed to test whether it shall be cached.
     * <p>Default: always returns true.
     */
    protected boolean shallCache(Desktop desktop, String uri, int cause) {
        return true;
    }

    /**
     * Tests whether it is OK to reuse the desktop that has been cached.
     * <p>Default: if the desktop has been expired for 600 seconds, it always return false
     * (i.e., not reuse)
     *
     * @param desktop    the desktop
     * @param uri        URI of the cache
     * @param secElapsed number of seconds elapsed since it is cached.
     */
    protected boolean shallReuse(Desktop desktop, String uri, int secElapsed) {
        return secElapsed <= 600;
    }

    /**
     * Tests whether it is OK to expunge the desktop that has been cached.
     * It is called only if {@link #shallReuse} returns false.
     * <p>Default: if the desktop has been expired for 600 seconds, it always return true
     *
     * @param desktop    the desktop
     * @param uri        URI of the cache
     * @param secElapsed number of seconds elapsed since it is cached.
     */
    protected boolean shallExpunge(Desktop desktop, String uri, int secElapsed) {
        return secElapsed > 600;
    }

    private static class Info implements Serializable {
        private final Desktop desktop;
        private final long time;

        private Info(Desktop desktop) {
            this.desktop = desktop;
            this.time = System.currentTimeMillis();
        }

        private int getElapsed() {
            // The elapsed time is rounded down to whole seconds. For example, 1999 ms gives 1. The
            // int cast would overflow only after about 68 years.
            return (int) ((System.currentTimeMillis() - time) / 1000);
        }
    }
}
