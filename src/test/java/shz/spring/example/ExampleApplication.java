/*
 * Starts a Spring Boot web application with BeanContainer registered as a context initializer, and
 * serves /echo, which answers with the client's IP and the parsed request body wrapped in a 200
 * "ok" Response.
 */
package shz.spring.example;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.Response;
import shz.spring.BeanContainer;
import shz.spring.ServletHelp;

/**
 * 示例: 以BeanContainer为初始化器启动的应用, 端口为server.port(默认8080)
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(ExampleApplication.class);
		// Must be added before run, which is where initializers are applied to the context.
		application.addInitializers(new BeanContainer());
		application.run(args);
	}

	// 以请求体及客户端ip作答
	@RequestMapping("/echo")
	public void echo(HttpServletRequest request, HttpServletResponse response) {
		// LinkedHashMap keeps insertion order, so "ip" is written before "body".
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("ip", ServletHelp.getIp(request));
		// Parsing makes the body nest as JSON rather than as a quoted string.
		data.put("body", JSON.parse(ServletHelp.getRequestBody(request)));
		ServletHelp.responseJson(response, null, new Response<>(200, "ok", data));
	}
}
