/*
 * Jackson fills items through the setter and skips any keys of the reply it does not know.
 */
package com.fendenor.irf.core.config.microservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The answer of the configuration micro service: {"items":[{"id":..,"configData":{"data":..}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigResponse {

	/**
	 * Stays null when the reply has no items key, since no empty list is preset.
	 */
	private List<ItemsItem> items;

	public List<ItemsItem> getItems() {
		return items;
	}

	public void setItems(List<ItemsItem> items) {
		this.items = items;
	}
}
