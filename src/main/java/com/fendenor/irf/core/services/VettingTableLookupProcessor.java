/*
 * Answers a lookup request by taking the vettingTableId header as a property key, resolving it
 * through a property reader shared by all instances, and writing a JSON body, HTTP status code and
 * content type to the out message. The reader is static and process uses it directly, so
 * setPropertyReader has to be called before any exchange arrives.
 */
package com.fendenor.irf.core.services;

import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class VettingTableLookupProcessor implements Processor {

	/**
	 * Static, so a single reader set through setPropertyReader serves every instance of this
	 * processor.
	 */
	private static IPropertyReader propertyReader;
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Looks up the vettingTableId header in the property reader and returns
	 * the value as JSON, or a 404 error when the property is not available.
	 **/
	@Override
	public void process(Exchange exchange) throws Exception {
		JSONObject json = new JSONObject();
		// The header is converted with toString and used as the key; a null property value selects
		// the 404 branch, for example header tableA with no such property gives {"error":"property
		// not available."}.
		if (propertyReader.getProperty(exchange.getIn().getHeader("vettingTableId").toString()) != null) {
			logger.debug("Trying to find vettingTableId  for" + exchange.getIn().getHeader("vettingTableId").toString());
			String vettingLookupValue = propertyReader.getProperty(exchange.getIn().getHeader("vettingTableId").toString());
			json.put("response", vettingLookupValue);
			exchange.getOut().setHeader("CamelHttpResponseCode", 200);
		} else {
			exchange.getOut().setHeader("CamelHttpResponseCode", 404);
			json.put("error", "property not available.");

		}
		// Set after both branches, so success and error responses are both sent as JSON.
		exchange.getOut().setBody(JSONHelper.convertToJackson(json));
		exchange.getOut().setHeader("Content-Type", "application/json");
	}

	public static IPropertyReader getPropertyReader() {
		return propertyReader;
	}

	public static void setPropertyReader(IPropertyReader propertyReader) {
		VettingTableLookupProcessor.propertyReader = propertyReader;
	}

}
