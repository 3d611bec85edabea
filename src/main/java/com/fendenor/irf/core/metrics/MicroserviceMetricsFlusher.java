/*
 * Sends buffered metric items to a metrics microservice as one incremental usage batch. flush
 * reads the base URL from the ms.baseURL system property and first makes sure the service holds
 * this application's metric configuration. It then posts the payload built by getPayload to the
 * application's metrics endpoint. Each failure, from a missing base URL to an exception in the
 * HTTP call, is only logged, and flush returns normally. setMetricConfiguration is also called by
 * the usage statistics processor in this package, so both paths share the same configuration
 * check.
 */
package com.fendenor.irf.core.metrics;

import com.fendenor.irf.comms.http.HTTPConnectionUtility;
import com.fendenor.irf.comms.http.models.Response;
import com.fendenor.irf.core.MetricItem;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements a simple call to the microservices based metric data collection and analyzing serivce
 */
public class MicroserviceMetricsFlusher extends AbstractMetricFlusher {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private static final String metric_uri = "/v1.0.0/metrics/applications/";
	private static final String metric_config_uri = "/v1.0.0/metrics/configurations/applications/";
	private static final String applicationId = "IRIS-API";
	private static final String date_format = "yyyy-MM-dd";
	private static final String ms_basePath = "ms.baseURL";

	/**
	 * This fixed configuration body is posted when the service has none; wrapping the double-brace
	 * HashMap as unmodifiable keeps this shared static from being changed at run time.
	 */
	private static final Map<String, Object> IRIS_API_CONFIG_MAP = Collections.unmodifiableMap(new HashMap<String, Object>() {
		{
			put("configId", 1);
			put("metricType", "COUNT");
			put("statisticsType", "C");
			put("description", "String");
		}
	});
	/**
	 * Read again from the system property on each flush and trimmed in place, so it holds the
	 * value from the last call, and concurrent flush calls on one instance share it.
	 */
	private String basePath;

	/**
	 * parse the item list obtains usage statistics details and send it to 
	 * microservices for further processing
	 */
	@Override
	public void flush(Queue<MetricItem> items) {
		try {
			basePath = System.getProperty(ms_basePath, "");

			// Because the default is empty, an unset property stops the flush before any HTTP
			// call, and the items are not sent.
			if (basePath == null || basePath.isEmpty()) {
				logger.error("basepath for metric flusher not configured properly.Hence,aborting it.");
				return;
			}

			logger.debug("metric usage flusher is being triggered.");
			Map<String, Object> headers = new HashMap<String, Object>();
			String method = "POST";
			Properties properties = new Properties();
			properties.setProperty("connectionTimeout", "60");
			HTTPConnectionUtility connection = new HTTPConnectionUtility();
			// One trailing slash is dropped so the appended paths, which start with "/", don't
			// produce "//".
			if (basePath.endsWith("/")) {
				basePath = basePath.substring(0, basePath.lastIndexOf("/"));
			}
			String configPath = basePath + metric_config_uri + applicationId;
			// The configuration must exist before the batch is posted; if it can't be confirmed or
			// created, nothing is sent.
			Boolean isConfigured = setMetricConfiguration(connection, configPath, properties);

			if (!isConfigured) {
				logger.debug("Metric configuration failed.Aborting the update");
				return;
			}

			// A fresh random UUID is sent as requestId on each flush, so each batch carries its
			// own id.
			String url = basePath + metric_uri + applicationId + "?requestId=" + UUID.randomUUID().toString();
			headers.put("Content-Type", "application/json");
			JSONObject jsonPayload = getPayload(items);
			logger.debug("metric API to be invoked : " + url + " with payload: " + jsonPayload.toString());
			// The reply is only logged and its status isn't checked, so a rejected batch looks the
			// same to the caller as an accepted one.
			Response response = connection.call(url, "POST", headers, jsonPayload.toString(), properties);
			logger.debug("metric flusher returned with: " + response.getReturnCode() + ",response: " + response.getResponse());

		} catch (Exception e) {
			// Any exception, including one thrown while building the payload, is logged at debug
			// level and swallowed.
			logger.debug("flushing metrics data unsuccessfull due to " + e.getMessage());
		}

	}

	/**
	 * First time usage, microservice requires configuration data for identifying metric data points
	 * 
	 * @param connection
	 * @param configPath
	 * @param properties
	 * @return
	 */
	protected Boolean setMetricConfiguration(HTTPConnectionUtility connection, String configPath, Properties properties) {
		// A 2xx GET means the configuration already exists, and an exception gives false. A 400
		// whose body contains "Data is not available" triggers a POST of IRIS_API_CONFIG_MAP, and
		// that branch returns true only on a 2xx reply.
		try {
			Response getResponse = connection.call(configPath, "GET", new HashMap<String, Object>(), "", properties);

			if (getResponse.getReturnCode() >= 200 && getResponse.getReturnCode() < 300) {
				return true;
			} else if (getResponse.getReturnCode() == 400 && getResponse.getResponse().contains("Data is not available")) {
				logger.debug("metric API to be invoked : " + configPath + " with payload: " + new JSONObject(IRIS_API_CONFIG_MAP).toString());
				Response postResponse = connection.call(configPath, "POST", new HashMap<String, Object>(),
						new JSONObject(IRIS_API_CONFIG_MAP).toString(), properties);
				if (postResponse.getReturnCode() >= 200 && postResponse.getReturnCode() < 300) {
					return true;
				}
				return false;

			}
		} catch (Exception e) {
			logger.debug("config metric API is failed.Aborting the operation : " + e.getMessage());
			return false;
		}

		return true;

	}

	/**
	 * This method creates JSON payload from usage details
	 * 
	 * @param items
	 * @return
	 */
	private JSONObject getPayload(Queue<MetricItem> items) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonPayload = new JSONObject();
		T24MetricsFlusher flusherHelper = new T24MetricsFlusher();
		// Items are grouped by a helper flusher's createMap into an outer map of inner maps; each
		// inner Operation becomes one payload entry with its count, operation name and url.
		Map<String, Map<String, T24MetricsFlusher.Operation>> map = flusherHelper.createMap(items);

		// The date is taken once in the default time zone, so every entry in a batch carries the
		// same meteredDate in yyyy-MM-dd form.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format);
		String date = simpleDateFormat.format(new Date());

		Iterator<Map.Entry<String, Map<String, T24MetricsFlusher.Operation>>> it = map.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, Map<String, T24MetricsFlusher.Operation>> outerEntry = it.next();
			Iterator<Map.Entry<String, T24MetricsFlusher.Operation>> innerIt = outerEntry.getValue().entrySet().iterator();
			while (innerIt.hasNext()) {
				Map.Entry<String, T24MetricsFlusher.Operation> innerEntry = innerIt.next();
				T24MetricsFlusher.Operation op = innerEntry.getValue();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("usedCount", op.getCount());
				jsonObj.put("metricId", op.getOperation());
				jsonObj.put("resourceId", op.getUrl());
				jsonObj.put("isIncremental", true);
				jsonObj.put("meteredDate", date);
				jsonArray.put(jsonObj);

			}

		}
		// An empty queue still yields a payload with an empty items array, and flush posts it.
		jsonPayload.put("items", jsonArray);
		return jsonPayload;

	}

}
