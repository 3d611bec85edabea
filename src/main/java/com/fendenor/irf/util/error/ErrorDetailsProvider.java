/*
 * Looks up a numeric error code's text by using its decimal string as the property key.
 */
package com.fendenor.irf.util.error;

public class ErrorDetailsProvider {
	
	public static String getPossibleReasons(int errCode) {
		return ErrorDetailsLoader.getProperty(String.valueOf(errCode));
	}

}
