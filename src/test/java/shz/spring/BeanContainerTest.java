/*
 * Spring test of BeanContainer, which the context uses as its initializer. It covers lookup and
 * creation of beans, unwrapping of proxies, reading parameter names, registration by class,
 * annotation or supertype, and reflective calls with arguments given as strings. It also covers
 * placeholder resolution and a full API round trip. Before the context starts, a local HTTP echo
 * server begins on a free port and its URL is published as api.url, so EchoRequest can resolve
 * "${api.url}" to it.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.util.StreamUtils;

import shz.PRException;
import shz.third.ApiResponse;

/**
 * Spring accepts only ApplicationContextInitializer implementations here, so BeanContainer runs on
 * the context before it is refreshed.
 */
@SpringJUnitConfig(classes = BeanContainerTest.Config.class, initializers = BeanContainer.class)
@TestPropertySource(properties = {"log.path=/tmp/shz-logs", "greeting=hi"})
class BeanContainerTest {
	// calc is the only declared bean, so its name is "calc" and no definition named "Calc" exists.
	static class Config {
		@Bean Calc calc() { return new Calc(); }
	}
	public static class Calc {
		/**
		 * One primitive and one wrapper parameter, so that the tests cover both kinds of type
		 * name.
		 */
		public int add(int a, Integer b) { return a + b; }
		/**
		 * Package-private, so invokeParsesArguments shows that invoke reaches non-public methods;
		 * p.x + "," gives text such as "3,4".
		 */
		String name(Point p) { return p.x + "," + p.y; }
	}
	public static class Point {
		public int x, y;
	}
	public static class Made {
		/**
		 * The only constructor is private, yet getFindsOrMakesBeans expects BeanContainer to
		 * create an instance.
		 */
		private Made() {}
	}
	// Runtime retention is needed for reflection to see the annotation during the class path scan.
	@Retention(RetentionPolicy.RUNTIME) @interface Marked {}
	@Marked static class MarkedJob {}
	interface Job {}
	static class NightJob implements Job {}
	// Its single constructor takes the found class, which registerBeanDefinitions reads back
	// through type, and its parameter name "type" is checked in getParameterNames.
	public static class Holder {
		final Class<?> type;
		public Holder(Class<?> type) { this.type = type; }
	}

	// 回显请求的方法, 查询字符串与body
	@DynamicPropertySource
	static void api(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 asks the system for a free port; backlog 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// The echoed body is the parsed JSON or what JSON.parse gives for the request text;
			// the GET test expects it to end up null.
			String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] answer = JSON.toJSONBytes(new JSONObject().fluentPut("method", exchange.getRequestMethod())
					.fluentPut("query", exchange.getRequestURI().getRawQuery()).fluentPut("body", JSON.parse(body)));
			// The exact length is sent before the body is written, and close ends the exchange.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// The supplier reads the port only after start, when the bound port is known.
		registry.add("api.url", () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
	}
	// The public fields match the keys of the echo reply, so the parsed response fills them.
	public static class Echo implements ApiResponse {
		public String method, query;
		public Point body;
	}
	static class EchoRequest extends DefaultApiRequest<Point, Echo> {
		EchoRequest(String method) {
			config.setUrl("${api.url}");
			config.setMethod(method);
			// api.timeout is not defined in this test, so the read timeout resolves to its default
			// of 5000 ms.
			config.setReadTimeoutMills("${api.timeout:5000}");
		}
	}

	@Autowired
	ApplicationContext context;

	static Point point(int x, int y) {
		Point p = new Point();
		p.x = x;
		p.y = y;
		return p;
	}

	@Test
	void initializerKeepsContextAndLogPath() {
		// The initializer is expected to keep the context and to copy log.path from the properties
		// into a system property.
		assertSame(context, BeanContainer.getContext());
		assertEquals("/tmp/shz-logs", System.getProperty("log.path"));
	}

	@Test
	void getFindsOrMakesBeans() {
		assertSame(context.getBean(Calc.class), BeanContainer.get("calc"));
		assertSame(context.getBean(Calc.class), BeanContainer.get(Calc.class));
		// An unknown name gives null rather than an exception.
		assertNull(BeanContainer.get("none"));
		// A name not yet registered is filled from the supplier, and the created object is then
		// the context's bean under that name.
		Point p = BeanContainer.get("point", () -> point(1, 2));
		assertSame(p, context.getBean("point"));
		// Made's binary name serves as both bean name and class name; the bean is created despite
		// the private constructor and registered.
		Made made = BeanContainer.get(Made.class.getName(), Made.class.getName());
		assertSame(made, context.getBean(Made.class));
		// Under another name the existing Made instance is expected again, not a new one.
		assertSame(made, BeanContainer.get("other", Made.class.getName()));
	}

