/*
 * Unchecked exception, through RejectedExecutionException, for failed HTTP calls; its constructors
 * accept an error code but keep only the message and cause.
 */
package com.fendenor.irf.comms.http;

import java.util.concurrent.RejectedExecutionException;

public class MDComposerException extends RejectedExecutionException	{
	
	private static final long serialVersionUID = 2327009978212901573L;

	public MDComposerException() {
	}
	
	public MDComposerException(String errorCode, String message, Throwable cause) {
		super(message,cause);
	}
	
	public MDComposerException(String errorCode, String message) {
		super(message);
	}
	
}
