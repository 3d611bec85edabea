package com.fendenor.irf;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves src/main/webapp (web.xml, the program's Spring XML, the Camel servlet) once per test JVM
 * in an embedded Jetty, and sends HTTP requests to it. Relative folders of the settings resolve in
 * the tests' working directory (target/test-run).
 */
public final class WebApp {

	private static Server server;
	private static WebAppContext webApp;
	private static final HttpClient client = HttpClient.newHttpClient();

	private WebApp() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = new Server(0);
		// JNDI, as in the start: WEB-INF/jetty-env.xml and the resource references of web.xml
		Configuration.ClassList.setServerDefault(server).addAfter(FragmentConfiguration.class.getName(),
				EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
		webApp = new WebAppContext();
		webApp.setContextPath("/");
		webApp.setResourceBase(System.getProperty("project.basedir") + "/src/main/webapp");
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
	}

	public static Object bean(String id) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webApp.getServletContext()).getBean(id);
	}

	/**
	 * Runs a task as the web application's own threads do, with its class loader as the context
	 * class loader: code that looks beans up through config.BeanAccessor finds the running program.
	 */
	public static <T> T call(Callable<T> task) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader before = thread.getContextClassLoader();
		thread.setContextClassLoader(webApp.getClassLoader());
		try {
			return task.call();
		} finally {
			thread.setContextClassLoader(before);
		}
	}

	/** Writes a file under the working directory, creating its folders. */
	public static Path write(String path, String content) throws IOException {
		Path file = Paths.get(path);
		Files.createDirectories(file.toAbsolutePath().getParent());
		return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	/** The port the web application is served on. */
	public static int port() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The status and body of a request; headers are given as name, value pairs. */
	public static HttpResponse<String> send(String method, String path, String body, String... headers)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
		return send("GET", path, null, headers);
	}

	/** The status and body bytes of a GET request, e.g. a zip. */
	public static HttpResponse<byte[]> getBytes(String path) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}
}
