/*
 * Holds one override's id, description, type, code and answer options, exposed only through
 * getters.
 */
package com.fendenor.irf.util.camel;

import java.util.List;

/**
 * One T24 override of an override reply.
 */
public class OverrideModel {

	private String id;
	private String description;
	private List<String> options;
	private String type;
	private String code;

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The answers offered for this override; null unless something sets the field, since it has no
	 * default.
	 */
	public List<String> getOptions() {
		return options;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}
}
