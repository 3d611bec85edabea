/*
 * A checked exception whose two constructors forward a message, and optionally a cause, to
 * Exception unchanged.
 */
package com.fendenor.irf.util.exceptions;

public class OfsResponseSignatureFailureException extends Exception {

	private static final long serialVersionUID = 5767205120418951232L;

	public OfsResponseSignatureFailureException(String msg){
		super(msg);
		
	}
	public OfsResponseSignatureFailureException(String msg, Throwable t){
		super(msg,t);
		
	}

}
