/*
 * Holds one screen field's metadata as a serializable bean whose setters also derive values.
 * Setting the group string splits it into a group and a sub group, and setting the explanation
 * turns it into a list of allowed values. Equality and hashing rest only on label, field and data
 * type, while getRawFieldName supplies the key that VersionModel uses to index fields.
 */
package com.fendenor.irf.inventory.screen;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class holds the data for a screen field. Works hand-in-hand with
 * VersionModel
 */
public class FieldModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String column;
	private String field;
	private String label;

	private String dataType;
	private String groupBy;
	private String subGroup;
	private String explanation;
	/**
	 * Both lengths start at -1 and keep it until a setter runs; the converter below sets only
	 * maxLength.
	 */
	private int minLength = -1;
	private int maxLength = -1;
	private List<String> allowedValues;

	private String hyperLink;

	private String parentGroup;

	/**
	 * Filled only by setDataType, so objects built through the constructors keep it null even when
	 * dataType is set.
	 */
	private String rawDataType;
	
	private boolean isMandatory;

	public FieldModel() {
	}

	@JsonIgnore
	public String getRawDataType() {
		return rawDataType;
	}

	public FieldModel(String field, String label, String dataType) {
		this.field = field;
		this.label = label;
		this.dataType = dataType;
	}

	public FieldModel(String field, String label, String dataType, String groupBy) {
		this.field = field;
		this.label = label;
		this.dataType = dataType;
		this.groupBy = groupBy;
		checkSubGroup();
	}

	// "GROUP SUB" in groupBy is split into group and sub group
	private void checkSubGroup() {
		// Example: " MAIN ADDR X " is trimmed and split on single spaces into MAIN, ADDR and X, so
		// groupBy becomes MAIN, subGroup becomes ADDR and X is dropped. A value with no inner
		// space is kept untrimmed and subGroup is left as it was.
		if (groupBy != null && groupBy.trim().contains(" ")) {
			String[] tmp = groupBy.trim().split(" ");
			groupBy = tmp[0];
			if (tmp.length > 1)
				subGroup = tmp[1];
		}
	}

	@Override
	public boolean equals(Object o) {

		if (o == this) {
			return true;
		}

		if (!(o instanceof FieldModel)) {
			return false;
		}

		FieldModel r = (FieldModel) o;
		return Objects.equals(label, r.label) && Objects.equals(field, r.field)
				&& Objects.equals(dataType, r.dataType);

	}

	public String getDataType() {
		if (dataType == null || dataType.isEmpty()) {
			// The default is written back into the field, so equals, hashCode and toString see
			// "alphanumeric" only after this getter has run.
			dataType = "alphanumeric";
		}
		return dataType;
	}

	public String getField() {
		return field;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public String getLabel() {
		return label;
	}

	@JsonIgnore
	public String getRawFieldName() {
		if (field == null) {
			return "";
		}
		// Drops everything from the first hyphen: NAME-2 gives NAME, and a name starting with a
		// hyphen gives an empty string.
		if (field.contains("-")) {
			return field.split("-")[0];
		}
		return field;
	}

	private List<String> createAllowedValues() {
		if (explanation == null || explanation.isEmpty()) {
			// Returns without touching allowedValues, so a list built from an earlier explanation
			// stays in place.
			return null;
		}
		allowedValues = new ArrayList<String>();
		// Entries are not trimmed, and split drops trailing empty ones: "A, B," gives A and " B".
		String[] tmps = explanation.split(",");
		for (String tmp : tmps) {
			allowedValues.add(tmp);
		}
		return allowedValues;
	}

	@JsonIgnore
	public boolean isInGroup() {
		if (groupBy == null || groupBy.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, field, dataType);
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
		// Keeps the value exactly as given, so rawDataType stays null when no value was set even
		// though getDataType reports the default.
		this.rawDataType = dataType;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
		checkSubGroup();
	}

	public String getSubGroup() {
		return subGroup;
	}

	public void setSubGroup(String subGroup) {
		this.subGroup = subGroup;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return field + ":" + label + ":" + dataType;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public List<String> getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(List<String> allowedValues) {
		this.allowedValues = allowedValues;
	}

	public String getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(String parentGroup) {
		this.parentGroup = parentGroup;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
		createAllowedValues();
	}
	
	public boolean isMandatory() {
		return this.isMandatory;
	}
	
	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	public String getHyperLink() {
		return hyperLink;
	}

	public void setHyperLink(String hyperLink) {
		this.hyperLink = hyperLink;
	}
}
