/*
 * Collects a screen's fields in two views that addField keeps in step: an ordered list holding
 * every added field, and an insertion-ordered map keyed by each field's raw name. Alongside these
 * it carries screen settings, lists of field names, and an id whose part before the first comma
 * names the application. Equality looks only at the field list.
 */
package com.fendenor.irf.inventory.screen;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This top level of this hierarchy hold the data model for a screen
 * Works hand-in-hand with FieldModel
 */
public class VersionModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private final List<FieldModel> columns = new ArrayList<>();
	/**
	 * A later field with the same raw name replaces the earlier map entry but keeps its original
	 * position, while the list keeps both.
	 */
	private final Map<String, FieldModel> map = new LinkedHashMap<>();
	private String id;
	private String recordsPerPage;
	private String fieldsPerLine;
	private String language;
	private String displayName;
	private boolean dismissPrettyPrintLabel = false;
	
	private final List<String> noInputFields = new ArrayList<>();
	private final List<String> mandatoryFields = new ArrayList<>();
	

	public void addField(FieldModel column) {
		columns.add(column);
		map.put(column.getRawFieldName(), column);
	}

	/**
	 * Returns the live map, so changes made by the caller alter this model.
	 */
	public Map<String, FieldModel> fetchMap() {
		return map;
	}

	public List<FieldModel> getFields() {
		// Returns a copy of the list, but the FieldModel objects in it are the same instances.
		List<FieldModel> dupe = new ArrayList<FieldModel>();
		dupe.addAll(columns);
		return dupe;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof VersionModel)) {
			return false;
		}

		VersionModel r = (VersionModel) o;
		// Compares fields in order using FieldModel.equals; id, settings and the name lists are
		// ignored.
		return Objects.equals(getFields(), r.getFields());
	}

	@Override
	public int hashCode() {

		return Objects.hash(getFields());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FieldModel findFieldByLabel(String label) {
		for (FieldModel fm : columns) {
			// Returns the first match in insertion order, or null when no field has that label.
			if (fm.getLabel().equals(label)) {
				return fm;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return id + ",  fields: " + columns;
	}

	public String getRecordsPerPage() {
		return recordsPerPage;
	}

	public void setRecordsPerPage(String recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public String getFieldsPerLine() {
		return fieldsPerLine;
	}

	public void setFieldsPerLine(String fieldsPerLine) {
		this.fieldsPerLine = fieldsPerLine;
	}
	public List<String> getNoInputFields() {
		return noInputFields;
	}
	public void addNoInputFields(String noInputField) {
		this.noInputFields.add(noInputField);
	}
	public List<String> getMandatoryFields() {
		return mandatoryFields;
	}
	public void addMandatoryFields(String noInputField) {
		this.mandatoryFields.add(noInputField);
	}
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isDismissPrettyPrintLabel() {
		return dismissPrettyPrintLabel;
	}

	public void setDismissPrettyPrintLabel(boolean dismissPrettyPrintLabel) {
		this.dismissPrettyPrintLabel = dismissPrettyPrintLabel;
	}
	
	// The application is the part of the id before the first comma
	@JsonIgnore
	public String getApplication()
	{
		if(this.id == null || this.id.isEmpty())
			return null;
		
		if(!this.id.contains(","))
			return this.id;
		
		// Example: "APP,V1,X" gives APP, and an id starting with a comma gives an empty string.
		return this.id.substring(0,this.id.indexOf(","));			
	}
}
