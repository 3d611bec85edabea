/*
 * Shared string keys and literals for request and response fields, headers, exchange properties,
 * traceability tags and marker tokens. They sit in one holder that cannot be instantiated, so code
 * that writes a key and code that reads it use the same spelling.
 */
package com.fendenor.irf.util;

public class APIConstants {

	// Products Constants
	public static final String NAME = "name";
	public static final String PARENT = "parent";
	public static final String CREATE_TIME = "create_time";
	public static final String UPDATE_TIME = "update_time";
	public static final String DELETE_TIME = "delete_time";
	public static final String EXPIRE_TIME = "expire_time";
	public static final String HEADER = "header";
	public static final String BODY = "body";
	public static final String OPERATION = "operation";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String TIME_ZONE = "time_zone";
	public static final String REGION_CODE = "region_code";
	public static final String LANGUAGE_CODE = "language_code";
	public static final String MIME_TYPE = "mime_type";
	public static final String DISPLAY_NAME = "display_name";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String PAGE_TOKEN = "page_token";
	public static final String PAGE_SIZE = "page_size";
	public static final String TOTAL_SIZE = "total_size";
	/**
	 * Unlike its snake_case neighbours, this key is camelCase; lookups must match it exactly.
	 */
	public static final String DISABLE_PAGINATION = "disablePagination";
	public static final String TOTAL_LASTITEMS = "total_lastitems";
	public static final String NEXT_PAGE_TOKEN = "next_page_token";
	public static final String ORDER_BY = "order_by";
	public static final String REQUEST_ID = "request_id";
	public static final String RESUME_TOKEN = "resume_token";
	public static final String VALIDATE_ONLY = "validate_only";
	public static final String PAGE_START = "page_start";
	public static final String PARSE_TIME = "parse_time";
	/**
	 * Same literal as BODY, so either constant finds the same entry.
	 */
	public static final String RESPONSE_BODY = "body";
	/**
	 * Same literal as HEADER, so either constant finds the same entry.
	 */
	public static final String RESPONSE_HEADER = "header";
	public static final String RESPONSE_AUDIT = "audit";
	/**
	 * Not tied to any body key; only the literal matters to a lookup.
	 */
	public static final String HEADER_DATA = "data";
	public static final String REMOVE_FIELD = "remove_field";
	public static final String API_GROUP = "api_group";
	public static final String ACTIVITY = "activity";
	public static final String PRODUCT = "product";
	public static final String IMPORT = "import";
	public static final String RESPONSE_ERROR = "error";
	public static final String RESPONSE_OVERRIDE = "override";

	//Override Response
	public static final String OVERRIDE_BODY = "overrideBody";

	// Transaction Status constants
	public static final String TRANSACTION_STATUS = "transactionStatus";
	public static final String STATUS = "status";

	// Transaction Party Details
	public static final String PARTIES = "parties";
	public static final String PARTY_ID = "partyId";
	public static final String PARTY_ROLE = "partyRole";
	/**
	 * All lower case, unlike the camelCase party keys around it.
	 */
	public static final String RECORD_ID = "recordid";
	public static final String UNIQUE_IDENTIFIER = "uniqueIdentifier";

	// User header constants
	public static final String FUNCTION = "function";
	public static final String NUMBER_OF_AUTHORIZERS = "numberOfAuthorisers";

	//Response constants
	public static final String RESPONSE_ERROR_DETAILS = "errorDetails";
	public static final String RESPONSE_ERROR_TYPE = "type";

	// Extended Property
	public static final String CLIENT_TYPE = "CLIENT_TYPE";

	// Extended headers
	public static final String REQUIRES_FIELD_VALIDATION = "REQUIRES_FIELD_VALIDATION";
	public static final String ORIGINATION_DEFINITION_ID = "originationDefinitionId";
	/**
	 * Same literal as the property read in IRISFendenorMonitor.getOperationIdFromExchange; keep the
	 * two in step.
	 */
	public static final String CAMEL_TO_ENDPOINT = "CamelToEndpoint";

	//Traceability constants
	public static final String TRACE_PAYLOAD = "TRACE.ORIG.MSG";
	/**
	 * These keys, with TRACE_PAYLOAD above, are written between TMK markers by
	 * ComputeTraceabilityUtil; changing a value changes the format of that string.
	 */
	public static final String TRACE_AUTH_TOKEN = "TRACE.AUTH.TOKEN";
	public static final String TRACE_REQ_URL = "TRACE.REQUEST.URL";
	public static final String TRACE_SIGNATURE = "TRACE.SIGNATURE";
	public static final String TRACE_PUB_KEY = "TRACE.PUBLIC.KEY";
	public static final String TRACE_UUID = "TRACE.UUID";

	//Company Header
	public static final String COMPANY_ID_HEADER_NAME = "companyId";

	//Dual User support constants
	public static final String TMK = "$TMK$";
	/**
	 * TMK wraps each key and TMV wraps each value, so one entry reads
	 * $TMK$key$TMK$$TMV$value$TMV$.
	 */
	public static final String TMV = "$TMV$";


	// Dual User Error constants
	public static final String NRARG = "$NRARG$";
	/**
	 * Marker tokens in the same dollar-wrapped style as TMK and TMV; NRKEY and NONREPMESS below
	 * are plain words without the dollar signs.
	 */
	public static final String NRVAL = "$NRVAL$";
	public static final String NRRESMESS = "$NRRESMESS$";
	public static final String NRRESKEY = "$NRRESKEY$";
	public static final String NRKEY = "NRKEY";
	public static final String NONREPMESS = "NONREPMESS";
	/**
	 * These literals contain a comma and a slash, which the OFS escaping helper treats as special
	 * characters.
	 */
	public static final String ENQUIRY_DS = "ENQUIRY,DS/S";
	public static final String VERSION_DS = "VERSION,DS/S";

	//Offline Verification support constants
	public static final String OFS_REQUEST_SIGNATURE_FAILED = "Signature Verification Failed";
	public static final String OFS_RESPONSE_SIGNATURE_FAILED = "Sign Operation failed for response";
	public static final String TRACE_TYPE = "TPP-IRIS-REQUEST";
	public static final String AUTHORIZATION = "Authorization";

	//Audit Support 
	public static final String AAAID = "aaaId";
	/**
	 * Key, not a value; it names where an audit object is stored.
	 */
	public static final String AUDIT_OBJECT = "t24AuditObject";

	//Connector Timeout Support
	public static final String API_TIMEOUT="apiTimeOut";

	/*
	 * Make the constructor private for a constant class
	 */
	private APIConstants() {
	}
}
