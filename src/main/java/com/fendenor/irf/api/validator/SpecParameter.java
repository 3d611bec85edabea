/*
 * Immutable holder of one parameter's location, name, required flag, type and format, all fixed
 * once by the constructor.
 */
package com.fendenor.irf.api.validator;

/**
 * One parameter of a spec operation as the validator checks it.
 */
public class SpecParameter {

	private final String in;
	private final String name;
	private final boolean required;
	private final String type;
	private final String format;

	/**
	 * Stores each argument as given, with no checks, so a null name, type or format stays null.
	 */
	public SpecParameter(String in, String name, boolean required, String type, String format) {
		this.in = in;
		this.name = name;
		this.required = required;
		this.type = type;
		this.format = format;
	}

	public String getIn() {
		return in;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getFormat() {
		return format;
	}
}
