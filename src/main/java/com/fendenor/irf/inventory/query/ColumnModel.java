/*
 * Bean describing one column of a query's output: its label, column number, data type, length
 * mask, section, display break and grouping settings. String fields start out non-null, and
 * unknown JSON properties are ignored. Delimiter setters turn names such as PIPE into regex-ready
 * text, and columns sort by their numeric column number.
 */
package com.fendenor.irf.inventory.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnModel implements Serializable, Comparable<ColumnModel>{
	private static final long serialVersionUID = 1L;
	private String label = "";
	private String columnNumber = "";
	private String dataType = "";
	private String comments = "";
	private String lengthMask = "";
	private String displayBreak = "";
	private String section = "";
	private String groupBy = "";
	private String groupDelimiter = " ";
	private String singleMulti = "";
	private String subGroupBy = "";
	private String subGroupDelimiter = "";
	/**
	 * Holds exactly what setDataType received, before getDataType substitutes a default; it starts
	 * null and is not written to JSON.
	 */
	private String rawDataType;
	
	public String getSubGroupBy() {
		return subGroupBy;
	}
	public void setSubGroupBy(String subGroupBy) {
		this.subGroupBy = subGroupBy;
	}
	public String getSubGroupDelimiter() {
		return subGroupDelimiter;
	}
	public void setSubGroupDelimiter(String subGroupDelimiter) {
		this.subGroupDelimiter = loadLimiter(subGroupDelimiter);
	}
	public String getSingleMulti() {
		return singleMulti;
	}
	public void setSingleMulti(String singleMulti) {
		this.singleMulti = singleMulti;
	}
	
	@JsonIgnore
	public String getRawDataType() {
		return rawDataType;
	}
	/**
	 * Replaces a null or empty type with "alphanumeric" and stores it, so the first read changes
	 * the field while rawDataType keeps the value that was set.
	 */
	public String getDataType() {
		if (dataType == null || dataType.isEmpty()) dataType = "alphanumeric";
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
		this.rawDataType = dataType;
	}
	public String getColumnNumber() {
		return columnNumber;
	}
	public void setColumnNumber(String columnNumber) {
		this.columnNumber = columnNumber;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getLengthMask() {
		return lengthMask;
	}
	public void setLengthMask(String lengthMask) {
		this.lengthMask = lengthMask;
	}
	@Override
    public String toString() {
        return this.getLabel() +  ":" + columnNumber + ":" + this.getDataType() + ":" + lengthMask + ":" + comments+":"+singleMulti;
    }   
    /**
     * Parses the mask without its last character, so "35A" gives 35; a null or empty mask, or one
     * whose remainder is not a number, such as "A", gives -1.
     */
    public int getLength() {
    	if (lengthMask == null || lengthMask.isEmpty()) return -1;
    	try {
    		return Integer.parseInt(lengthMask.substring(0, lengthMask.length()-1));    
    	} catch (Exception e) {
    		return -1;
    	}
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
	public boolean isHeader() {
		return "HEADER".equalsIgnoreCase(section);
	}
	public boolean isFooter() {
		return "footer".equalsIgnoreCase(section);
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getGroupBy() {
		return groupBy;
	}
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}
	public String getGroupDelimiter() {
		return groupDelimiter;
	}
	
	/**
	 * True when groupBy names something other than the exact record markers key or record; for
	 * example "branch" counts as in a group, while "key" is a record indicator.
	 */
	@JsonIgnore
	public boolean isInGroup() {
		if (groupBy != null && ! groupBy.isEmpty() && ! groupBy.matches("key|record")) {
			return true;
		}
		return false;
	}
	public void setGroupDelimiter(String groupDelimiter) {
		this.groupDelimiter = loadLimiter(groupDelimiter);
		
	}
	/**
	 * Maps a delimiter name to text usable as a regex: punctuation comes back preceded by a
	 * backslash, so PIPE gives a backslash then a pipe. SPACE and any unknown name give a single
	 * space.
	 */
	private String loadLimiter(String groupDelimiter) {
		switch (groupDelimiter) {
			case "SPACE" :
				return " ";
			case "ASTERISK" :
				return "\\*";
			case "PIPE" :
				return "\\|";
			case "SEMICOLON" :
				return "\\;";
			case "COLON" :
				return "\\:";
			case "DOLLAR" :
				return "\\$";
			case "TILDE" :
				return "\\~";
			case "COMMA" :
				return "\\,";
			default :
				return " ";				
		}
	}
	/**
	 * Orders by column number read as an integer; a number that does not parse counts as 0, so "x"
	 * sorts before "3" and "3" before "10", unlike a text comparison.
	 */
	@Override
	public int compareTo(ColumnModel obj) {
		int thisCol = 0;
		int thatCol = 0;
		try {
			thisCol = Integer.parseInt(this.getColumnNumber());
		} catch (Exception e) {
		}
		try {
			thatCol = Integer.parseInt(obj.getColumnNumber());
		} catch (Exception e) {
			
		}
		return thisCol - thatCol;
	}
	
	@JsonIgnore
	public boolean isRecordIndicator() {
		return "key".equals(getGroupBy()) || "record".equals(getGroupBy());
	}
}
