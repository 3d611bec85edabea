package com.fendenor.irf.comms.http;

import com.fendenor.irf.comms.http.models.Response;

import java.util.Map;
import java.util.Properties;

/**
 * Sample Connection Wrapper
 * Uses URL to make the Connection Call.
 *
 */
public interface ConnectionUtility {

	/**
	 * Implementations return the status code and body text, and report failures by throwing.
	 */
	public Response call(String url, String method, Map<String, Object> headers, String requestBody,Properties configProperties)
			throws Exception;
	
}
