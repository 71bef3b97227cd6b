/* Client script of the embedded apps: shows a page of this server inside an element of another site.
 * zEmbedded.load(elementId, pageURL[, absURL]) asks the page for its embedded answer (a script that
 * EmbeddedPageRenderer writes); the answer calls back _loadStyleSheets, _loadJavaScripts and, once the
 * scripts are loaded, the loader function it defined for its token, which calls _injectDOM.
 */
(function (global) {
	var zEmbedded = global.zEmbedded = global.zEmbedded || {}, seq = 0, targets = {};

	function addScript(src, charset, content, onload) {
		var s = document.createElement('script');
		if (charset) s.charset = charset;
		if (src) {
			s.src = src;
			s.onload = s.onerror = onload;
		} else {
			s.text = content;
		}
		document.head.appendChild(s);
		if (!src && onload) onload();
	}

	zEmbedded.load = function (elementId, url, absURL) {
		var token = '_zEmbeddedID_' + (++seq);
		targets[token] = document.getElementById(elementId);
		addScript(url + (url.indexOf('?') < 0 ? '?' : '&') + '_zEmbeddedID_=' + encodeURIComponent(token)
			+ '&_zEmbeddedAbsURL_=' + encodeURIComponent(absURL || '$fromZKEmbeddedScriptSrc$'));
		return token;
	};

	zEmbedded._injectDOM = function (token, pageUuid) {
		var div = document.createElement('div');
		div.id = pageUuid;
		targets[token].appendChild(div);
	};

	zEmbedded._loadStyleSheets = function (list, token) {
		for (var i = 0; i < list.length; i++) {
			var link = document.createElement('link');
			link.rel = 'stylesheet';
			link.type = list[i].type;
			link.href = list[i].href;
			if (list[i].media) link.media = list[i].media;
			if (list[i].disabled) link.disabled = true;
			document.head.appendChild(link);
		}
	};

	zEmbedded._loadJavaScripts = function (info, list) {
		var i = 0;
		function next() {
			if (i < list.length) {
				var js = list[i++];
				addScript(js.src, js.charset, js.content, next);
			} else {
				zEmbedded['_z_loadZKContent_' + info.token]();
			}
		}
		if (info.zkSrc) addScript(info.zkSrc, info.zkCharset, null, next);
		else next();
	};
})(window);
