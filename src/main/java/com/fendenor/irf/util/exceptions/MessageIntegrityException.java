/*
 * A checked exception whose two constructors pass a message, and optionally a cause, to Exception.
 */
package com.fendenor.irf.util.exceptions;

public class MessageIntegrityException extends Exception {

	private static final long serialVersionUID = 5767205120418951232L;

	public MessageIntegrityException(String msg){
		super(msg);
		
	}

	public MessageIntegrityException(String msg, Throwable t){
		super(msg,t);
		
	}
}
