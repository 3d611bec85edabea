/*
 * Wraps a list of FieldStructure entries, empty rather than null until replaced.
 */
package com.fendenor.irf.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Field JSON array object structure
 *
 */
public class FieldWrapper {

	private List<FieldStructure> fields = new ArrayList<>();

	public List<FieldStructure> getFields() {
		return fields;
	}

	/**
	 * Stores the given list object itself, null included.
	 */
	public void setFields(List<FieldStructure> fields) {
		this.fields = fields;
	}
}
