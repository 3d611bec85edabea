/*
 * Serves and updates the metrics flush limit kept in the JVM system property
 * "metrics.flushCounter.limit". A GET returns the stored limit, or 1000 if it is unset or empty.
 * Any other method takes the "flushCount" exchange property, rejects zero or below with 400, and
 * stores the rest. Success replies 200 with {"body":{"flushCounter":n},"header":""}.
 */
package com.fendenor.irf.metrics.count;

import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class MetricsFlushCountProcessor implements Processor{
	
	private static final String metric_flush_count = "metrics.flushCounter.limit";
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		JSONObject response = new JSONObject();
		JSONObject json = new JSONObject();
		// Default used when no limit has been configured
		Integer flushCount = 1000;
		
		if (exchange.getIn().getHeader("CamelHttpMethod", String.class).equalsIgnoreCase("GET")) {
			
			if ((System.getProperty(metric_flush_count) != null && !System.getProperty(metric_flush_count).isEmpty())) {
				
				flushCount = Integer.parseInt(System.getProperty(metric_flush_count));
			}
		} else {
			
			// This value comes from an exchange property set earlier in the route, not from a
			// request header.
			flushCount = exchange.getProperty("flushCount", Integer.class);
		
			if (flushCount <= 0) {
				
				CamelResponseHelper.createErrorResponse(exchange, "Invalid Flush Count", 400);
				return;
			}
			
			// Stored as a decimal string that the GET branch parses back: 500 is stored as "500"
			// and read again as 500.
			System.setProperty(metric_flush_count, String.valueOf(flushCount));
		}
		
		json.put("flushCounter", flushCount);
		
		response.put("body", json);
		response.put("header", "");

		exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
    	exchange.getOut().setBody(JSONHelper.convertToJackson(response));
	}
	
}