	@Test
	void getBeanClassSeesThroughProxy() {
		ProxyFactory factory = new ProxyFactory(new Calc());
		// Target-class proxying builds a subclass proxy, so getClass differs while getBeanClass is
		// expected to report Calc.
		factory.setProxyTargetClass(true);
		Object proxy = factory.getProxy();
		assertNotEquals(Calc.class, proxy.getClass());
		assertEquals(Calc.class, BeanContainer.getBeanClass(proxy));
	}

	@Test
	void getParameterNames() throws Exception {
		// Declared names are expected for a method and for a constructor.
		assertArrayEquals(new String[] {"a", "b"}, BeanContainer.getParameterNames(Calc.class.getMethod("add", int.class, Integer.class)));
		assertArrayEquals(new String[] {"type"}, BeanContainer.getParameterNames(Holder.class.getConstructor(Class.class)));
	}

	@Test
	void registerBeanDefinitions() {
		// Bean names are expected to be the simple class name, e.g. "Point", with the given class
		// passed as the Holder constructor argument.
		BeanContainer.registerBeanDefinition(Point.class, Holder.class, Point.class);
		assertEquals(Point.class, context.getBean("Point", Holder.class).type);
		// The function maps each found class to constructor arguments; here the class itself, so
		// type records what was found.
		BeanContainer.registerBeanDefinitionAnnotatedWith(Marked.class, Holder.class, c -> new Object[] {c});
		assertEquals(MarkedJob.class, context.getBean("MarkedJob", Holder.class).type);
		BeanContainer.registerBeanDefinitionChildes(Job.class, Holder.class, c -> new Object[] {c});
		assertEquals(NightJob.class, context.getBean("NightJob", Holder.class).type);
		// None of the registrations cover Calc, so no definition named "Calc" is added.
		assertFalse(context.containsBeanDefinition("Calc"));
	}

	@Test
	void invokeParsesArguments() {
		// Types are given by name, including the primitive "int", and arguments as text: "1" and
		// "2" are parsed and add returns 3.
		assertEquals(3, (int) BeanContainer.invoke(Calc.class.getName(), "add", new String[] {"int", "java.lang.Integer"}, new String[] {"1", "2"}));
		// A Point argument is given as JSON text, so x=3 and y=4 give "3,4".
		assertEquals("3,4", BeanContainer.invoke(Calc.class.getName(), "name", new String[] {Point.class.getName()}, new String[] {"{\"x\":3,\"y\":4}"}));
	}

	@Test
	void invokeClientFailures() {
		// The cases are an unknown class, a class without the method, missing arguments, and one
		// argument for two types; each is expected to fail as a 400 client error.
		String calc = Calc.class.getName(), ints[] = {"int", "int"};
		for(Runnable call : new Runnable[] {
				() -> BeanContainer.invoke("no.Such", "add", null, null),
				() -> BeanContainer.invoke(Holder.class.getName(), "add", null, null),
				() -> BeanContainer.invoke(calc, "add", ints, null),
				() -> BeanContainer.invoke(calc, "add", ints, new String[] {"1"})})
			assertEquals(400, assertThrows(PRException.class, call::run).msg().code());
	}

	@Test
	void getPropertyForms() {
		// Placeholder forms: the value if set, the default after ':' if not, "" for an empty
		// default, null with no default, and text that is not a full placeholder comes back
		// unchanged.
		assertEquals("hi", BeanContainer.getProperty("${greeting}"));
		assertEquals("hi", BeanContainer.getProperty("${greeting:x}"));
		assertEquals("x", BeanContainer.getProperty("${none:x}"));
		assertEquals("", BeanContainer.getProperty("${none:}"));
		assertNull(BeanContainer.getProperty("${none}"));
		assertEquals("plain ${greeting", BeanContainer.getProperty("plain ${greeting"));
	}

	@Test
	void apiRequestGetSendsQuery() {
		Echo echo = new EchoRequest("GET").request(point(1, 2));
		assertEquals("GET", echo.method);
		// Key order of the converted map is not fixed, so both query orders are accepted.
		assertTrue(echo.query.matches("x=1&y=2|y=2&x=1"), echo.query);
		// A GET request sends the data only in the query, so nothing comes back as the body.
		assertNull(echo.body);
	}

	@Test
	void apiRequestPostSendsJson() {
		Echo echo = new EchoRequest("POST").request(point(5, 6));
		assertEquals("POST", echo.method);
		// A POST request sends the data as a JSON body and no query.
		assertNull(echo.query);
		assertEquals(6, echo.body.y);
	}
}
