/*
 * Stand-in for the maker's rules engine client (see TemnRulesEngine): a deployed model and the
 * JsonPath of the request body that gives each of its input tags.
 */
package com.fendenor.rulesengine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMNRule {

	public String nameSpace;
	public String modelName;
	public String containerId;
	public Map<String, String> input;

	@Override
	public String toString() {
		return "DMNRule [nameSpace=" + nameSpace + ", modelName=" + modelName + ", containerId=" + containerId
				+ ", input=" + input + "]";
	}
}
