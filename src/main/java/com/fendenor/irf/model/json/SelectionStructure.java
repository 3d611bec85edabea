/*
 * One selection entry with a label, a field and a required flag, all kept as strings and
 * serialized through their getters.
 */
package com.fendenor.irf.model.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Selection object structure
 *
 */
public class SelectionStructure {

	private String selectionLabel;
	private String selectionField;
	/**
	 * NON_NULL drops required from the JSON when it is unset, while label and field always appear,
	 * as null if unset.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	private String required;

	public String getSelectionLabel() {
		return selectionLabel;
	}

	public void setSelectionLabel(String selectionLabel) {
		this.selectionLabel = selectionLabel;
	}

	public String getSelectionField() {
		return selectionField;
	}

	public void setSelectionField(String selectionField) {
		this.selectionField = selectionField;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}
}
