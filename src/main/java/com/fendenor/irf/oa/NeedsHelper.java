/*
 * Serves a needs definition for the "target" header of a Camel exchange, writing it as the
 * response together with a fresh audit record. The class has only static methods, and the private
 * constructor prevents instances.
 */
package com.fendenor.irf.oa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.json.JSONArray;

public class NeedsHelper {
	private NeedsHelper() {

	}
	public static void handleNeeds(Exchange exchange)
			throws JsonProcessingException, IOException {
		String target = (String) exchange.getIn().getHeader("target");
		JSONArray body = getNeedsDefinition(target);
		CamelResponseHelper.createResponseFromBodyAndAudit(body, new AuditData(), exchange);
	}
	/**
	 * Returns a new, empty JSONArray; target is not read.
	 */
	public static JSONArray getNeedsDefinition(String target) {
		JSONArray body = new JSONArray();
		return body;
	}
}
