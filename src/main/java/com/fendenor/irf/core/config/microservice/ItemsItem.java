package com.fendenor.irf.core.config.microservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One configuration of the configuration micro service: its id (apiTimeOut, system, slaMappings)
 * and its data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemsItem {

	private String id;
	private ConfigData configData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ConfigData getConfigData() {
		return configData;
	}

	public void setConfigData(ConfigData configData) {
		this.configData = configData;
	}
}
