package com.fendenor.irf.core.config.microservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The data of one configuration: a JSON object in Base64.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigData {

	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
