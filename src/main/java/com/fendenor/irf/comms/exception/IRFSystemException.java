/*
 * Checked exception that carries a string error code along with the usual message and optional
 * cause.
 */
package com.fendenor.irf.comms.exception;

public class IRFSystemException extends Exception {
	/**
	 * Stays "00000" only when the no-argument constructor is used.
	 */
	private String errorcode = "00000";
	public IRFSystemException() {
	}
	public IRFSystemException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorcode = errorCode;
	}
	public IRFSystemException(String errorCode, String message) {
		super(message);
		this.errorcode = errorCode;
	}
}
