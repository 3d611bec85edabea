/*
 * Runs business rules before Camel processors as AspectJ around advice. For a non-internal route
 * whose message carries the invokeRuleEngine header set to true, it decodes Base64 rule metadata
 * from the exchange property ruleMetadata into a list of DMNRule. It then reads each rule's inputs
 * from the message body by JsonPath and evaluates the rules through RulesEngine. The processor
 * runs only when every rule passes: a failed rule or bad input becomes a 422 error response and
 * other exceptions a 500. All other exchanges proceed untouched.
 */
package com.fendenor.irf.core.rulesengine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.rulesengine.DMNRule;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
class RulesEngineProcessInterceptor {
	private static final Logger logger = LoggerFactory
			.getLogger(RulesEngineProcessInterceptor.class);
	
	RulesEngine rulesEngine = new RuleEngineInvoker();
	
	

	/**
	 * Matches process(Exchange) on any Processor in a package under com and binds the exchange
	 * argument.
	 */
	@Around(value = ("execution(* com..*.process(org.apache.camel.Exchange)) && args(exchange) && target(org.apache.camel.Processor)"))
    public void wrapProcessorInInterceptors(ProceedingJoinPoint pjp, Exchange exchange) throws Throwable {
        // The regex needs a non-word character on both sides of internal, so a route id of
        // my-internal-route skips the rule check while internal-route, with nothing before the
        // word, does not. The Camel context id gets the same test, and a match on either one lets
        // the processor run without rules.
        if (!exchange.getFromRouteId().toLowerCase().matches(".*\\Winternal\\W.*")
                && !exchange.getContext().getManagedCamelContext().getCamelId().toLowerCase().matches(".*\\Winternal\\W.*")) {
            // If the header is absent or false, the processor runs with no rule check.
            boolean invokeRules = exchange.getIn().getHeader("invokeRuleEngine",false,boolean.class);
            if (invokeRules) {
               
             // pjp.proceed sits inside the try, so exceptions from the wrapped processor are
             // mapped too: an IllegalArgumentException gives 422 like a failed rule, and any other
             // Exception gives 500. A failed rule throws before proceed is reached, so the
             // processor is skipped.
             try{
            	 invokeApiRules(exchange);
            	 pjp.proceed();
             }catch (BusinessRuleException | IllegalArgumentException ex) {
						ruleExecutionFailure(ex.getMessage(), exchange, 422);
				}catch(Exception e) {
					logger.error("internal system error"+e.getMessage());
					ruleExecutionFailure(e.getMessage(), exchange, 500);
				}
            }else {
				pjp.proceed();

            }
		} else {
			pjp.proceed();

		}
    }
	
	/**
	 * The metadata is validated before decoding, and the method throws at the first rule that
	 * evaluates to false, so later rules are never evaluated. An empty rule list lets the request
	 * through.
	 */
	public void invokeApiRules(Exchange exchange) throws JsonProcessingException, BusinessRuleException {
		String ruleMetaData= validateInput(exchange);
		String base64DecodedRuleMetaData=getDecodedRuleMetaData(ruleMetaData);	
		Object oBody = exchange.getIn().getBody();
		DocumentContext documentContext=createDocumentContext(oBody);
		List<DMNRule> listOfRulesToExecute=getDmnRuleListFromMetadata(base64DecodedRuleMetaData);
		for(DMNRule rule:listOfRulesToExecute) {
			boolean result=invokeRule(documentContext,rule);
			if(result == false) {
				logger.debug(String.format("Rule %s is failed",rule.modelName));
				throw new  BusinessRuleException(String.format("Business Rule %s is failed",rule.modelName));
				
			}
		}
	

	}

	private String validateInput(Exchange exchange) {
		// A missing or blank property becomes an IllegalArgumentException, which the advice turns
		// into 422.
		String ruleMetaData= exchange.getProperty("ruleMetadata", String.class);
		if(StringUtils.isBlank(ruleMetaData)) {
			logger.error("Rule Metadata missing");
			throw new IllegalArgumentException("Rule metadata missing");
		}
		return ruleMetaData;
	}

	private boolean invokeRule(DocumentContext documentContext, DMNRule dmnRule) {
		
		Map<String,Object> inputMap=new HashMap<>();
		// Each input entry maps a rule input name to a JsonPath expression over the body. For
		// example, {"amount":"$.order.total"} with body {"order":{"total":50}} passes amount=50 as
		// a tag.
		for (Map.Entry<String,String> entry : dmnRule.input.entrySet())   {
			Object value=documentContext.read(entry.getValue());
			inputMap.put(entry.getKey(),value);			
		}
		
		logger.debug(String.format("Input Parameters for rule %s:",inputMap.toString()));
		return rulesEngine.invokeRules(dmnRule, inputMap);
	}

	private List<DMNRule> getDmnRuleListFromMetadata(String base64DecodedRuleMetaData)
			throws JsonProcessingException {

		ObjectMapper mapper = new ObjectMapper();
		// The metadata must decode to a JSON array of DMNRule objects. A parse failure raises
		// JsonProcessingException, which reaches the 500 branch and not the 422 one.
		return mapper.readValue(base64DecodedRuleMetaData, TypeFactory.defaultInstance()
				.constructCollectionType(List.class, DMNRule.class));

	}

	private String getDecodedRuleMetaData(String ruleMetaData) {
		// Invalid Base64 makes decode throw IllegalArgumentException, which gives 422. The bytes
		// become text in the platform default charset.
		byte[] decodedBytes = Base64.getDecoder().decode(ruleMetaData);
		String base64DecodedRuleMetaData = new String(decodedBytes);
		logger.debug(String.format("Rule Engine meta data : %s",base64DecodedRuleMetaData));
		return base64DecodedRuleMetaData;
	}

	/**
	 * Returns null for any body that is not a Map, ObjectNode or String. With SUPPRESS_EXCEPTIONS,
	 * a failed read returns null, or an empty list for an indefinite path, instead of throwing.
	 */
	public static DocumentContext createDocumentContext(Object oBody) {
		DocumentContext jsonContext = null;
		if (oBody instanceof Map) {
			jsonContext = JsonPath.parse(oBody,
					Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
		}
		// An ObjectNode is parsed from its JSON text and a String as it is; a Map is the document
		// itself.
		if (oBody instanceof ObjectNode) {
			jsonContext = JsonPath.parse(oBody.toString(),
					Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
		}
		if (oBody instanceof String) {
			jsonContext = JsonPath.parse((String) oBody,
					Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
		}
		return jsonContext;
	}

	/**
	 * CamelResponseHelper builds the error response from the message and status. Callers pass 422
	 * for rule or input failures and 500 for anything else.
	 */
	private void ruleExecutionFailure(String message, Exchange exchange, int statusCode) throws IOException {
		logger.debug("Rule Execution Failed: " + message);
		CamelResponseHelper.createErrorResponse(exchange, message, statusCode);
	}
}
