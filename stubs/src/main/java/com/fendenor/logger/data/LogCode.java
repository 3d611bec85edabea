/*
 * Stand-in for the maker's logging library (com.fendenor.logger): the coded part of an alert.
 */
package com.fendenor.logger.data;

public class LogCode {

	private final String product;
	private final String module;
	private final String kind;
	private final int code;
	private final String msg;

	public LogCode(String product, String module, String kind, int code, String msg) {
		this.product = product;
		this.module = module;
		this.kind = kind;
		this.code = code;
		this.msg = msg;
	}

	@Override
	public String toString() {
		return product + "-" + module + "-" + kind + "-" + code + " " + msg;
	}
}
