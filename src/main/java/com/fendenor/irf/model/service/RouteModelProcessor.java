package com.fendenor.irf.model.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.model.core.RouteInvoker;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Processor which looks up the T24 version deployed for a given route and
 * returns its screen metadata, otherwise an error message is returned
 */
public class RouteModelProcessor extends RouteInvoker implements Processor {

	private static final String CACHE_NAME = "T24VERSION";

	@Override
	public void process(Exchange exchange) throws Exception {

		ArrayNode services = getDeployedServiceVersions();
		String routeId = exchange.getIn().getHeader("routeId", String.class);
		if (routeId != null) {
			routeId = routeId.replaceAll(":", "://");
		}
		String versionName = null;

		// The first artefact whose uri equals the route wins; the outer check stops scanning
		// further services once it is found.
		for (JsonNode service : services) {
			if (versionName != null) {
				break;
			}
			ArrayNode artefacts = (ArrayNode) service.get("artefacts");

			for (JsonNode artefact : artefacts) {
				// A null routeId never matches, since equals(null) is false.
				if (artefact.get("uri").asText().equals(routeId)) {
					versionName = artefact.get("target").asText();
					break;
				}
			}
		}

		// If no matching service a BUSINESS error will be returned
		if (versionName == null) {
			versionName = "";
		}
		// Only a target containing a comma, like a T24 version name "TABLE,VERSION", is looked up;
		// an empty or plain target gets the 404 BUSINESS error.
		if (versionName.contains(",")) {
			String modelString = getScreenMetaDataFromRoute(versionName);
			JsonNode versionModel = new ObjectMapper().readTree(modelString);
			exchange.getOut().setBody(versionModel);
		} else {
			String errorString = "{\"header\":{},\"error\":{\"type\":\"BUSINESS\",\"errorDetails\":[{\"code\":\"TGVCP-002\",\"message\":\"Resource not found\"}]}}";
			JsonNode errorModel = new ObjectMapper().readTree(errorString);
			exchange.getOut().setBody(errorModel);
			exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, "404");
			exchange.getOut().setHeader("Content-Type", "application/json");
		}
	}

	/**
	 * Returns a JSON array of the currently deployed services, taken from the
	 * cache or else from the catalog processor route.
	 * 
	 * @return the array of deployed services
	 * @throws IOException
	 */
	private ArrayNode getDeployedServiceVersions() throws IOException {
		Cache cache = Cache.getInstance();
		// The catalog status is cached as JSON text under "statusResponseJson" and parsed again on
		// every call.
		Object statusString = cache.get(CACHE_NAME, "statusResponseJson");
		if (statusString != null) {
			JsonNode status = new ObjectMapper().readTree(statusString.toString());
			ArrayNode services = (ArrayNode) status.get("body").get("services");
			return services;
		} else {
			// Invoke the internal integrity service
			Map<String, Object> headers = new LinkedHashMap<String, Object>();
			Object body = new Object();
			// On a cache miss the status comes from the catalog route; the result is stored so
			// later requests skip the call.
			String statusJson = (String) invokeRoute("direct:integrity/catalogProcessor",
					"meta-apis.internal.service.v1.0.0", headers, body);
			cache.put(CACHE_NAME, "statusResponseJson", statusJson);
			JsonNode status = new ObjectMapper().readTree(statusJson);
			ArrayNode services = (ArrayNode) status.get("body").get("services");
			return services;
		}
	}

	/**
	 * Invokes the internal screen route synchronously to get the
	 * version/screen meta data for a given T24 version
	 * 
	 * @param screenId the T24 version name
	 * @return the screen meta data as JSON text
	 */
	private String getScreenMetaDataFromRoute(String screenId) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("screenId", screenId);
		headers.put(Exchange.HTTP_METHOD, "GET");
		return (String) invokeRoute("direct:internalGetScreen", "internal-model.service.v1.0.0", headers, "");
	}

}
