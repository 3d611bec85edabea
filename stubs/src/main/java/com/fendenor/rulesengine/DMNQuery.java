/*
 * Stand-in for the maker's rules engine client (see TemnRulesEngine): the evaluation of one model
 * with the tag values given. Each decision of the model compares the value of its tag with its
 * value (operator <, <=, >, >=, == or !=; numbers as numbers, else as text) and gives "true" or
 * "false", with its message when false. A tag without a value, or a model that is not deployed,
 * gives a decision with an error.
 */
package com.fendenor.rulesengine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DMNQuery {

	private final String nameSpace;
	private final String modelName;
	private final String containerId;
	private final Map<String, Object> tags = new HashMap<>();

	DMNQuery(String nameSpace, String modelName, String containerId) {
		this.nameSpace = nameSpace;
		this.modelName = modelName;
		this.containerId = containerId;
	}

	public DMNQuery tag(String name, Object value) {
		tags.put(name, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public List<DMNDecision> evaluate() {
		List<DMNDecision> decisions = new ArrayList<>();
		for (Map<String, Object> model : TemnRulesEngine.models()) {
			if (Objects.equals(nameSpace, model.get("nameSpace")) && Objects.equals(modelName, model.get("modelName"))
					&& Objects.equals(containerId, model.get("containerId"))) {
				for (Map<String, Object> decision : (List<Map<String, Object>>) model.get("decisions")) {
					decisions.add(decide(decision));
				}
				return decisions;
			}
		}
		decisions.add(new DMNDecision(true, "", "Model " + nameSpace + "/" + modelName + " is not deployed in " + containerId));
		return decisions;
	}

	private DMNDecision decide(Map<String, Object> decision) {
		Object value = tags.get(decision.get("tag"));
		if (value == null) {
			return new DMNDecision(true, "", "No value for " + decision.get("tag"));
		}
		int comparison;
		try {
			comparison = new BigDecimal(value.toString()).compareTo(new BigDecimal(decision.get("value").toString()));
		} catch (NumberFormatException e) {
			comparison = value.toString().compareTo(decision.get("value").toString());
		}
		boolean result;
		switch (decision.get("operator").toString()) {
		case "<": result = comparison < 0; break;
		case "<=": result = comparison <= 0; break;
		case ">": result = comparison > 0; break;
		case ">=": result = comparison >= 0; break;
		case "!=": result = comparison != 0; break;
		default: result = comparison == 0;
		}
		return new DMNDecision(false, String.valueOf(result), result ? "" : String.valueOf(decision.get("message")));
	}
}
