/*
 * Stand-in for the maker's rules engine client (com.fendenor.rulesengine), which is not available,
 * and for the rules engine it talks to. Its deployed models are rule data files, one per model:
 * <rules folder>/<name>.json, {"nameSpace","modelName","containerId","input":{"<tag>":"<JsonPath>"},
 * "decisions":[{"tag","operator","value","message"}]}. forDMN() lists them or builds a query on one
 * model (see DMNQuery). The folder is set by a bean of this class (property rulesFolder).
 */
package com.fendenor.rulesengine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TemnRulesEngine {

	private static File rulesFolder = new File("rules");

	private String nameSpace;
	private String modelName;

	public void setRulesFolder(String rulesFolder) {
		TemnRulesEngine.rulesFolder = new File(rulesFolder);
	}

	public static TemnRulesEngine forDMN() {
		return new TemnRulesEngine();
	}

	public TemnRulesEngine forNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
		return this;
	}

	public TemnRulesEngine forModelName(String modelName) {
		this.modelName = modelName;
		return this;
	}

	public DMNQuery forContainerId(String containerId) {
		return new DMNQuery(nameSpace, modelName, containerId);
	}

	/** The deployed models, in file name order. */
	public List<DMNRule> listContainers() {
		List<DMNRule> rules = new ArrayList<>();
		for (Map<String, Object> model : models()) {
			rules.add(new ObjectMapper().convertValue(model, DMNRule.class));
		}
		return rules;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> models() {
		File[] files = rulesFolder.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null) {
			throw new IllegalStateException("No rules folder " + rulesFolder.getAbsolutePath());
		}
		Arrays.sort(files);
		List<Map<String, Object>> models = new ArrayList<>();
		for (File file : files) {
			try {
				models.add(new ObjectMapper().readValue(file, Map.class));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return models;
	}
}
