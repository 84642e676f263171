/*
 * Tests ServletHelp against Spring mock requests and responses. It covers thread-bound request
 * lookup, the order of client IP headers, ajax detection, and reading request bodies from JSON,
 * from the query string and from a cached wrapper. It also covers JSON, view and image responses,
 * content type lookup by extension, and downloads from an offset. JUnit creates a new instance for
 * each test, so the fields start fresh every time; other takes a second response within the same
 * test.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.Response;
import shz.msg.ClientFailureMsg;

class ServletHelpTest {
	final MockHttpServletRequest request = new MockHttpServletRequest();
	final MockHttpServletResponse response = new MockHttpServletResponse(), other = new MockHttpServletResponse();

	@Test
	void requestAndResponseOfThread() {
		// RequestContextHolder binds the attributes to the current thread, and ServletHelp is
		// expected to read them from there.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
		assertSame(request, ServletHelp.getRequest());
		assertSame(response, ServletHelp.getResponse());
		RequestContextHolder.resetRequestAttributes();
		// After the reset no request is bound, so null is expected rather than an exception.
		assertNull(ServletHelp.getRequest());
	}

	@Test
	void getIpHeaderOrder() {
		// A comma-separated address list gives its first entry.
		request.setRemoteAddr("10.0.0.9, 10.0.0.8");
		assertEquals("10.0.0.9", ServletHelp.getIp(request));
		// This header is expected to win over the remote address.
		request.addHeader("http_x_forwarded_for", "5.5.5.5");
		assertEquals("5.5.5.5", ServletHelp.getIp(request));
		request.addHeader("proxy-client-ip", "2.2.2.2");
		request.addHeader("x-forwarded-for", "unknown");
		// An "unknown" value is skipped, and proxy-client-ip is expected to rank above
		// http_x_forwarded_for.
		assertEquals("2.2.2.2", ServletHelp.getIp(request));
	}

	@Test
	void isAjax() {
		assertFalse(ServletHelp.isAjax(request));
		request.addHeader("accept", "application/json");
		// An accept header with application/json is enough; so is x-requested-with set to
		// XMLHttpRequest.
		assertTrue(ServletHelp.isAjax(request));
		MockHttpServletRequest xhr = new MockHttpServletRequest();
		xhr.addHeader("x-requested-with", "XMLHttpRequest");
		assertTrue(ServletHelp.isAjax(xhr));
	}

	@Test
	void getRequestBodyForms() throws Exception {
		request.setContentType("application/json");
		request.setContent("{\"a\":\"中\"}".getBytes(StandardCharsets.UTF_8));
		// A JSON body is returned as text decoded as UTF-8.
		assertEquals("{\"a\":\"中\"}", ServletHelp.getRequestBody(request));
		MockHttpServletRequest query = new MockHttpServletRequest();
		query.setQueryString("a=1&b&a=2");
		// Query pairs become a JSON object: a repeated key keeps the last value, and a key with no
		// value gets "".
		assertEquals("{\"a\":\"2\",\"b\":\"\"}", ServletHelp.getRequestBody(query));
		query.setQueryString(null);
		query.setCharacterEncoding("UTF-8");
		query.setContent("x=1".getBytes());
		ContentCachingRequestWrapper cached = new ContentCachingRequestWrapper(query);
		// The stream is drained first so that the wrapper's cache holds the body, which
		// getRequestBody is then expected to return.
		StreamUtils.drain(cached.getInputStream());
		assertEquals("x=1", ServletHelp.getRequestBody(cached));
	}

	@Test
	void responseJsonWithDefaultOrGivenHeaders() throws Exception {
		// Null headers apply the defaults: status taken from the Response code, a "*" CORS header
		// and the JSON content type.
		ServletHelp.responseJson(response, null, new Response<>(201, "ok", 7));
		assertEquals(201, response.getStatus());
		assertEquals("*", response.getHeader("access-control-allow-origin"));
		assertEquals("application/json; charset=utf-8", response.getContentType());
		assertEquals(7, JSON.parseObject(response.getContentAsString()).getIntValue("data"));
		// Given headers replace the defaults, so no CORS header is set.
		ServletHelp.responseJson(other, Collections.singletonMap("x-a", "b"), new Response<>(200, "ok", null));
		assertEquals("b", other.getHeader("x-a"));
		assertNull(other.getHeader("access-control-allow-origin"));
	}

	@Test
	void responseJsonOfException() throws Exception {
		List<String> log = new ArrayList<>();
		try {
			ClientFailureMsg.requireNon(true, "缺少%s", "id");
		} catch (RuntimeException e) {
			// The log consumer gets one line in the form "code:...,msg:...,cause:...".
			ServletHelp.responseJson(response, null, e, log::add);
		}
		assertEquals(400, response.getStatus());
		// Error responses are expected to carry "connection: close".
		assertEquals("close", response.getHeader("connection"));
		JSONObject body = JSON.parseObject(response.getContentAsString());
		assertEquals("缺少id", body.getString("msg"));
		assertTrue(log.get(0).startsWith("code:400,msg:缺少id,cause:"), log.get(0));
		// A plain exception becomes status 500 with its own message, and a null consumer is
		// accepted.
		ServletHelp.responseJson(other, null, new IllegalStateException("boom"), null);
		assertEquals(500, other.getStatus());
		assertEquals("boom", JSON.parseObject(other.getContentAsString()).getString("msg"));
	}

	@Test
	void responseViewInContentTypeCharset() throws Exception {
		// The charset in the given content type must be used, so GBK bytes read back as the same
		// text; with no headers UTF-8 is assumed.
		ServletHelp.responseView(response, Collections.singletonMap("content-type", "text/html; charset=GBK"), "<p>中文</p>".getBytes("GBK"));
		assertEquals("<p>中文</p>", response.getContentAsString());
		ServletHelp.responseView(other, null, "<p>中文</p>".getBytes(StandardCharsets.UTF_8));
		assertEquals("<p>中文</p>", other.getContentAsString());
	}

	@Test
	void responseImageAsGivenWithItsType(@TempDir Path dir) throws Exception {
		byte[] png = image("png"), gif = image("gif");
		// The type is detected from the stream's first bytes, and all bytes must still be written
		// afterwards.
		ServletHelp.responseImage(response, null, null, new BufferedInputStream(new ByteArrayInputStream(png)));
		ServletHelp.responseImage(other, null, Files.write(dir.resolve("a"), gif).toString());
		assertTrue(response.getContentType().startsWith("image/png"));
		assertArrayEquals(png, response.getContentAsByteArray());
		assertTrue(other.getContentType().startsWith("image/gif"));
		// The file variant also sets the content length from the file size.
		assertEquals(gif.length, other.getContentLength());
		assertArrayEquals(gif, other.getContentAsByteArray());
	}

	static byte[] image(String type) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A 2x3 RGB image written with the JDK's own ImageIO writers for the given format.
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), type, os);
		return os.toByteArray();
	}

	@Test
	void getContentTypeByFileType() {
		assertEquals("application/vnd.ms-excel", ServletHelp.getContentType("xlsx"));
		// The exact strings returned for these extensions are checked.
		assertEquals("application/octet-stream;charset=ISO8859-1", ServletHelp.getContentType("zip"));
	}

	@Test
	void downloadFromOffset(@TempDir Path dir) throws Exception {
		// Offset 5 skips the first five bytes of "%PDF-body", leaving "body" with length 4; the
		// name is sent in the UTF-8 filename* form.
		ServletHelp.download(response, null, "pdf", "a.pdf", new ByteArrayInputStream("%PDF-body".getBytes()), 5);
		assertEquals("body", response.getContentAsString());
		assertEquals(4, response.getContentLength());
		assertEquals("attachment; filename*=UTF-8''a.pdf", response.getHeader("Content-Disposition"));
		// With a path, the type comes from the file's content and the download name from the file
		// name.
		ServletHelp.download(other, null, Files.write(dir.resolve("b.pdf"), "%PDF-1.4".getBytes()).toString(), 0);
		assertTrue(other.getContentType().startsWith("application/pdf"));
		assertEquals("%PDF-1.4", other.getContentAsString());
		assertEquals("attachment; filename*=UTF-8''b.pdf", other.getHeader("Content-Disposition"));
	}
}
