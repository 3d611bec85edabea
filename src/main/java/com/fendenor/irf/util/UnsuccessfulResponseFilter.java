package com.fendenor.irf.util;

import com.fendenor.irf.integration.json.JSONHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Filters which led to an unsuccesful response retruned to client
 *
 */
public class UnsuccessfulResponseFilter {

	/*
	 * send error response without thorwing injvalidPayload
	 * this will handle tamper request 
	 */
	public static void sendUnSuccessful(HttpServletResponse response, int httpStatus, String message) throws IOException {
		// Status and header are set before the writer is used, since they cannot change once the
		// body is committed.
		response.setStatus(httpStatus);	
		response.setHeader("Content-Type", "application/json");
		JSONObject obj = new JSONObject();
		// The body is a JSON object with "status" and "message".
		obj.put("status", httpStatus);
		obj.put("message", message);
		PrintWriter writer = response.getWriter();
		writer.write(JSONHelper.convertToJackson(obj).toString());	
		// Flushing commits the response.
		writer.flush();
	}

}
