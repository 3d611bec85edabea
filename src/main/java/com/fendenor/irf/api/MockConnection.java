package com.fendenor.irf.api;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.ServiceContext;

import java.util.Properties;

/**
 * Class mocks a ConnectionPool class. No real connections are made
 * this class serves as a framework where the properties object is dependency injected and sendOFSRequest returns a value based off the request.
 * Please note sendOFSRequest must be <strong>EXACTLY</strong> the same, therefore creating a map of predetermined OFS requests and their responses
 */
public class MockConnection extends AbstractT24Connection{
	/**
	 * Unused in this class.
	 */
	public static final String APP_MISSING = "Application Missing";
	public static final String ENQ_ERROR = "MISSING ENQUIRY";
	public static final String ENQ_NOT_SUPP = "ENQUIRY NAME NOT SUPPLIED";
	public static final String INVALID_REQUEST= "Invalid OFS Request";
	private Properties properties = new Properties();
	private String key;
	
	/**
	 * constructor waits on a Property object thats injected at runtime
	 * @param properties
	 */
	public MockConnection(Properties properties){
		this.properties = properties;
	}

	@Override
	public String sendOFSRequest(String OFSRequest) {
		String response = "";
		try {
			// Logging the request and the duration
			logger.debug(OFSRequest);
			long started = System.currentTimeMillis();
			ServiceContext service = getSrvContext();
			if(service != null){
				logger.debug("CLIENT_TYPE set for the OFS Request is : " + service.getClientType());
			}
			// An empty request still splits into one empty field, so it fails the first check
			// below.
			String[] strOFSrequest = OFSRequest.split(",");
			
			if(null == strOFSrequest[0] || strOFSrequest[0].isEmpty()){
				throw new Exception(INVALID_REQUEST);
			} else if(strOFSrequest[0].matches("ENQUIRY.SELECT") && strOFSrequest.length< 4){
				throw new Exception(ENQ_NOT_SUPP);
			}
			// The lookup key is the full request text, so a stored request must match exactly,
			// including spaces and field order.
			response = properties.getProperty(OFSRequest);	
			
			if(null == response){
				if(strOFSrequest[0].matches("ENQUIRY.SELECT")){
					key = strOFSrequest[3];
					throw new Exception(ENQ_ERROR + " - "+ key);
				} else {
					// Unknown non-enquiry requests get a canned failure reply, e.g.
					// "CUSTOMER//-1/NO,LIVE RECORD NOT CHANGED".
					response = strOFSrequest[0] + "//-1/NO,LIVE RECORD NOT CHANGED";
					logger.debug("Request not found. Default Response : "+response) ;
				}
			} else {
				logger.debug("Response : " + response);
			}
			long time = System.currentTimeMillis() - started;
			logger.info("Total Time Elapsed : " + time + "sec");
		} catch (Exception e) {
			// Any failure, including a null request, is logged rather than thrown, and the caller
			// gets "".
			logger.error(2003, e.getMessage());
		}
		return response;
	}
	
}
