/*
 * Bean for one enquiry selection: the field selected on, its label and the SelectionOperand
 * applied, ignoring unknown JSON properties.
 */
package com.fendenor.irf.inventory.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectionModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String selectionField;
    private String selectionLabel;
	private SelectionOperand selectionOperand;
	
	public String getSelectionField() {
		return selectionField;
	}
	public void setSelectionField(String selectionField) {
		this.selectionField = selectionField;
	}
	public String getSelectionLabel() {
		return selectionLabel;
	}
	public void setSelectionLabel(String selectionLabel) {
		this.selectionLabel = selectionLabel;
	}
	public SelectionOperand getSelectionOperand() {
		return selectionOperand;
	}
	public void setSelectionOperand(SelectionOperand selectionOperand) {
		this.selectionOperand = selectionOperand;
	}
	

	/**
	 * Joins field, label and operand code with colons, for example ACCOUNT:Account:EQ; a null part
	 * prints as null.
	 */
	@Override
    public String toString() {
        return selectionField + ":" + selectionLabel + ":" + this.selectionOperand;
    }

	
}
