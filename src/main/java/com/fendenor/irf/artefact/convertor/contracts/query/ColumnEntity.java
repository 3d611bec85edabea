package com.fendenor.irf.artefact.convertor.contracts.query;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/**
 * One displayed column of an enquiry. Label and position start empty, so a column without them
 * can be recognised.
 * @see ColumnsEntity
 */
public class ColumnEntity extends Entity {

	private String label = "";
	private String columnNumber = "";
	private String displayBreak;
	private String section;
	private String dataType;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(String columnNumber) {
		this.columnNumber = columnNumber;
	}

	public String getDisplayBreak() {
		return displayBreak;
	}

	public void setDisplayBreak(String displayBreak) {
		this.displayBreak = displayBreak;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
