/*
 * Helpers for the servlet layer: they reach the current request and response through Spring's
 * RequestContextHolder, read the client IP, an AJAX flag and the body from a request, and write
 * JSON, HTML, image and file-download responses. Every response writer calls initHeaders first, so
 * the caller's headers, or a default set of JSON and open CORS headers, are in place before the
 * content type and body are set. IO failures are rethrown through PRException.of. getContentType
 * maps a file extension to the MIME type used by the image and download writers.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.FileHelp;
import shz.Help;
import shz.IOHelp;
import shz.PRException;
import shz.RegexHelp;
import shz.Response;
import shz.ToMap;
import shz.Validator;
import shz.msg.FailureMsg;

public final class ServletHelp {
	private ServletHelp() {
		throw new IllegalStateException();
	}
	public static HttpServletRequest getRequest() {
		// Returns null on a thread with no request bound, such as a scheduled task; the cast
		// assumes servlet-based request attributes.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if(attributes == null) return null; return attributes.getRequest();
	}
	public static HttpServletResponse getResponse() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if(attributes == null) return null; return attributes.getResponse();
	}
	public static String getIp(HttpServletRequest request) {
		String ip;
		if(isIp(ip = request.getHeader("x-forwarded-for"))) 
			return ip.split(",")[0].trim();
		if(isIp(ip = request.getHeader("proxy-client-ip"))) 
			return ip;
		if(isIp(ip = request.getHeader("wl-proxy-client-ip"))) 
			return ip;
		if(isIp(ip = request.getHeader("http_client_ip"))) 
			return ip;
		if(isIp(ip = request.getHeader("http_x_forwarded_for"))) 
			return ip.split(",")[0].trim();
		if((ip = request.getRemoteAddr()) != null && ip.contains(","))
			return ip.substring(0, ip.indexOf(",")).trim();
		return ip;
	}
	private static boolean isIp(String ip) {
		// Null, empty and "unknown" in any letter case all count as absent.
		return ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip);
	}
	public static boolean isAjax(HttpServletRequest request) {
		// Lower-case header names work because servlet containers match header names without
		// regard to case.
		String header = request.getHeader("accept");
		if(header != null && header.contains("application/json"))
			return true;
		header = request.getHeader("x-requested-with");
		return header != null && header.contains("XMLHttpRequest") ;
	}
	/**
	 * 若请求数据为application/json,则获取流中数据
	 * 若有查询字符串则转换名值为JsonObject字符串, 否则返回缓存的请求内容
	 */
	public static String getRequestBody(HttpServletRequest request) {
		if(request == null)
			return null;
		String header = request.getHeader("content-type");
		// A JSON body is read from the input stream in the request's charset, or in UTF-8 when
		// none is set; this consumes the stream for any later reader.
		if(header != null && header.contains("application/json")) {
			StringWriter sw = new StringWriter();
			try {
				String encoding = request.getCharacterEncoding();
				IOHelp.read(IOHelp.getBr(request.getInputStream(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)), sw);
			} catch (IOException e) {
				throw PRException.of(e);
			}
			return sw.toString();
		}
		String queryString = request.getQueryString();
		if(Validator.nonBlank(queryString)) {
			// A query string becomes a JSON object of decoded names and values, so a=1&b=x%20y
			// gives {"a":"1","b":"x y"}, and a part without "=" maps to an empty string.
			String[] array = queryString.split("&"); 
			return JSON.toJSONString(
					ToMap.explicitCollect(
							Arrays.stream(array).map(s -> s.split("=", 2)), kv -> decode(kv[0]), kv -> kv.length > 1 ? decode(kv[1]) : "", array.length));
		}
		// With neither JSON content nor a query string, the request must be a
		// ContentCachingRequestWrapper or the cast throws ClassCastException; its cache holds only
		// bytes already read from the stream.
		ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper) request;
		try {
			return new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw PRException.of(e);
		}
	}
	private static String decode(String s) {
		try {
			// Query parts are always decoded as UTF-8, whatever the request encoding is, and "+"
			// becomes a space.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw PRException.of(e);
		}
	}
	
	public static void responseJson(HttpServletResponse response, Map<String, String> headers, Response<?> result) {
		initHeaders(response, headers);
		final String contentType = response.getContentType();
		// A blank content type becomes JSON in UTF-8; an existing type without JSON is kept, and a
		// second content-type header is added rather than replacing it.
		if(Validator.isBlank(contentType))
			response.setHeader("content-type", "application/json; charset=utf-8");
		else if(!contentType.contains("application/json"))
			response.addHeader("content-type", "application/json");
		// The result code is used directly as the HTTP status.
		response.setStatus(result.getCode());
		// Closing the writer commits the response, so nothing more can be written to it
		// afterwards.
		try (PrintWriter writer = response.getWriter()) {
			writer.write(JSON.toJSONString(result));
			writer.flush();
		} catch (IOException e) {
			throw PRException.of(e);
		}
	}
	
	public static void initHeaders(HttpServletResponse response, Map<String, String> headers) {
		// Caller headers replace the defaults completely; only without headers are the defaults
		// applied, and each one only where that header is still blank, so headers set earlier stay
		// as they are.
		if(Validator.nonBlank(headers))
			headers.forEach(response::setHeader);
		else {
			if(Validator.isBlank(response.getHeader("content-type")))
				response.setHeader("content-type", "application/json; charset=utf-8");
			if(Validator.isBlank(response.getHeader("access-control-allow-origin")))
				response.setHeader("access-control-allow-origin", "*");
			if(Validator.isBlank(response.getHeader("access-control-allow-headers")))
				response.setHeader("access-control-allow-headers", "*");
			if(Validator.isBlank(response.getHeader("access-control-allow-methods")))
				response.setHeader("access-control-allow-methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE, CONNECT");
			if(Validator.isBlank(response.getHeader("access-control-allow-credentials")))
				response.setHeader("access-control-allow-credentials", "true");
			if(Validator.isBlank(response.getHeader("connection")))
				response.setHeader("connection", "keep-alive");
		}
	}
	
	public static void responseJson(HttpServletResponse response, Map<String, String> headers, Throwable t, Consumer<String> consumer) {
		// The failure Response comes from PRException.exceptionCaught, and the callback formats
		// the failure code, message and cause into one line for consumer, for example a logger.
		Response<Void> result = PRException.of(t).exceptionCaught(e -> {
			if(consumer != null) {
				FailureMsg msg = e.msg();
				consumer.accept(Help.format("code:%d,msg:%s,cause:%s", msg.code(), msg.msg(), e));
			}
		});
		initHeaders(response, headers);
		String connection = response.getHeader("connection");
		// After an error the connection is always asked to close: a keep-alive value, such as the
		// default set just above, is overwritten, while any other value gains a second connection
		// header.
		if(connection != null && connection.contains("keep-alive"))
			response.setHeader("connection", "close");
		else
			response.addHeader("connection", "close");
		// With null headers the nested call runs initHeaders again, which fills only still-blank
		// defaults and so leaves the headers set above unchanged.
		responseJson(response, null, result);
	}
	/**
	 * 响应视图,其实就是一个html页面
	 * @param bytes 页面内容
	 */
	public static void responseView(HttpServletResponse response, Map<String, String> headers, byte[] bytes) {
		initHeaders(response, headers);
		final String contentType = response.getContentType();
		// A JSON content type, usually the default from initHeaders, is replaced by HTML in UTF-8;
		// another type without HTML keeps its value and gains a second text/html header.
		if(Validator.isBlank(contentType) || contentType.contains("application/json"))
			response.setHeader("content-type", "text/html; charset=utf-8");
		else if(!contentType.contains("text/html"))
			response.addHeader("content-type", "text/html");
		try (PrintWriter writer = response.getWriter()) {
			// The bytes are decoded with the charset named in the content type, so "text/html;
			// charset=utf-8" gives UTF-8, falling back to UTF-8 when none is named; the writer
			// then encodes the text in the response's own encoding.
			String charset = RegexHelp.find(response.getContentType(), 0, "(\"|;)\\s*charset=\\s*([\\w-]+)", 2);
			String msg;
			if(Validator.isBlank(charset)) msg = new String(bytes, StandardCharsets.UTF_8);
			else msg = new String(bytes, Charset.forName(charset.toUpperCase(Locale.ENGLISH)));	
			writer.write(msg);
			writer.flush();
		} catch (IOException e) {
			throw PRException.of(e);
		}
	}
	/**
	 * 响应图片, 结束后关闭输入流
	 */
	public static void responseImage(HttpServletResponse response, Map<String, String> headers, String type, InputStream is) {
		initHeaders(response, headers);
		if(Validator.isBlank(type)) 
			type = is.markSupported() ? FileHelp.getFileType(is) : "jpg";
		try (OutputStream os = response.getOutputStream()) {
			response.setContentType(getContentType(type));
			// The content length is what is.available() reports, which is the full size only for
			// streams that report every remaining byte.
			response.setContentLength(is.available());
			IOHelp.read(is, 0, 0, os, 1 << 10, null, null);
		} catch (IOException e) {
			throw PRException.of(e);
		} finally {
			// The input stream is closed in every case, failures included.
			IOHelp.close(is);
		}
	}
	/**
	 * 获取文件内容类型
	 */
	public static String getContentType(String type) {
		// Matching is case-sensitive, so "PNG" falls through to the octet-stream default, and a
		// null type throws NullPointerException in the switch.
		switch (type) {//Content-Type[文件MIME类型]封装响应头,描述该响应数据的媒体类型
		case "doc":
		case "docx":
			return "application/msword";
		case "xls":
		case "xlsx":
			return "application/vnd.ms-excel";
		case "pdf":
			return "application/pdf";
		case "ppt":
			return "application/vnd.ms-powerpoint";
		case "img":
			return "application/x-img";
		case "bmp":
			return "application/x-bmp";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "png":
			return "image/png";
		case "svg":
			return "image/svg+xml";
		default:
			return "application/octet-stream;charset=ISO8859-1";
		}
	}
	
	public static void responseImage(HttpServletResponse response, String type, String path) {
		// A path that FileHelp.findFile cannot resolve throws NullPointerException before any
		// header is written.
		responseImage(response, null, type, IOHelp.getBis(Objects.requireNonNull(FileHelp.findFile(path))));
	}
	
	public static void download(HttpServletResponse response, Map<String, String> headers, 
			String type, String filename, InputStream is, long offset) {
		initHeaders(response, headers);
		if(Validator.isBlank(type)) 
			type = is.markSupported() ? FileHelp.getFileType(is) : "*";
		try {	
			// The length is the available bytes minus offset, floored at zero, so 1000 available
			// bytes with an offset of 200 give 800.
			response.setContentLength((int) Math.max(is.available() - offset, 0));
			response.setContentType(getContentType(type));
			// The filename is written with UTF-8 encoding in Content-Disposition, so names outside
			// ASCII can be carried.
			response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(filename, StandardCharsets.UTF_8).build().toString());
			// Unlike responseImage, this method leaves the input stream open, and closing it stays
			// with the caller.
			IOHelp.read(is, offset, 0, response.getOutputStream(), 1 << 10, null, null);
		} catch (IOException e) {
			throw PRException.of(e);
		}
	}
	
	public static void download(HttpServletResponse response, String type, String path, long offset) {
		File file = Objects.requireNonNull(FileHelp.findFile(path));
		// The download name is the file's own name, and a blank type lets the file content decide
		// the MIME type where the stream supports mark.
		download(response, null, type, file.getName(), IOHelp.getBis(file), offset);
	}
}
