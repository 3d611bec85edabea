/*
 * Camel processor that answers a metadata request with one JSON artefact, picked by the exchange
 * property "artefact". "selections" is looked up by the queryId header and "fields" by the
 * screenId header, each through a generic or a plain ModelFactory call chosen by the "action"
 * property. Any other value is passed as the artefact name to getArtefactList. Every branch
 * post-processes the result the same way: a null result becomes an error object, and a header
 * status of "failed" sets 400. Any exception answers 500 through setErrorResponse.
 */
package com.fendenor.irf.meta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.ModelFactory;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class MetaProcessor implements Processor {
	private static Logger logger = LoggerFactory.getLogger(MetaProcessor.class);

	private static final String MP_001 = "MP-001: Error while fetching required data";

	@Override
	public void process(Exchange exchange) throws Exception {
		String artefact = exchange.getProperty("artefact", String.class);
		String enquiry = exchange.getIn().getHeader("queryId", String.class);
		String screen = exchange.getIn().getHeader("screenId", String.class);
		// equalsIgnoreCase returns false for a null argument, so a missing "action" property
		// selects the plain lookups, while "generic" or "Generic" select the generic ones.
		Boolean isGenericType = "GENERIC".equalsIgnoreCase(exchange.getProperty("action", String.class));
		if (artefact.equals("selections")){
			try {
				JsonNode json = null;
				if (isGenericType){
					json = ModelFactory.getInstance().getGenericSelectionArtefacts(enquiry, exchange.getIn().getHeaders());
				} else {
					json = ModelFactory.getInstance().getSelectionArtefacts(enquiry, exchange.getIn().getHeaders());
				}
				// A null result still becomes the body, as {"error":"Required artefact not
				// available"}, and no response code is set for it here.
				if (json == null) {
					json = new ObjectMapper().readTree("{\"error\":\"Required artefact not available\"}");
				} else if (json.has("header")){
					JsonNode header = json.get("header");
					// The status match ignores case, so {"header":{"status":"Failed"}} sets 400,
					// but the artefact JSON is still returned as the body unchanged.
					if (header.has("status") && header.get("status").asText().equalsIgnoreCase("failed")){
						// The literal "CamelHttpResponseCode" is the value of
						// Exchange.HTTP_RESPONSE_CODE, the same header that setErrorResponse sets.
						exchange.getMessage().setHeader("CamelHttpResponseCode", 400);
					}
				}
				exchange.getMessage().setBody(json);
			} catch (Exception e) {
				// Only the fixed MP-001 text is logged, not the exception, and the error response
				// replaces whatever body the message held.
				logger.error(MP_001);
				setErrorResponse(exchange);
			}
		} else if (artefact.equals("fields")){
			try {
				JsonNode json = null;
				if (isGenericType){
					json = ModelFactory.getInstance().getGenericFieldArtefacts(screen, exchange.getIn().getHeaders());
				} else {
					json = ModelFactory.getInstance().getFieldArtefacts(screen, exchange.getIn().getHeaders());
				}
				if (json == null) {
					json = new ObjectMapper().readTree("{\"error\":\"Required artefact not available\"}");
				} else if (json.has("header")){
					JsonNode header = json.get("header");
					if (header.has("status") && header.get("status").asText().equalsIgnoreCase("failed")){
						exchange.getMessage().setHeader("CamelHttpResponseCode", 400);
					}
				}
				exchange.getMessage().setBody(json);
			} catch (Exception e) {
				logger.error(MP_001);
				setErrorResponse(exchange);
			}
		} else {
			try {
				// No generic variant exists for other artefacts, so "action" has no effect on this
				// branch.
				JsonNode json = ModelFactory.getInstance().getArtefactList(artefact, exchange.getIn().getHeaders());
				if (json == null) {
					json = new ObjectMapper().readTree("{\"error\":\"Required artefact not available\"}");
				} else if (json.has("header")){
					JsonNode header = json.get("header");
					if (header.has("status") && header.get("status").asText().equalsIgnoreCase("failed")){
						exchange.getMessage().setHeader("CamelHttpResponseCode", 400);
					}
				}
				exchange.getMessage().setBody(json);
			} catch (Exception e) {
				logger.error(MP_001);
				setErrorResponse(exchange);
			}
		}
	}

	/** A failed lookup answers 500 with the MP-001 error. */
	private static void setErrorResponse(Exchange exchange) {
		exchange.getMessage().setHeader(Exchange.HTTP_RESPONSE_CODE, 500);
		exchange.getMessage().setBody(new ObjectMapper().createObjectNode().put("error", MP_001));
	}

}
