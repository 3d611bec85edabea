/*
 * Answers a metrics usage request by reading totals from a metrics microservice and reshaping them
 * into an enquiry-style JSON body. When no microservice flusher bean is registered, it only copies
 * the incoming headers to the out message and adds a flag header. Otherwise it checks the date
 * headers and the base URL, makes sure the service holds this application's metric configuration
 * through MicroserviceMetricsFlusher, and then queries the statistics endpoint. Each failure
 * writes an error reply through CamelResponseHelper and returns early, and any exception ends in a
 * 500 reply.
 */
package com.fendenor.irf.core.metrics;

import com.fendenor.irf.comms.http.HTTPConnectionUtility;
import com.fendenor.irf.comms.http.models.Response;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates response for microservice based metric API.
 */
public class DetermineUsageStatisticsProcessor implements Processor {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Both paths are appended to the trimmed base URL with applicationId last, giving for example
	 * base + "/v1.0.0/metrics/applications/IRIS-API/statistics?fromDate=..&toDate=..".
	 */
	private static final String metric_config_uri = "/v1.0.0/metrics/configurations/applications/";
	private static final String metric_statistics_uri = "/v1.0.0/metrics/applications/";
	private static final String applicationId = "IRIS-API";

	@Override
	public void process(Exchange exchange) throws Exception {
		try {

			// A null lookup result decides the whole path: without this bean nothing is fetched
			// and no reply body is built here.
			Object obj = BeanAccessor.getInstance().getBean("msMetricsFlusher");

			if (obj == null) {
				// A Camel out message starts without the in headers, so they are copied before the
				// flag is added.
				exchange.getOut().setHeaders(exchange.getIn().getHeaders());
				exchange.getOut().setHeader("isT24MetricFlusher", true);
			} else {

				// The same audit object is ended with REQUEST_END on every exit below, so each
				// error or success reply carries it.
				AuditData audit = new AuditData().triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN);
				// The empty default means an unset property falls into the 400 basePath branch
				// below.
				String basePath = System.getProperty("ms.baseURL", "");
				Properties properties = new Properties();
				properties.setProperty("connectionTimeout", "60");
				HTTPConnectionUtility connection = new HTTPConnectionUtility();

				// Both dates must be present, but they are passed on as text with no format check
				// and are URL-encoded later.
				if (exchange.getIn().getHeader("toDate", String.class) == null
						|| exchange.getIn().getHeader("fromDate", String.class) == null) {
					logger.error("toDate & fromDate are mandatory Query paramters for microservices based metrics");
					CamelResponseHelper.createEnquiryErrorResponse(exchange, 400, "METUS-00",
							"Query Parameters toDate,fromDate missing.", audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END),
							"BUSINESS");
					return;
				}

				String startDate = exchange.getIn().getHeader("fromDate", String.class);
				String endDate = exchange.getIn().getHeader("toDate", String.class);
				if (basePath == null || basePath.isEmpty()) {
					logger.error("basePath not configured.Please configure system variable 'ms.basePath'");
					CamelResponseHelper.createEnquiryErrorResponse(exchange, 400, "METUS-00",
							"BasePath missing or incorrectly configured.Please check.",
							audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "BUSINESS");
					return;
				}
				// Only one trailing slash is removed, so "B/" becomes "B" and the appended paths,
				// which start with "/", don't produce "//".
				if (basePath.endsWith("/")) {
					basePath = basePath.substring(0, basePath.lastIndexOf("/"));
				}

				String configPath = basePath + metric_config_uri + applicationId;
				MicroserviceMetricsFlusher msflusher = new MicroserviceMetricsFlusher();
				// setMetricConfiguration may POST a configuration when the service reports none,
				// so this call can change remote state before any statistics are read.
				Boolean isConfigured = msflusher.setMetricConfiguration(connection, configPath, properties);

				if (!isConfigured) {
					logger.error("Metric configuration failed.");
					CamelResponseHelper.createEnquiryErrorResponse(exchange, 500, "METUS-00",
							"Metric configuration failed.", audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
					return;
				}

				// Dates are URL-encoded as UTF-8, so a value such as "a b" is sent as "a+b" and
				// can't break the query string.
				String url = basePath + metric_statistics_uri + applicationId + "/statistics?fromDate="
						+ URLEncoder.encode(startDate, "UTF-8") + "&toDate=" + URLEncoder.encode(endDate, "UTF-8");

				logger.debug("metric statistics API to be invoked : " + url);
				// The GET is sent with an empty header map and an empty body, and the properties
				// carry a connectionTimeout of 60.
				Response response = connection.call(url, "GET", new HashMap<String, Object>(), "", properties);
				logger.debug("metric statistics API returned with: " + response.getReturnCode() + ",response: "
						+ response.getResponse());

				// Only exactly 200 counts as success; for example, a 204 falls to the default case
				// and is reported as a 400 business error, while a 500 maps to a 500 system error.
				if (response.getReturnCode() != 200) {
					logger.error(response.getResponse());

					switch (response.getReturnCode()) {
					case 500:
						CamelResponseHelper.createEnquiryErrorResponse(exchange, 500, "METUS-00",
								"Metric Statistics API to failed fetch data.",
								audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
						break;
					default:
						CamelResponseHelper.createEnquiryErrorResponse(exchange, 400, "METUS-00",
								"Data is missing.", audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "BUSINESS");
					}
					return;

				}
				// Parsing happens only after the status check, so an error body never reaches
				// constructResponse, while a 200 body without an items array throws and ends in
				// the catch block below.
				JSONObject jsonResponse = constructResponse(response.getResponse());
				JSONObject header = new JSONObject();
				header.put("audit", audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END).toJSON());
				jsonResponse.put("header", header);
				exchange.getMessage().setBody(JSONHelper.convertToJackson(jsonResponse));
				exchange.getMessage().setHeader("Content-Type", "application/json");
				exchange.getMessage().setHeader("CamelHttpResponseCode", 200);

			}
		} catch (Exception e) {
			// Any exception, such as a failed HTTP call or a malformed reply, becomes a 500 reply
			// with a fresh AuditData, because the audit started above may not exist yet.
			logger.error(e.getMessage());
			CamelResponseHelper.createEnquiryErrorResponse(exchange, 500, "METUS-00",
					"Cannot connect to Host System.", new AuditData(), "BUSINESS");
		}

	}

	/**
	 * This method transforms response as per IRIS-API standard
	 * @param response
	 * @return
	 */
	private JSONObject constructResponse(String response) {

		JSONObject jsonResponse = new JSONObject();
		JSONArray jsonBody = new JSONArray();

		// Each item of the reply's items array becomes one body entry with renamed fields:
		// applicationId to id, metricId to operationId, resourceId to apiId and totalUsageCount to
		// targetCount.
		JSONArray msArrayResponse = new JSONObject(response).getJSONArray("items");
		for (int i = 0; i < msArrayResponse.length(); i++) {
			JSONObject msObjectResponse = msArrayResponse.getJSONObject(i);
			JSONObject jsonObj = new JSONObject();
			// optString with a null default gives null for a missing field, and org.json's put
			// drops a key whose value is null, so absent fields are left out; a numeric
			// totalUsageCount of 12 comes back as the string "12".
			jsonObj.put("id", msObjectResponse.optString("applicationId", null));
			jsonObj.put("operationId", msObjectResponse.optString("metricId", null));
			jsonObj.put("apiId", msObjectResponse.optString("resourceId", null));
			jsonObj.put("targetCount", msObjectResponse.optString("totalUsageCount", null));

			jsonBody.put(jsonObj);
		}
		jsonResponse.put("body", jsonBody);
		return jsonResponse;

	}

}
