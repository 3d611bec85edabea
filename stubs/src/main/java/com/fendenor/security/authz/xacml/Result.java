/*
 * Stand-in for the maker's authorisation library (see EnforcementPoint): the result of one
 * authorisation request.
 */
package com.fendenor.security.authz.xacml;

import com.fendenor.security.authz.Decision;

public class Result {

	private final Decision decision;

	public Result(Decision decision) {
		this.decision = decision;
	}

	public Decision decision() {
		return decision;
	}
}
