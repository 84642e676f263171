/*
 * Mutable settings for AbstractApiRequest.exchange. Every value is a string, numbers included, so
 * that it can hold a placeholder until it is resolved.
 */
package shz.third;

/**
 * 第三方接口请求配置, 各值可为${key:default}形式
 */
public class ApiRequestConfig {
	private String url;
	/**
	 * Passed straight to setRequestMethod, so it must be a method name that HttpURLConnection
	 * accepts.
	 */
	private String method = "GET";
	private String proxyHost;
	/**
	 * Parsed with Integer.parseInt, and only when proxyHost is not blank.
	 */
	private String proxyPort;
	/**
	 * Both timeouts are read as integer milliseconds and left at the connection defaults when
	 * blank.
	 */
	private String connectTimeoutMills;
	private String readTimeoutMills;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public String getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
	public String getConnectTimeoutMills() {
		return connectTimeoutMills;
	}
	public void setConnectTimeoutMills(String connectTimeoutMills) {
		this.connectTimeoutMills = connectTimeoutMills;
	}
	public String getReadTimeoutMills() {
		return readTimeoutMills;
	}
	public void setReadTimeoutMills(String readTimeoutMills) {
		this.readTimeoutMills = readTimeoutMills;
	}
}
