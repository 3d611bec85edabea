/*
 * Bean pairing a source and a destination PositionType with a target, a parameter name, a constant
 * and a mapping flag.
 */
package com.fendenor.irf.inventory.model;

public class Field {

	private String target;
	private String parameterName;
	private String constant;
	private PositionType source;
	private PositionType destination;
	
	/**
	 * The four places a field's source or destination can name: an exchange header, an exchange
	 * property, the payload, or a constant.
	 */
	public enum PositionType {
		EXCHANGE_HEADER,
		EXCHANGE_PROPERTY,
		PAYLOAD,
		CONSTANT;
	}
	/**
	 * Starts false, so a field is not a mapping until setMapping(true) is called.
	 */
	private boolean mapping = false;
	
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getParameterName() {
		return parameterName;
	}
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	public String getConstant() {
		return constant;
	}
	public void setConstant(String constant) {
		this.constant = constant;
	}
	public PositionType getSource() {
		return source;
	}
	public void setSource(PositionType source) {
		this.source = source;
	}
	public PositionType getDestination() {
		return destination;
	}
	public void setDestination(PositionType destination) {
		this.destination = destination;
	}

	public boolean isMapping() {
		return mapping;
	}

	public void setMapping(boolean mapping) {
		this.mapping = mapping;
	}

}
