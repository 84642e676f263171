/*
 * Base for outgoing HTTP calls to outside APIs. request turns the data object into a map through
 * fastjson and lets the subclass derive the URL and body from it. It then calls before, performs
 * the exchange over HttpURLConnection, calls after with the raw text, and has analysis parse that
 * text into T. The response class T is resolved from the subclass's generic type arguments when
 * the object is constructed. Field initializers run before subclass constructor bodies, so
 * subclasses can fill config in their constructors.
 */
package shz.third;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import shz.IOHelp;
import shz.PRException;
import shz.Validator;

/**
 * 第三方接口请求, 子类在config中填写配置
 * @param <D> 请求数据类型
 * @param <T> 响应类型
 */
public abstract class AbstractApiRequest<D, T extends ApiResponse> {
	protected final ApiRequestConfig config = new ApiRequestConfig();
	/**
	 * getClass() here is the runtime subclass, so the type arguments that subclass binds are
	 * visible.
	 */
	protected final Class<T> tCls = responseClass(getClass());

	// 沿继承链解析T的实际类型
	@SuppressWarnings("unchecked")
	private static <T> Class<T> responseClass(Class<?> cls) {
		Map<TypeVariable<?>, Type> actual = new HashMap<>();
		// Walks from the concrete class up to this base, recording what each superclass's type
		// variables are bound to.
		for(Class<?> c = cls; c != AbstractApiRequest.class; c = c.getSuperclass()) {
			if(!(c.getGenericSuperclass() instanceof ParameterizedType)) continue;
			Type[] args = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments();
			TypeVariable<?>[] params = c.getSuperclass().getTypeParameters();
			// A variable bound to a lower class's variable is replaced by that class's resolved
			// value; e.g. for C extends B<Echo> and B<X> extends AbstractApiRequest<String, X>, X
			// maps to Echo, so T maps to Echo.
			for(int i = 0; i < args.length; i++) actual.put(params[i], actual.getOrDefault(args[i], args[i]));
		}
		Type t = actual.get(AbstractApiRequest.class.getTypeParameters()[1]);
		// Null when T is still a variable or a parameterized type such as List<X>, not a plain
		// class.
		return t instanceof Class ? (Class<T>) t : null;
	}

	/**
	 * request reads the config through this method rather than through the field, so a subclass
	 * can return adjusted values.
	 */
	protected ApiRequestConfig getConfig() {
		return config;
	}
	protected String url(Map<String, Object> dataMap) {
		// The default ignores dataMap; an override can build a query from it.
		return config.getUrl();
	}
	protected abstract T analysis(String response);
	protected abstract String body(Map<String, Object> dataMap);
	protected abstract void before(String url, String body);
	protected abstract void after(String url, String body, String response);

	public T request(D data) {
		ApiRequestConfig config = getConfig();
		// Null data becomes an empty map; otherwise fastjson gives the object's properties as a
		// JSONObject.
		Map<String, Object> dataMap = data == null ? new HashMap<>() : (JSONObject) JSON.toJSON(data);
		String url = url(dataMap), body = body(dataMap);
		// The hooks run in a fixed order: before, then the exchange, then after with the raw text,
		// and analysis last.
		before(url, body);
		String response;
		try {
			response = exchange(config, url, body);
		} catch (IOException e) {
			// Only I/O failures are wrapped, as code 500; runtime exceptions from the hooks or
			// from analysis pass through unchanged.
			throw PRException.of(e);
		}
		after(url, body, response);
		return analysis(response);
	}

	private static String exchange(ApiRequestConfig config, String url, String body) throws IOException {
		// A proxy is used only when a host is set, and the port must then be decimal text, or
		// parseInt throws NumberFormatException.
		Proxy proxy = Validator.isBlank(config.getProxyHost()) ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxyHost(), Integer.parseInt(config.getProxyPort())));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setRequestMethod(config.getMethod());
		// Blank timeouts keep the HttpURLConnection defaults; set values are in milliseconds.
		if(Validator.nonBlank(config.getConnectTimeoutMills())) conn.setConnectTimeout(Integer.parseInt(config.getConnectTimeoutMills()));
		if(Validator.nonBlank(config.getReadTimeoutMills())) conn.setReadTimeout(Integer.parseInt(config.getReadTimeoutMills()));
		// A null body sends no output and no content type; a non-null body is sent as UTF-8 JSON.
		if(body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "application/json; charset=utf-8");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		StringWriter sw = new StringWriter();
		try {
			// For error statuses getInputStream throws an IOException, which request wraps as a
			// 500 PRException; the reply is always decoded as UTF-8.
			IOHelp.read(IOHelp.getBr(conn.getInputStream(), StandardCharsets.UTF_8), sw);
		} finally {
			// disconnect runs even when reading fails.
			conn.disconnect();
		}
		return sw.toString();
	}
}
