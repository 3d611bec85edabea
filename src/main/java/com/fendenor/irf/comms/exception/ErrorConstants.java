/*
 * Shared string error codes, each five digits in the 10000 range.
 */
package com.fendenor.irf.comms.exception;

public class ErrorConstants {
	
	public static final String ERR_JMS_CONNECTIVITY_ERROR = "10000";
	public static final String ERR_JMS_CONFIGURATION_ERROR = "10001";
	/**
	 * Numbering jumps from 10001 to 10010, leaving a gap between groups.
	 */
	public static final String ERR_SERVICE_DEFINITION_NOT_FOUND = "10010";
	public static final String ERR_JSON_FILE_READER = "10011";
	
	
}
