package com.fendenor.irf.jwt.requestcontext.token.exception;

/**
 * Checked exception for a token that parses but fails validation; the two-argument form keeps the
 * cause.
 */
public class InvalidJwtTokenException extends Exception {

	private static final long serialVersionUID = -3126538297427181305L;

	public InvalidJwtTokenException(String msg) {
		super(msg);
	}

	public InvalidJwtTokenException(String msg, Throwable t) {
		super(msg, t);
	}
}
