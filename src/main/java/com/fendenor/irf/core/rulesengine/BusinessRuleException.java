/*
 * Checked exception that signals a failed business rule, with an optional cause.
 */
package com.fendenor.irf.core.rulesengine;

public class BusinessRuleException extends Exception {
	public BusinessRuleException(String msg) {
		super(msg);
	}
	public BusinessRuleException(String msg,Throwable t) {
		super(msg,t);
	}

}
