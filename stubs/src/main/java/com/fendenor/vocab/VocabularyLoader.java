/*
 * Stand-in for the maker's vocabulary library (com.fendenor.vocab), which is not available: the
 * descriptions of the API terms that the spec creators write into parameters and properties. It
 * reads the class-path file com/fendenor/vocab/vocabulary.json (stubs/src/main/resources), one object
 * per vocabulary: {"<vocabulary>":{"<term>":{"description":"…","domains":{"<domain>":"…"},
 * "contexts":{"<URL segment>":{"description":"…","contexts":{…}}}}}}. A term with "contexts" also
 * has a Description, which finds its text by the URL (see Description).
 */
package com.fendenor.vocab;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VocabularyLoader {

	private static final VocabularyLoader INSTANCE = new VocabularyLoader();

	private final Map<String, Map<String, VocabularyEntry>> vocabularies = new HashMap<>();
	private final Map<String, Description> descriptions = new HashMap<>();

	private VocabularyLoader() {
		try (InputStream in = VocabularyLoader.class.getResourceAsStream("vocabulary.json")) {
			new ObjectMapper().readTree(in).fields().forEachRemaining(vocabulary -> {
				Map<String, VocabularyEntry> terms = new HashMap<>();
				vocabulary.getValue().fields().forEachRemaining(term -> {
					JsonNode t = term.getValue();
					Map<String, String> domains = new LinkedHashMap<>();
					t.path("domains").fields().forEachRemaining(d -> domains.put(d.getKey(), d.getValue().asText()));
					terms.put(term.getKey(), new VocabularyEntry(t.path("description").asText(null), domains));
					if (t.has("contexts")) {
						descriptions.put(term.getKey(), new Description(t));
					}
				});
				vocabularies.put(vocabulary.getKey(), terms);
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static VocabularyLoader getInstance() {
		return INSTANCE;
	}

	/** The entry of a term in a vocabulary, or null when the term is unknown. */
	public VocabularyEntry search(String vocabulary, String term) {
		Map<String, VocabularyEntry> terms = vocabularies.get(vocabulary);
		return terms == null ? null : terms.get(term);
	}

	/** The URL-dependent descriptions, by term. */
	public Map<String, Description> getDescriptions() {
		return descriptions;
	}
}
