/*
 * Stand-in for the maker's authorisation library (com.fendenor.security.authz), which is not
 * available: the XACML decisions.
 */
package com.fendenor.security.authz;

public enum Decision {
	Permit, Deny, NotApplicable, Indeterminate
}
