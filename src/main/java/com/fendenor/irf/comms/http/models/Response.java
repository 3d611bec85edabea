/*
 * Holds a status code and response text, both final and set once by the constructor.
 */
package com.fendenor.irf.comms.http.models;

public class Response {
	
	final String response; 
	final int returnCode;
	
	public Response(int code ,String response) {
		this.response = response; 
		this.returnCode = code; 
	}
	
	public String getResponse() {
		return response; 
	}
	
	public int getReturnCode() {
		return returnCode;
	}

}
