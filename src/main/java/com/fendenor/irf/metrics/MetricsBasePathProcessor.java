package com.fendenor.irf.metrics;

import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class MetricsBasePathProcessor implements Processor{
	
	private static final String ms_baseURL = "ms.baseURL";
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		JSONObject response = new JSONObject();
		String msBaseURL = "";
		JSONObject responseBody = new JSONObject();
		
		if (exchange.getIn().getHeader(Exchange.HTTP_METHOD, String.class).equalsIgnoreCase("GET")) {
			
			msBaseURL = System.getProperty(ms_baseURL);
		} else {
			
			// Only accept and store an http(s) base URL
			msBaseURL = exchange.getIn().getHeader("baseURL", String.class);
			if (msBaseURL != null && !msBaseURL.isEmpty() && msBaseURL.matches("^(http|https)://.*$")) {
				
				// A system property is JVM-wide, so later GET requests see this value.
				System.setProperty(ms_baseURL, msBaseURL);
			} else {
				// Nulling a rejected value sends it to the 400 branch below instead of echoing it
				// back.
				msBaseURL = null;
			}
		}
		
		if (msBaseURL != null && !msBaseURL.isEmpty()) {
			
			responseBody.put("baseURL", msBaseURL);
			response.put("body", responseBody);
			response.put("header", "");
			
			exchange.getMessage().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
			exchange.getMessage().setHeader(Exchange.CONTENT_TYPE, "application/json");
			exchange.getMessage().setBody(JSONHelper.convertToJackson(response));
		} else {
			CamelResponseHelper.createErrorResponse(exchange, "No or Invalid baseURL configured.", 400);
		}
	}
	
}
