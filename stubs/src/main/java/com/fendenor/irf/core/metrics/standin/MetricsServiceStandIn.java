/*
 * Stand-in for the metrics micro service, which is not available: an HTTP server on localhost
 * (port setting; 0 takes a free port) that keeps, in memory, the metric configuration and the
 * usage posted per application, and sums the usage between two dates:
 * - GET  /v1.0.0/metrics/configurations/applications/{app}: the configuration, or 400 "Data is not available"
 * - POST /v1.0.0/metrics/configurations/applications/{app}: stores the configuration of the body
 * - POST /v1.0.0/metrics/applications/{app}?requestId=..: adds {"items":[{"usedCount","metricId",
 *   "resourceId","meteredDate"}]} (400 "Data is not available" for an application without configuration)
 * - GET  /v1.0.0/metrics/applications/{app}/statistics?fromDate=yyyy-MM-dd&toDate=yyyy-MM-dd:
 *   {"items":[{"applicationId","metricId","resourceId","totalUsageCount"}]} of the usage metered
 *   in that range, one item per metric and resource.
 */
package com.fendenor.irf.core.metrics.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsServiceStandIn implements HttpHandler {

	private static final String CONFIGURATIONS = "/v1.0.0/metrics/configurations/applications/";
	private static final String APPLICATIONS = "/v1.0.0/metrics/applications/";

	private int port;
	private HttpServer server;
	private final Map<String, JSONObject> configurations = new HashMap<>();
	private final Map<String, List<JSONObject>> usage = new HashMap<>();

	public void setPort(int port) {
		this.port = port;
	}

	/** The port it listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1.0.0/metrics/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject();
		int status = 200;
		try {
			if (path.startsWith(CONFIGURATIONS) && "GET".equals(method)) {
				answer = configurations.get(path.substring(CONFIGURATIONS.length()));
				if (answer == null) {
					throw new IllegalArgumentException("Data is not available");
				}
			} else if (path.startsWith(CONFIGURATIONS) && "POST".equals(method)) {
				configurations.put(path.substring(CONFIGURATIONS.length()), new JSONObject(body));
				answer.put("message", "Configuration saved");
			} else if (path.startsWith(APPLICATIONS) && path.endsWith("/statistics") && "GET".equals(method)) {
				String application = path.substring(APPLICATIONS.length(), path.length() - "/statistics".length());
				answer.put("items", statistics(application, query(exchange)));
			} else if (path.startsWith(APPLICATIONS) && "POST".equals(method)) {
				String application = path.substring(APPLICATIONS.length());
				if (!configurations.containsKey(application)) {
					throw new IllegalArgumentException("Data is not available");
				}
				JSONArray items = new JSONObject(body).getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					usage.computeIfAbsent(application, a -> new ArrayList<>()).add(items.getJSONObject(i));
				}
				answer.put("requestId", query(exchange).get("requestId")).put("itemCount", items.length());
			} else {
				status = 404;
				answer.put("message", "Not found");
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = new JSONObject().put("message", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	private JSONArray statistics(String application, Map<String, String> query) {
		LocalDate from = LocalDate.parse(query.get("fromDate"));
		LocalDate to = LocalDate.parse(query.get("toDate"));
		Map<String, JSONObject> totals = new LinkedHashMap<>();
		for (JSONObject item : usage.getOrDefault(application, new ArrayList<>())) {
			LocalDate metered = LocalDate.parse(item.getString("meteredDate"));
			if (!metered.isBefore(from) && !metered.isAfter(to)) {
				String key = item.optString("metricId") + " " + item.optString("resourceId");
				JSONObject total = totals.computeIfAbsent(key, k -> new JSONObject().put("applicationId", application)
						.put("metricId", item.optString("metricId")).put("resourceId", item.optString("resourceId"))
						.put("totalUsageCount", 0L));
				total.put("totalUsageCount", total.getLong("totalUsageCount") + item.getLong("usedCount"));
			}
		}
		return new JSONArray(totals.values());
	}

	private Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}
}
