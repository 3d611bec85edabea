/*
 * Bean for one selection on a query: a field, a SelectionOperand, a parameter name or constant,
 * and description, type and required values. Each getter carries XmlAttribute, so each value maps
 * to an XML attribute, and Jackson skips null properties.
 */
package com.fendenor.irf.inventory.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fendenor.irf.inventory.query.SelectionOperand;

import javax.xml.bind.annotation.XmlAttribute;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class QuerySelection {

	private String	field;
	private SelectionOperand operand;
	private String param;
	private String constant;
	
	@XmlAttribute
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	@XmlAttribute
	public SelectionOperand getOperand() {
		return operand;
	}

	public void setOperand(SelectionOperand operand) {
		this.operand = operand;
	}
	@XmlAttribute
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String description;
	private String type;
	private String required;

	/**
	 * Hides the parameter when it is the placeholder "CONSTANT___" and a constant is set, so only
	 * the constant is written out.
	 */
	@XmlAttribute
	public String getParam() {
		//Special case since it is not that applicable for constant
		if ("CONSTANT___".equals(param) && constant != null) return null;
		return param;
	}

	/**
	 * Turns every character outside letters, digits and underscore into an underscore, and turns
	 * null into an empty string; for example "cust-id no" becomes "cust_id_no".
	 */
	public void setParam(String param) {
		this.param = "";
		if (param == null) param = "";
		for (int i=0;i < param.length();i++) {
			if (! param.substring(i, i+1).matches("[A-Za-z0-9_]")) {
				this.param += " ";
			} else {
				this.param += param.substring(i, i+1);
			}
		}
		this.param = this.param.replaceAll(" ","_");
	}

	@XmlAttribute
	public String getConstant() {
		return constant;
	}

	public void setConstant(String constant) {
		this.constant = constant;
	}

	@XmlAttribute
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlAttribute
	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	/**
	 * True when required starts with y in any case, for example "Yes" or "Y"; null or any other
	 * text gives false. JsonIgnore keeps it out of JSON.
	 */
	@JsonIgnore
	public boolean isRequiredSelection() {
		if (this.required != null && this.required.toLowerCase().startsWith("y")) {
			return true;
		}
		return false;
	}

}
