/*
 * Plain mutable holder of four string properties, each null until its setter runs; FieldWrapper
 * keeps a list of these.
 */
package com.fendenor.irf.model.json;

/**
 * Field object structure
 *
 */
public class FieldStructure {

	/**
	 * No setter checks its input, so null or empty values are stored as given.
	 */
	private String field;
	private String column;
	private String label;
	private String explanation;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}
}
