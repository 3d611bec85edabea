/*
 * Builds an event-subscription record from the headers and body of a Camel message and makes it
 * the outgoing body. process needs the event.id and event.type headers and returns without setting
 * a body if either is missing. Key fields come from the event.request.keys header as
 * "source=target" pairs joined by ";". When the path-parameter header is non-empty, its value
 * becomes each target's value. Otherwise the body is parsed as JSON and JsonMsgFieldsExtractUtil
 * collects the matching fields. Both paths produce a "name=value;" string, stored as keyFieldsData
 * next to the callback URL and expiry.
 */
package com.fendenor.irf.events.processor;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class EventSubcriptionRequestLogger implements Processor {

	private Logger logger = LoggerFactory.getLogger(EventSubcriptionRequestLogger.class);
	public static final String CAMEL_HTTP_METHOD = "CamelHttpMethod";
	private static final String KEY_SEPERATOR = ";";
	private static final String KEYVALUES_SEPERATOR = "=";
	/**
	 * Used when no key spec header is present, so a body field named id is reported under the name
	 * id.
	 */
	private static final String DEFAULT_KEY_FIELDS = "id=id";
	public static final String EVENT_PATH_PARAM = "event.path.param";
	public static final String EVENT_REQUST_KEYS = "event.request.keys";

	public void process(Exchange exchange) throws Exception {

		String eventId = exchange.getIn().getHeader("event.id", String.class);
		if (eventId == null) {
			this.logger.debug("event.id not found in the headers, Hence Skipping this request.");
			return;
		}
		String eventType = exchange.getIn().getHeader("event.type", String.class);
		if (eventType == null) {
			this.logger.debug("event.type not found in the headers, Hence Skipping this request.");
			return;
		}
		// Each pair names a JSON field to look up (left side) and the name it is reported under
		// (right side).
		String keyfields = exchange.getIn().getHeader(EVENT_REQUST_KEYS, String.class);
		if (keyfields == null) {
			keyfields = DEFAULT_KEY_FIELDS;
		}
		String keydata = null;
		// A path parameter supplies the key value directly; otherwise the keys are read from the body
		if (null != exchange.getIn().getHeader(EVENT_PATH_PARAM) && !exchange.getIn().getHeader(EVENT_PATH_PARAM).toString().isEmpty()) {
			keydata = extractKeyHeadersAsJson(exchange, keyfields);
			logger.info("event Adhoc request Keys are" + keydata);
		} else {
			keydata = extractKeyFieldAsJson(exchange, keyfields);
			logger.info("event Adhoc request Keys are" + keydata);
		}
		JSONObject eventParams = new JSONObject();
		eventParams.put("eventId", eventId);
		eventParams.put("eventType", eventType);
		eventParams.put("keyFieldsData", keydata);
		// org.json drops a key whose value is null, so a missing callback or expiry header leaves
		// that field out of the record.
		eventParams.put("callbackUrl", exchange.getIn().getHeader("event.callbackUrl", String.class));
		eventParams.put("expiry", exchange.getIn().getHeader("event.expiry", String.class));
		// Only this line writes the outgoing body, so the early returns above leave it unset.
		exchange.getOut().setBody(JSONHelper.convertToJackson(eventParams));
		this.logger.debug("Event Notification subscription logging tried for event key " + keydata);

	}

	public String extractKeyFieldAsJson(Exchange exchange, String keyfields) {
		DocumentContext jsonContext = null;
		Object oBody = exchange.getIn().getBody();
		// A Map body is parsed as it is, an ObjectNode through its JSON text, and a String only
		// when it is non-empty. Any other body type leaves the context null.
		if (oBody instanceof Map)
			jsonContext = JsonPath.parse(oBody, Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
		if (oBody instanceof ObjectNode)
			jsonContext = JsonPath.parse(oBody.toString(), Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
		if (oBody instanceof String) {
			String request = (String) exchange.getIn().getBody();
			if ((null != request) && (!request.isEmpty())) {
				jsonContext = JsonPath.parse(request.toString(), Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
			}
		}

		if (jsonContext == null) {
			logger.debug("No usable request body found, Hence no key fields extracted.");
			// keyFieldsData then becomes the empty string.
			return "";
		}
		// Re-serialising gives all three body kinds the same text form for parseJsonString.
		String jbody = jsonContext.jsonString();

		HashMap<String, String> requestEventsKeyMap = extractKeyfields(keyfields);
		logger.debug("json received" + jbody);

		Map<String, Object> map = JsonMsgFieldsExtractUtil.parseJsonString(requestEventsKeyMap, jbody);
		StringBuffer strkeyValues = constructKeyFeildDataString(map);
		return strkeyValues.toString();
	}

	/**
	 * Each entry becomes name=value followed by ";", so {orderId=42} gives "orderId=42;". With
	 * several entries the order follows the map's iteration.
	 */
	private StringBuffer constructKeyFeildDataString(Map<String, Object> map) {
		StringBuffer strkeyValues = new StringBuffer();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
			strkeyValues.append(entry.getKey());
			strkeyValues.append(KEYVALUES_SEPERATOR);
			strkeyValues.append(entry.getValue());
			strkeyValues.append(KEY_SEPERATOR);

		}
		return strkeyValues;
	}

	/**
	 * Only the right-hand name of each pair is used, and every name gets the same path-parameter
	 * value. For example "custNo=customerId" with parameter 17 gives "customerId=17;".
	 */
	public String extractKeyHeadersAsJson(Exchange exchange, String keyfields) {
		Map<String, Object> map = new HashMap<String, Object>();
		String[] keyFiled = keyfields.split(KEY_SEPERATOR);
		for (String keys : keyFiled) {
			String[] key = keys.split(KEYVALUES_SEPERATOR);
			map.put(key[1], (String) exchange.getIn().getHeader(EVENT_PATH_PARAM));
		}
		StringBuffer strkeyValues = constructKeyFeildDataString(map);
		return strkeyValues.toString();
	}

	/**
	 * "a=x;b=y" yields {a=x, b=y}. If a source name repeats, the later pair wins. Null or empty
	 * input gives an empty map.
	 */
	public HashMap extractKeyfields(String keyfields) {
		List<String> fieldList = new ArrayList<String>();
		String[] fieldArray;
		if (null != keyfields && !keyfields.isEmpty()) {
			fieldArray = keyfields.split(KEY_SEPERATOR);
			fieldList = Arrays.asList(fieldArray);
		}
		HashMap<String, String> requestEventsKeyMap = new HashMap<String, String>();
		for (String keymapstr : fieldList) {
			fieldArray = keymapstr.split(KEYVALUES_SEPERATOR);
			requestEventsKeyMap.put(fieldArray[0], fieldArray[1]);
		}
		return requestEventsKeyMap;
	}
}
