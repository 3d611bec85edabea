package com.fendenor.irf.api.validator;

/**
 * One failed check: the parameter (or "swagger", "Operation", "url"), where it was expected, and a
 * SpecValidatorConstants code.
 */
public class SpecValidatorErrorMessage {

	private final String name;
	private final String in;
	private final String code;

	public SpecValidatorErrorMessage(String name, String in, String code) {
		this.name = name;
		this.in = in;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getIn() {
		return in;
	}

	public String getCode() {
		return code;
	}
}
