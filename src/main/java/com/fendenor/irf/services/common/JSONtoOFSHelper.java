package com.fendenor.irf.services.common;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelHelper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.json.JSONObject;

/**
 * The OFS exchange of the JSON APIs with T24: the request's JSON, path parameters and settings
 * from the exchange, OFS requests sent over a T24 connection, and T24's replies as JSON
 * {"header":{"id","status","transactionStatus","audit"},"body":{...}} (OFSScreenResponseParser.toJSON).
 */
public class JSONtoOFSHelper {

	private JSONtoOFSHelper() {
	}

	/** The request body (JSON text, or the Map of a REST binding); an empty object when there is none. */
	public static DocumentContext createDocumentContext(Exchange exchange) {
		String body = CamelHelper.getBodyAsString(exchange.getIn());
		return JsonPath.parse(body == null || body.trim().isEmpty() ? "{}" : body);
	}

	/**
	 * Header CamelHttpMethod, header agentAudit, properties CLIENT_TYPE, REQUIRES_FIELD_VALIDATION
	 * (y, yes or true) and ignoreReplace (true).
	 */
	public static JSONtoOFSSettings createSettings(Exchange exchange) {
		JSONtoOFSSettings settings = new JSONtoOFSSettings();
		ServiceContext context = new ServiceContext(exchange.getProperties());
		settings.setHttpMethod(exchange.getIn().getHeader(Exchange.HTTP_METHOD, String.class));
		settings.setClientType(context.getClientType());
		settings.setRequiresFieldValidation(context.getRequiresFieldValidation());
		settings.setIgnoreReplace("true".equalsIgnoreCase(exchange.getProperty("ignoreReplace", String.class)));
		settings.setAgentAudit(exchange.getIn().getHeader("agentAudit", String.class));
		return settings;
	}

	/** Each {name} of the servlet path (header CamelServletContextPath) with the value of its header. */
	public static Map<String, String> createPathParamMap(Exchange exchange) {
		Map<String, String> pathParams = new HashMap<String, String>();
		String path = exchange.getIn().getHeader("CamelServletContextPath", String.class);
		for (String name : URLHelper.parseURLArguments(path)) {
			pathParams.put(name, exchange.getIn().getHeader(name, String.class));
		}
		return pathParams;
	}

	/** True when the reply's header has status success. */
	public static boolean determineSuccess(JSONObject json) {
		return json != null && json.has("header") && "success".equalsIgnoreCase(json.getJSONObject("header").optString("status"));
	}

	/** Sends one request on the T24 queue that the settings pick and gives T24's reply. */
	public static String sendRequest(String ofs, AbstractT24Connection connection, JSONtoOFSSettings settings) {
		connection.setSrvContext(new ServiceContext(settings.getClientType(), settings.getRequiresFieldValidation(), false,
				settings.isMultiQueueRequest()));
		return connection.sendOFSRequest(ofs);
	}

	public static JSONObject handleSingleRequest(String ofs, Exchange exchange, AuditData audit, AbstractT24Connection connection,
			JSONtoOFSSettings settings, RequestContext requestContext) {
		return handleSingleRequest(ofs, exchange, audit, connection, settings, requestContext, null);
	}

	/**
	 * Sends one request; the reply's fields are placed by the given version model, else by that of
	 * the request's own version (ModelFactory).
	 */
	public static JSONObject handleSingleRequest(String ofs, Exchange exchange, AuditData audit, AbstractT24Connection connection,
			JSONtoOFSSettings settings, RequestContext requestContext, VersionModel versionModel) {
		OFSScreenResponseParser parser = new OFSScreenResponseParser(sendRequest(ofs, connection, settings));
		VersionModel model = versionModel != null ? versionModel
				: ModelFactory.getVersionModel(ofs.substring(0, ofs.indexOf('/')), requestContext);
		return parser.toJSON(audit, model);
	}

	/** Sends each request in turn, with field validation as given, and gives their replies in that order. */
	public static List<JSONObject> handleBulkRequests(List<String> requests, Exchange exchange, AbstractT24Connection connection,
			Properties properties, AuditData audit, JSONtoOFSSettings settings, RequestContext requestContext,
			boolean requiresFieldValidation) {
		settings.setRequiresFieldValidation(requiresFieldValidation);
		List<JSONObject> replies = new ArrayList<JSONObject>();
		for (String request : requests) {
			replies.add(handleSingleRequest(request, exchange, audit, connection, settings, requestContext));
		}
		return replies;
	}
}
