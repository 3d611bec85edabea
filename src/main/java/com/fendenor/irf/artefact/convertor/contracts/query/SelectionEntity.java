/*
 * Holds one custom selection's field name, label and required flag; only the label setter
 * transforms its input.
 */
package com.fendenor.irf.artefact.convertor.contracts.query;

/**
 * class to represent Custom-Selection
 *@see EnquiryEntity
 */
public class SelectionEntity extends EnquiryEntity {

    private String required;
    private String selectionField;
    private String selectionLabel;

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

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
        try {
            // Keeps the part between the first and second '=' with spaces, quotes and carriage
            // returns removed, so 'en = "Customer Id"' gives "CustomerId"; with no '=', index 1
            // throws and the raw value is stored.
            this.selectionLabel = selectionLabel.split("=")[1].replaceAll(" ", "").replaceAll("\"|\\r", "");
        } catch (Exception e) {
            this.selectionLabel = selectionLabel;
        }
    }
}
