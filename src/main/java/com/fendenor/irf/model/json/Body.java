/*
 * Base class whose toJson converts the subclass instance into a Jackson JsonNode tree through its
 * bean getters.
 */
package com.fendenor.irf.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class Body {
	
	public JsonNode toJson() {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(this, JsonNode.class);
	}
}
