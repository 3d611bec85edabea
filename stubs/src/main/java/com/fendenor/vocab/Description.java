/*
 * Stand-in for the maker's vocabulary library (com.fendenor.vocab): the descriptions of a term by
 * URL context, a tree whose levels are URL segments, e.g. customerId under "party" and under
 * "party/customers/accounts".
 */
package com.fendenor.vocab;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class Description {

	private final String text;
	private final Map<String, Description> contexts = new HashMap<>();

	Description(JsonNode node) {
		text = node.path("description").asText(null);
		node.path("contexts").fields().forEachRemaining(c -> contexts.put(c.getKey(), new Description(c.getValue())));
	}

	/**
	 * The text for a URL. urlStack is a Stack<String> of URL segments with the first on top; they are
	 * taken in turn, and each one that names a context of the level reached goes one level deeper
	 * (and is pushed on path). The deepest level reached that has a text gives it.
	 */
	@SuppressWarnings("unchecked")
	public String findDescription(Object urlStack, Stack<String> path) {
		Stack<String> segments = (Stack<String>) urlStack;
		while (!segments.isEmpty()) {
			String segment = segments.pop();
			Description context = contexts.get(segment);
			if (context != null) {
				path.push(segment);
				String found = context.findDescription(segments, path);
				return found != null ? found : text;
			}
		}
		return text;
	}
}
