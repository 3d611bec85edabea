/*
 * Checked exception signalling that a JWT could not be parsed, optionally carrying the underlying
 * cause.
 */
package com.fendenor.irf.jwt.requestcontext.token.exception;

public class JwtParsingException extends Exception{
	
	private static final long serialVersionUID = 5767205120418951232L;

	public JwtParsingException(String msg) {
        super(msg);
    }

    public JwtParsingException(String msg, Throwable t) {
        super(msg, t);
    }
}
