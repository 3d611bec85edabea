/*
 * Holds the attribute types, attribute names and fixed values used to build authorization
 * requests; each named constant carries a literal string used as key or value.
 */
package com.fendenor.irf.core.xacml.authz;

public class SecurityConstants {

	public enum AttributeType {
		RESOURCE, SUBJECT, ACTION, ENVIRONMENT;
	}
	
	/**
	 * These literals also serve as header names when reading role, issuer and audience from the
	 * exchange.
	 */
	public enum Category {
		OPERATION_ID("OperationId"),
		RESOURCE_ID("resourceId"),
		RESOURCE_TYPE("resourceType"),
		RESOURCE_MANAGER("resourceManagerId"), 
		ROLE_ID("roleId"), 
		ISSUER("issuer"), 
		AUDIENCE("audience"), 	
		USER_ID("userId");

		Category(String literal) {
			this.literal = literal;
		}

		private String literal;

		public String getLiteral() {
			return literal;
		}
	}
	
	public enum IrisConstants {
		API("API"), 
		IRIS("IRIS"),
		ISS("iss"), 
		AUD("aud"),
		SUB("sub");

		IrisConstants(String literal) {
			this.literal = literal;
		}

		private String literal;

		public String getLiteral() {
			return literal;
		}
	}

}
