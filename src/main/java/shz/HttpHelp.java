/*
 * Appends URL-encoded query parameters to a URL, choosing the right separator for URLs that
 * already carry a query.
 */
package shz;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class HttpHelp {
	private HttpHelp() {
		throw new IllegalStateException();
	}
	/**
	 * 将参数编码后拼接到url
	 */
	public static String jointUrl(String url, Map<String, Object> params) {
		if(params == null || params.isEmpty()) return url;
		StringBuilder sb = new StringBuilder(url);
		// Adds '?' when the URL has none yet, and '&' when its query does not already end in '?'
		// or '&'.
		if(url.indexOf('?') == -1) sb.append('?');
		else if(!url.endsWith("?") && !url.endsWith("&")) sb.append('&');
		try {
			for(Map.Entry<String, Object> e : params.entrySet())
				sb.append(encode(e.getKey())).append('=').append(encode(e.getValue() == null ? "" : e.getValue().toString())).append('&');
		} catch (UnsupportedEncodingException e) {
			throw PRException.of(e);
		}
		// Drops the '&' written after the last pair, which always exists because params is
		// non-empty here; e.g. "/p" with {a=1, b=null} gives "/p?a=1&b=".
		return sb.substring(0, sb.length() - 1);
	}
	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
