/*
 * Stand-in for the maker's rules engine client (see TemnRulesEngine): the outcome of one decision.
 */
package com.fendenor.rulesengine;

public class DMNDecision {

	public boolean hasError;
	public String result;
	public String message;

	public DMNDecision(boolean hasError, String result, String message) {
		this.hasError = hasError;
		this.result = result;
		this.message = message;
	}
}
