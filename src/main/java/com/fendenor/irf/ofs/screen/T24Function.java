package com.fendenor.irf.ofs.screen;

/**
 * The T24 functions an OFS screen request asks for, with the letter that stands for each in the
 * message (APP,VERSION/S,...).
 */
public enum T24Function {
	See("S"), Input("I");

	private final String code;

	T24Function(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
