/*
 * Stand-in for the maker's vocabulary library (com.fendenor.vocab): one term of a vocabulary, its
 * general description and its descriptions per domain (the first URL segment, e.g. "holdings").
 */
package com.fendenor.vocab;

import java.util.Map;

public class VocabularyEntry {

	private final String description;
	private final Map<String, String> domainSpecificDescriptions;

	VocabularyEntry(String description, Map<String, String> domainSpecificDescriptions) {
		this.description = description;
		this.domainSpecificDescriptions = domainSpecificDescriptions;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, String> getDomainSpecificDescriptions() {
		return domainSpecificDescriptions;
	}
}
