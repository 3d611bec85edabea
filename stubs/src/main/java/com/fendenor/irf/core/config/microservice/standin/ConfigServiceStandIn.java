/*
 * Stand-in for the configuration micro service, which is not available: an HTTP server on
 * localhost (port setting; 0 takes a free port) answering GET on any path with the configurations
 * of its data folder, one file <id>.json each holding a JSON object:
 * {"items":[{"id":"<id>","configData":{"data":"<the file's JSON in Base64>"}}]}.
 * The files are read at each request, so a changed file is served at once.
 */
package com.fendenor.irf.core.config.microservice.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigServiceStandIn implements HttpHandler {

	private int port;
	private File dataFolder;
	private HttpServer server;

	public void setPort(int port) {
		this.port = port;
	}

	public void setDataFolder(String dataFolder) {
		this.dataFolder = new File(dataFolder);
	}

	/** The port it listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer = new JSONObject();
		File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".json"));
		if (!"GET".equals(exchange.getRequestMethod()) || files == null) {
			status = files == null ? 500 : 405;
			answer.put("message", files == null ? "No data folder " + dataFolder.getAbsolutePath() : "Only GET");
		} else {
			Arrays.sort(files);
			JSONArray items = new JSONArray();
			for (File file : files) {
				String data = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
				items.put(new JSONObject().put("id", file.getName().replaceAll("\\.json$", ""))
						.put("configData", new JSONObject().put("data", data)));
			}
			answer.put("items", items);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
