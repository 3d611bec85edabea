/*
 * Evaluates one DMN rule on a rules engine container and reduces its decisions to a single pass or
 * fail, and also lists the deployed containers as JSON. invokeRules checks the rule's coordinates,
 * tags the query with the given values, evaluates it and then folds the returned decisions into
 * one boolean.
 */
package com.fendenor.irf.core.rulesengine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.rulesengine.DMNDecision;
import com.fendenor.rulesengine.DMNQuery;
import com.fendenor.rulesengine.DMNRule;
import com.fendenor.rulesengine.TemnRulesEngine;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class RuleEngineInvoker implements RulesEngine{
	
	private final Logger logger = LoggerFactory
			.getLogger(RuleEngineInvoker.class);
	
	@Override
	public boolean invokeRules(DMNRule dmnRule, Map<String, Object> tags) throws IllegalArgumentException {
		boolean status;
		// A blank containerId, modelName or nameSpace fails with IllegalArgumentException before
		// any query is built.
		validateRuleEngineProperties(dmnRule);
		DMNQuery query = TemnRulesEngine.forDMN()
				   .forNameSpace(dmnRule.nameSpace)
				   .forModelName(dmnRule.modelName)
				   .forContainerId(dmnRule.containerId);
				   
		// Each map entry becomes a query tag named by its key.
		tags.forEach(query::tag);
        List<DMNDecision> listDecisions=query.evaluate();
		status = getDecision(listDecisions);
		return status;
	}

	private void validateRuleEngineProperties(DMNRule dmnRule) {
		if(StringUtils.isBlank(dmnRule.containerId) || StringUtils.isBlank(dmnRule.modelName) || 
				StringUtils.isBlank(dmnRule.nameSpace)) {
			logger.error("Rule Engine properties are missing"+dmnRule.toString());
			throw new IllegalArgumentException("Rule Engine Properties are missing");
		}
		
	}

	/**
	 * Status starts false, so an empty decision list fails. Each passing decision sets it true,
	 * and the first decision that has an error or a result of false, in any letter case, ends the
	 * loop with false. For example, results true, FALSE, true give false at the second decision.
	 */
	private boolean getDecision(List<DMNDecision> listDecisions) {
		boolean status = false;
		for (DMNDecision decision : listDecisions) {
			if(decision.hasError || decision.result.equalsIgnoreCase("false")) {
				logger.debug("rule engine decision is "+decision.result);
				if(!decision.message.equals("")) {
					logger.debug("rule engine message "+decision.message);
				}
				if(decision.hasError) {
					logger.error("Error in rule engine decision ");
				}
				status = false;
				break;
			}else status = true;
		}
		return status;
	}

	@Override
	public String getDeployedRulesList() {
		// A failure is logged and rethrown unchanged.
		try {
			List<DMNRule> listRules=TemnRulesEngine.forDMN().listContainers();
			return getAsJsonString(listRules);
		}catch(Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * SneakyThrows lets a JsonProcessingException from writeValueAsString propagate without a
	 * throws clause, and getDeployedRulesList then logs and rethrows it.
	 */
	@SneakyThrows
	private String getAsJsonString(List<DMNRule> listRules) {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(listRules);
	}

}
