package com.fendenor.irf.model.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Interface which declares common 
 * functionality for JSON wrapper types
 */
public interface IWrapper {
	public JsonNode toJson();
	/**
	 * Returns the body list; QueryWrapper and VersionWrapper hide it from JSON.
	 */
	public Object getList();
}
