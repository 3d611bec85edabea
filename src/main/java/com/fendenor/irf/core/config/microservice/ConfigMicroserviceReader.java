/*
 * Turns the config service reply into entries of one static, thread-safe map with dot-separated
 * keys, which other classes read directly. The JSON reply maps to ConfigResponse, whose items each
 * carry base64-encoded JSON. Only items with the ids apiTimeOut, system or slaMappings are stored.
 * The slaMappings item is flattened one level deeper than the others. Entries are only added or
 * overwritten and never removed, so a reload keeps keys that the latest reply no longer contains.
 */
package com.fendenor.irf.core.config.microservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The decoded configuration values are stored into the
 * {@link #configMicroServMap}.
 * 
 * ResponseCode and the error messages are set to the {@link Exchange}.
 * 
 */
public class ConfigMicroserviceReader {

	private static final Logger logger = LoggerFactory.getLogger(ConfigMicroserviceReader.class);
	/**
	 * Shared by every instance and thread. Keys look like "system.<key>", "apiTimeOut.<key>" or
	 * "slaMappings.<name>.<key>", plus the flag "system.isConfigMs".
	 */
	public static Map<String, Object> configMicroServMap = new ConcurrentHashMap<>();
	/**
	 * SneakyThrows lets checked exceptions from JSONParser.parse inside the catch block escape
	 * without being declared.
	 */
	@SneakyThrows
	public void readExchange(Exchange exchange) {
	
			try {
				String oBody = exchange.getMessage().getBody(String.class);
				if (!StringUtils.isBlank(oBody)) {
					ObjectMapper mapper = new ObjectMapper();
					ConfigResponse response = mapper.readValue(oBody, ConfigResponse.class);
					// The flag is set before any item is handled, so it stays true even if a later
					// item fails to decode.
					configMicroServMap.put("system.isConfigMs", true);
					for (ItemsItem e : response.getItems()) {
						// get Json from Base64(data) which is inside the item class
						String confJson = getBase64DecodedString(e);
						// Ids are matched ignoring case, and an item with any other id is ignored.
						// Every item is still base64-decoded first, so a bad payload on an unused
						// item also fails the whole reload.
						if (e.getId().equalsIgnoreCase("apiTimeOut")) {
						updateConfigMicroServMap(confJson, "apiTimeOut");
							}
						if (e.getId().equalsIgnoreCase("system")) {
					updateConfigMicroServMap(confJson, "system");
							}
						if (e.getId().equalsIgnoreCase("slaMappings")) {
						updateConfigMicroServMapForSlaMappings(confJson, "slaMappings");
							}
					}
					// The 200 reply is set only when the body was non-blank; a blank body sets no
					// out message at all.
					exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
					exchange.getOut()
							.setBody(new JSONParser().parse("{\"message\":\"config reloaded successfully.\"}"));
				} else {
					logger.warn("The response from the config micro-service is empty or null.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error loading configurations from config microservice", e);
				exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 500);
				exchange.getOut().setBody(new JSONParser().parse("{\"message\":\"internal server error.\"}"));
			}


	}

	/**
	 * The slaMappings payload is an object of objects, and each inner value is turned back into
	 * text and flattened under its own key. For example, {"gold":{"t":5}} gives slaMappings.gold.t
	 * = 5. Each value must therefore be JSON object text, or the JSONObject constructor throws.
	 */
	private void updateConfigMicroServMapForSlaMappings(String confJson, String property)  {
		JSONObject jsonObject = new JSONObject(confJson);
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()) {
		    String key = keys.next();
		    Object value = jsonObject.get(key);
		    if (value instanceof Object) {
				updateConfigMicroServMap(value.toString(), property+"."+key );
		    }
		}
				
	}
	/**
	 * Only top-level keys are split out. For example, {"a":1,"b":{"c":2}} under "system" stores
	 * system.a = 1, and system.b holds the nested JSONObject itself.
	 */
	private void updateConfigMicroServMap(String confJson, String property)  {
		JSONObject jsonObject = new JSONObject(confJson);
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()) {
		    String key = keys.next();
		    Object value = jsonObject.get(key);
		    configMicroServMap.put(property+"."+key, value);
		}
		
	}

	/**
	 * The item's configData.data is decoded from base64 and read as UTF-8, then trimmed. Invalid
	 * base64 throws IllegalArgumentException, which readExchange catches.
	 */
	private String getBase64DecodedString(ItemsItem item) {
		final String data = item.getConfigData().getData();
		final byte[] bytes = Base64.getDecoder().decode(data);
		return new String(bytes, StandardCharsets.UTF_8).trim();

	}
}
