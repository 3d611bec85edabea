/*
 * A checked exception whose two constructors pass a message, and optionally a cause, straight to
 * Exception.
 */
package com.fendenor.irf.util.exceptions;

public class OfsRequestMessageSignException extends Exception {

	private static final long serialVersionUID = 5767205120418951232L;

	public OfsRequestMessageSignException(String msg) {
		super(msg);
	}
	
	public OfsRequestMessageSignException(String msg, Throwable t) {
		super(msg,t);
	}

}
