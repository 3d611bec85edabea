/*
 * Camel processor that answers with the deployed rules list. It fetches the JSON text from
 * RulesEngine, parses it into a Jackson tree and sets that tree as the out body with status 200.
 */
package com.fendenor.irf.core.rulesengine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class RulesEngineMetadataLookupProcessor implements Processor {
	private static final Logger logger = LoggerFactory
			.getLogger(RulesEngineMetadataLookupProcessor.class);


	private RulesEngine ruleEngineInvoker=new RuleEngineInvoker();


	@Override
	public void process(Exchange exchange) throws Exception {

		JSONObject json=new JSONObject();

		// Any failure, including a fetch or parse error, replaces the body with an error object
		// and status 500.
		try {
			
			String ruleEngResponse=ruleEngineInvoker.getDeployedRulesList();		
			ObjectMapper mapper = new ObjectMapper();		
			JsonNode node = mapper.readTree(ruleEngResponse);			
			exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
			exchange.getOut().setBody(node);		

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception while trying to get deployed rules list");
			json.put("error", "Internal server error");
			exchange.getOut().setBody(JSONHelper.convertToJackson(json));
			exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 500);

		}finally {
			// This is set in finally so that both success and error responses are marked as JSON.
			exchange.getOut().setHeader("Content-Type", "application/json");
		}
	}
}
