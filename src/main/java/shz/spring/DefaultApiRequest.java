/*
 * Adds Spring-specific steps to the request flow of AbstractApiRequest: configuration values
 * written as ${...} placeholders are resolved through BeanContainer.getProperty, responses are
 * parsed from JSON into tCls, and request data goes either into the query string or into a JSON
 * body, depending on the HTTP method.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.HttpHelp;
import shz.third.AbstractApiRequest;
import shz.third.ApiRequestConfig;
import shz.third.ApiResponse;

public class DefaultApiRequest<D,T extends ApiResponse> extends AbstractApiRequest<D,T>{
	protected static final Logger logger = LoggerFactory.getLogger(DefaultApiRequest.class);
	
	protected T analysis(String response) {
		return JSON.parseObject(response, tCls);
	}
	@Override
	protected ApiRequestConfig getConfig() {
		ApiRequestConfig config = super.getConfig();
		// Each field is resolved separately, and a value that is not a placeholder is kept as it
		// is.
		config.setUrl(BeanContainer.getProperty(config.getUrl()));
		config.setMethod(BeanContainer.getProperty(config.getMethod()));
		config.setProxyHost(BeanContainer.getProperty(config.getProxyHost()));
		config.setProxyPort(BeanContainer.getProperty(config.getProxyPort()));
		config.setConnectTimeoutMills(BeanContainer.getProperty(config.getConnectTimeoutMills()));
		config.setReadTimeoutMills(BeanContainer.getProperty(config.getReadTimeoutMills()));
		return config;
	}
	@Override
	protected String url(Map<String,Object> dataMap) {
		String url = super.url(dataMap);
		// Methods starting with P, such as POST, PUT and PATCH, keep the bare URL because their
		// data goes into the body; all others, GET included, have dataMap appended to the URL.
		if(config.getMethod().startsWith("P"))	return url;
		return HttpHelp.jointUrl(url, dataMap);
	}
	
	protected String body(Map<String, Object> dataMap) {
		// An empty map or a method not starting with P gives null, so a GET never carries a body.
		if(dataMap.isEmpty() || !config.getMethod().startsWith("P")) return null;
		return JSON.toJSONString(dataMap);
	}

	protected void before(String url, String body) {
		if(logger.isInfoEnabled()) logger.info("请求url:{},body:{}", url, body);
	}
	protected void after(String url, String body, String response) {
		if(logger.isInfoEnabled()) logger.info("请求url:{},body:{},响应:{}", url, body, response);
	}
}
