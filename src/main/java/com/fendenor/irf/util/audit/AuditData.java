package com.fendenor.irf.util.audit;

import org.json.JSONObject;

/**
 * <p>
 * This class contains all the audit information available at a point of time
 * The timers in the audit data do not need to be triggered as start or stop, if triggered once it provides a 
 * timing(value) and if its triggered again it provides a timing(value) and will not reset.
 * </p>
 *  
 */
public class AuditData {
	
	/**
	 * This enum class is used for event listening
	 */
	public static enum AuditEvent{
		REQUEST_BEGIN,
		REQUEST_END,
		T24_BEGIN,
		T24_END,
		RESPONSE_BEGIN,
		RESPONSE_END
	}

	private Long t24Time;
	private Long responseTime;
	private Long requestTime;
	private JSONObject audit;
	private String versionNumber;
	
	public AuditData(){
;
	}
	
	public AuditData(JSONObject audit){
		this.audit = audit;
	}

	/**
	 * method to get time taken by the T24 system
	 * @return long value
	 */
	public Long getT24Time() {
		return t24Time;
	}

	/**
	 * method to get time taken by the response parse
	 * @return long value
	 */
	public Long getResponseTime() {
		return responseTime;
	}

	/**
	 * method to get time taken by the request parse
	 * @return long value
	 */
	public Long getRequestTime() {
		return requestTime;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * This method sets the timers with respect to the audit event
	 * @param event the audit event that occurred
	 * @return this audit data
	 */
	public AuditData triggerAuditEvent(AuditEvent event){
		
		switch (event) {
		
		case REQUEST_BEGIN:	
			// The same field holds the start timestamp after the first trigger and the elapsed
			// millis after the second. A begin on an already set timer measures instead of
			// restarting: start at 1000, next trigger at 1250, value 250.
			if(requestTime != null){ requestTime = System.currentTimeMillis() - requestTime; }
			else requestTime = System.currentTimeMillis();
			break;

		case REQUEST_END:	
			// An end with no earlier begin leaves the timer null, so toJSON leaves that key out.
			if(requestTime != null){ requestTime = System.currentTimeMillis() - requestTime; }
			
			break;
			
		case T24_BEGIN:	
			if(t24Time != null){ t24Time = System.currentTimeMillis() - t24Time; }
			else{t24Time = System.currentTimeMillis(); }
			break;
			
		case T24_END:	
			if(t24Time != null){ t24Time = System.currentTimeMillis() - t24Time; }
		
			break;
			
		case RESPONSE_BEGIN:	
			if(responseTime != null){ responseTime = System.currentTimeMillis() - responseTime; }
			else{ responseTime = System.currentTimeMillis(); } 
			break;
			
		case RESPONSE_END:	
			if(responseTime != null){ responseTime = System.currentTimeMillis() - responseTime;}
			
			break;

		default:
			break;
		}
		return this;
	}
	
	/**
	 * convert to json format.
	 * @return {@link JSONObject}
	 */
	public JSONObject toJSON(){
		// An audit object given to the constructor is returned as it is; timers and version number
		// are not added to it.
		if(audit != null)
			return audit;
		JSONObject json = new JSONObject();
		if(t24Time != null){ json.put("T24_time", t24Time); }
		if(responseTime != null){ json.put("responseParse_time", responseTime); }
		if(requestTime != null){ json.put("requestParse_time", requestTime); }
		// A null or empty version number is left out.
		if(versionNumber != null && !versionNumber.isEmpty()){ json.put("versionNumber", versionNumber); }
		return json;
	}
}
