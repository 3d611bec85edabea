/*
 * Returns a snapshot of the shared configuration map as JSON with code 200. Each dotted key is
 * turned back into nested objects.
 */
package com.fendenor.irf.core.config.microservice;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.json.simple.JsonObject;

/**
 * Exposes the currently available configurations
 */
public class IRISCachedValues implements Processor {

	@Override
	public void process(Exchange exchange) throws Exception {
		JsonObject jsonObject = new JsonObject();
		ConfigMicroserviceReader.configMicroServMap.forEach((k, v) -> jsonWithDotNotation(jsonObject, k, v));
		
		exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
		exchange.getOut().setBody(jsonObject);
	}

	/**
	 * Splits the key at the first dot and recurses into that prefix. For example,
	 * "slaMappings.gold.t" becomes {"slaMappings":{"gold":{"t":5}}}. If the prefix already holds a
	 * plain value, the full dotted key is stored flat at this level. If a plain key lands where
	 * nested entries already sit, the value replaces the object, and that object's entries are put
	 * back flat as "k.ik". The shape depends on map iteration order.
	 */
	private static void jsonWithDotNotation(JsonObject jsonObject, String k, Object v) {
		if (k.contains(".")) {
			String innerKey = k.substring(0, k.indexOf("."));
			String remaining = k.substring(k.indexOf(".") + 1);
			if (jsonObject.containsKey(innerKey)) {
				Object inner = jsonObject.get(innerKey);
				if (inner instanceof JsonObject) {
					jsonWithDotNotation((JsonObject) inner, remaining, v);
				} else {
					jsonObject.put(k, v);
				}
			} else {
				JsonObject innerJson = new JsonObject();
				jsonObject.put(innerKey, innerJson);
				jsonWithDotNotation(innerJson, remaining, v);
			}

		} else {
			Object existing = jsonObject.get(k);
			jsonObject.put(k, v);
			if (existing instanceof JsonObject) {
				((JsonObject) existing).forEach((ik, iv) -> jsonObject.put(k + "." + ik, iv));
			}
		}
	}
}
