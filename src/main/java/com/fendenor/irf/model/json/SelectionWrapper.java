/*
 * Holds the list of SelectionStructure entries, which starts empty so callers can add to
 * getSelections without a null check; it serializes as selections.
 */
package com.fendenor.irf.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection JSON array object structure
 *
 */
public class SelectionWrapper {
	
	private List<SelectionStructure> selections;
	
	public SelectionWrapper()	{
		this.selections = new ArrayList<>();
	}
	
	public List<SelectionStructure> getSelections() {
		return selections;
	}

	public void setSelections(List<SelectionStructure> selections) {
		this.selections = selections;
	}
}
