// Stand-in for the host framework's view-model proxy factory; the stand-in makes no proxies, so writes go to the
// object itself.
package org.zkoss.bind.proxy;

public class ProxyHelper {
	public static <T> T createProxyIfAny(T origin) {
		// ZK returns a proxy for proxyable beans; this returns every object unchanged.
		return origin;
	}
}
