/*
 * Contract for evaluating a DMN rule against tag values and for listing the deployed rules.
 */
package com.fendenor.irf.core.rulesengine;

import com.fendenor.rulesengine.DMNRule;

import java.util.Map;

public interface RulesEngine {
	boolean invokeRules(DMNRule dmnRule,Map<String,Object> tagValues);
	String getDeployedRulesList();
}
