package com.fendenor.irf.util.camel;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;

/**
 * The camel helper utility.
 */
public class CamelHelper {

	/**
	 * Return the String representation of the body object.
	 * 
	 * @param message
	 *            {@link Message}
	 * @return String representation 
	 */
	public static String getBodyAsString(Message message) {
		if (message == null) {
			return null;
		}
		Object oBody = message.getBody();
		if (oBody == null) {
			return null;
		}
		// String bodies are returned without parsing, so invalid JSON text is passed through
		// unchanged.
		if (oBody != null && oBody instanceof String) {
			return (String) message.getBody();
		}

		DocumentContext jsonContext = getBodyAsJsonContext(message);
		if (jsonContext != null) {
			return jsonContext.jsonString();
		}

		// Bodies of a type getBodyAsJsonContext cannot parse give an empty string, while a null
		// message or body gives null.
		return "";
	}
	
	/**
	 * Return the parsed JSON representation of the body object.
	 * 
	 * @param message
	 *            {@link Message}
	 * @return JSON document representation of the body
	 */
	public static DocumentContext getBodyAsJsonContext(Message message) {
		if (message == null) {
			return null;
		}
		Object oBody = message.getBody();
		if (oBody == null) {
			return null;
		}

		DocumentContext jsonContext = null;

		// Only Map, ObjectNode and String bodies are parsed; any other type returns null. A Map is
		// parsed as the object itself, an ObjectNode through its JSON text.
		if (oBody instanceof Map) {
			jsonContext = JsonPath.parse(oBody);
		}

		if (oBody instanceof ObjectNode) {
			jsonContext = JsonPath.parse(oBody.toString());
		}

		if (oBody instanceof String) {
			jsonContext = JsonPath.parse(oBody.toString());
		}
		return jsonContext;
	}

	/**
	 * Return the Map of specific headers from Message.
	 * 
	 * @param exchange
	 *            {@link Exchange}
	 * @return Map<String, Object> of the headers named in the copyHeaders property.
	 */
	public static Map<String, Object> getSpecificHeaders(Exchange exchange) {
		Map<String, Object> headers = new HashMap<String, Object>();
		String sendHeaders = (String) exchange.getProperty("copyHeaders");
		if (sendHeaders != null && !sendHeaders.isEmpty()) {
			// copyHeaders holds comma-separated header names, used without trimming, so "a, b"
			// looks up " b". Absent headers are skipped and values are converted to String.
			String[] headersToSend = sendHeaders.split(",");
			for (String headerToSend : headersToSend) {
				if (null != exchange.getIn().getHeader(headerToSend, String.class)) {
					headers.put(headerToSend, exchange.getIn().getHeader(headerToSend, String.class));
				}
			}
		}
		return headers;
	}
	
	/**
	 * Return the Activity Application to be used for T24 call.
	 * 
	 * @param simulation
	 *            Boolean value for simulation
	 * @param mainVersion
	 *            The main version provided by the user
	 * @param activityApplication
	 *            The activity application provided by the user
	 * @return Activity Application string value to be used for T24 call.
	 */
	public static String getActivityApplicationVersion(boolean simulation, String mainVersion, String activityApplication) {
		// OFS simulation mode is taken as off, so simulation true always selects the simulation
		// capture application.
		return getActivityApplicationVersion(simulation, false, mainVersion, activityApplication);
	}
	
	/**
	 * Return the Activity Application to be used for T24 call for a given setting for OFS simulation mode
	 * 
	 * @param simulation
	 *            Boolean value for simulation
	 * @param ofsSimulationMode
	 *            Boolean value for OFS simulation mode
	 * @param mainVersion
	 *            The main version provided by the user
	 * @param activityApplication
	 *            The activity application provided by the user
	 * @return Activity Application string value to be used for T24 call.
	 */
	public static String getActivityApplicationVersion(boolean simulation, boolean ofsSimulationMode, String mainVersion, String activityApplication) {
		
		if((activityApplication == null || activityApplication.isEmpty())) {
			activityApplication = "AA.ARRANGEMENT.ACTIVITY";
		}
		// If simulation is true and OFS simulation mode is off, use the simulation capture application
		if(simulation && !(ofsSimulationMode)) {
			activityApplication = "AA.SIMULATION.CAPTURE";
		}
		String comma = "";
		// The comma is added only when missing, so "X," and "X" both give "X,AA.API". With
		// simulation on, mode off and no main version the result is
		// "AA.SIMULATION.CAPTURE,AA.API".
		if(!activityApplication.endsWith(",")) {
			comma = ",";
		}
		if ((mainVersion == null || mainVersion.isEmpty())) {
			mainVersion = "AA.API";
		}
		return activityApplication+comma+mainVersion;
	}
}
