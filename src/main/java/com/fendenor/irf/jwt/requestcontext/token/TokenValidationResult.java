/*
 * Holds the outcome of one validation step: a valid flag, a failure message and an optional cause,
 * built through the static factories. A new instance starts invalid, so only succeeded() or
 * setValid(true) yields a valid result.
 */
package com.fendenor.irf.jwt.requestcontext.token;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

/**
 * TokenValidationResult - Class used for verification of Claims
 */
public class TokenValidationResult {

	private static final Logger logger = LoggerFactory.getLogger(TokenValidationResult.class);

	private boolean valid;
	private String failure;
	private Throwable failureCause;

	public String getFailureMessage() {
		return failure;
	}

	public void setFailureMessage(String failure) {
		this.failure = failure;
	}

	public Throwable getFailureCause() {
		return failureCause;
	}

	public void setFailureCause(Throwable failureCause) {
		this.failureCause = failureCause;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public static TokenValidationResult failure(String failure, Throwable cause) {
		TokenValidationResult status = new TokenValidationResult();
		status.valid = false;
		status.failure = failure;
		status.failureCause = cause;
		logger.debug("Token validation failed, Reason :{}, cause:{}" + failure, cause);
		return status;
	}

	/**
	 * Leaves the cause null, for checks whose failure has no exception behind it.
	 */
	public static TokenValidationResult failure(String failure) {
		TokenValidationResult status = new TokenValidationResult();
		status.valid = false;
		status.failure = failure;
		logger.debug("Token validation failed, Reason :{}" + failure);
		return status;

	}

	/**
	 * Message and cause stay null; callers check isValid before reading them.
	 */
	public static TokenValidationResult succeeded() {
		TokenValidationResult status = new TokenValidationResult();
		status.valid = true;
		return status;

	}

}
