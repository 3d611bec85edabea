/*
 * Holds the message texts that validators put into their result lists. Most begin with a short
 * code and a colon. A caller may append a colon and the offending value, as the base path check
 * does.
 */
package com.fendenor.irf.oas.validator;

public class Causes {
	public static final String BASEPATH_ERROR = "INVALID_BASEPATH:Basepath should start with /";
	public static final String HOST_ERROR = "INVALID_HOST:host cannot have spaces,protocol and subpaths";
	public static final String SERVER_ERROR = "INVALID_SERVER:host cannot have spaces,protocol and subpaths";
	public static final String PATH_PARAMETER_ERROR = "Path parameters should always have required as true";
	public static final String TITLE_ERROR = "INVALID_TITLE:Title should contain only alphanumeric characters"; 
	public static final String DESCRIPTION_ERROR = "INVALID_DESCRIPTION:Description is mandatory and should be in same line";
	public static final String OPERATION_ID_ERROR = "INVALID_OPERATIONID:Operation Id should be unique";
	public static final String URL_PATH_ERROR = "PATH_ERROR:Parser Error";  
}
