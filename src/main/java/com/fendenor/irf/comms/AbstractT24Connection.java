/*
 * Base for connections that send OFS request strings to T24, where each subclass supplies
 * sendOFSRequest. This class picks the request and response queue names and can append
 * request/response pairs to a local log file. Queue choice reads flags from the ServiceContext and
 * looks up JNDI names through the IPropertyReader, so setSrvContext and setPropertyReader must
 * both be called before getRequestQueue or getResponseQueue.
 */
package com.fendenor.irf.comms;

import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.logging.LoggerHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class AbstractT24Connection {

	/**
	 * Holds the per-request flags and client type that decide which queue is used; the queue
	 * methods read it without a null check.
	 */
	private ServiceContext srvContext;

	private String tenantId;

	public static final String T24_SECURITY_CONTEXT_PROPERTY = "t24.security.context";

	/**
	 * @return the srvContext
	 */
	public ServiceContext getSrvContext() {
		return srvContext;
	}

	/**
	 * @param srvContext
	 *            the srvContext to set
	 */
	public void setSrvContext(ServiceContext srvContext) {
		this.srvContext = srvContext;
	}

	/**
	 * Built from getClass(), so entries carry the concrete subclass name rather than this abstract
	 * class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private IPropertyReader propertyReader;

	/**
	 * Matched case-insensitively when choosing a queue; any other client type, including null,
	 * takes the internal queues.
	 */
	public static final String EXTERNAL = "EXTERNAL";
	public static final String multiQueueRequest = "multiQueueRequest";

	/**
	 * The activity pair is used when field validation is required and the plain pair otherwise,
	 * each split into external and internal.
	 */
	public static final String EXTERNAL_ACTIVITY_REQ_QUE_PROPERTY = "external.activityreqque.jndiname";
	public static final String EXTERNAL_ACTIVITY_RES_QUE_PROPERTY = "external.activityrespque.jndiname";
	public static final String INTRNAL_ACTIVITY_REQ_QUE_PROPERTY = "internal.activityreqque.jndiname";
	public static final String INTRNAL_ACTIVITY_RES_QUE_PROPERTY = "internal.activityrespque.jndiname";
	public static final String EXTERNAL_REQ_QUE_PROPERTY = "external.reqque.jndiname";
	public static final String EXTERNAL_RES_QUE_PROPERTY = "external.respque.jndiname";
	public static final String INTRNAL_REQ_QUE_PROPERTY = "internal.reqque.jndiname";
	public static final String INTRNAL_RES_QUE_PROPERTY = "internal.respque.jndiname";
	public static final String METADATA_REQ_QUE_PROPERTY = "internal.metadatareqque.jndiname";
	public static final String METADATA__RES_QUE_PROPERTY = "internal.metadatarespque.jndiname";

	/**
	 * @return the propertyReader
	 */
	public final IPropertyReader getPropertyReader() {
		return propertyReader;
	}

	/**
	 * Method to send request msg to Queue
	 *
	 * @param OFSRequest
	 * @return
	 */
	public abstract String sendOFSRequest(String OFSRequest);

	/**
	 * @param propertyReader
	 *            the propertyReader to set
	 */
	public final void setPropertyReader(IPropertyReader propertyReader) {
		this.propertyReader = propertyReader;
	}

	/**
	 * To write T24 request and response message into a log file
	 * 
	 * @param in
	 *            T24 Request
	 * @param out
	 *            T24 Response
	 */
	public void logOFSReqResponse(String in, String out) {
		BufferedWriter bw = null;
		FileWriter fw = null;
		try {
			// Only the request is escaped, so the '=' added here separates request from response;
			// request "A=1" is escaped to "A\=1" before LoggerHelper.format is applied.
			String data = escapeSpecialChars(in) + "=" + out + "\n";

			// A relative name resolves against the JVM working directory, and append mode adds one
			// line per call.
			String fileName = "T24Message.log";
			File file = new File(fileName);

			if (!file.exists())
				file.createNewFile();
			fw = new FileWriter(file.getAbsoluteFile(), true);
			bw = new BufferedWriter(fw);
			bw.write(data);

		} catch (IOException e) {
			// write failures are ignored
		} finally {
			try {
				// The BufferedWriter is closed first so its buffered text reaches the FileWriter.
				if (bw != null)
					bw.close();
				if (fw != null)
					fw.close();
			} catch (IOException ex) {
				logger.debug("T24 Request Response logging resource not closed", ex);
			}
		}
	}

	// To replace special characters in T24 request
	public String escapeSpecialChars(String input) {
		// Replaces '=' and then ':'; a null input throws NullPointerException, which
		// logOFSReqResponse does not catch.
		String output = input.replace("=", "\\=");
		return LoggerHelper.format(output.replace(":", "\\:"));
	}
	
	public String getRequestQueue() {
		String queueName = "";
		String reqClientType = getSrvContext().getClientType();
		boolean isMetaDataRequest = getSrvContext().isMetaDataRequest();
		
		// A metadata request wins over every other flag, and a request not marked multi-queue uses
		// the internal queue whatever its client type. For example, a multi-queue request without
		// field validation and with client type "external" gets external.reqque.jndiname.
		if (isMetaDataRequest){
			queueName =propertyReader.getProperty(METADATA_REQ_QUE_PROPERTY);
		} else if(! getSrvContext().isMultiQueueRequest()){
			queueName = propertyReader.getProperty(INTRNAL_REQ_QUE_PROPERTY);
		} else if (getSrvContext().getRequiresFieldValidation()) {
			if (EXTERNAL.equalsIgnoreCase(reqClientType))
				queueName = propertyReader.getProperty(EXTERNAL_ACTIVITY_REQ_QUE_PROPERTY);
			else
				queueName = propertyReader.getProperty(INTRNAL_ACTIVITY_REQ_QUE_PROPERTY);
		} else {
			if (EXTERNAL.equalsIgnoreCase(reqClientType))
				queueName = propertyReader.getProperty(EXTERNAL_REQ_QUE_PROPERTY);
			else
				queueName = propertyReader.getProperty(INTRNAL_REQ_QUE_PROPERTY);
		}
		logger.debug("request queue used is " + queueName + " for client type " + reqClientType);
		return queueName;
	}

	public String getResponseQueue() {
		String queueName = "";
		String reqClientType = getSrvContext().getClientType();
		boolean isMetaDataRequest = getSrvContext().isMetaDataRequest();
		
		// Follows getRequestQueue branch for branch, so a reply queue always matches its request
		// queue.
		if (isMetaDataRequest){
			queueName = propertyReader.getProperty(METADATA__RES_QUE_PROPERTY);
		} else if(! getSrvContext().isMultiQueueRequest()) {
			queueName = propertyReader.getProperty(INTRNAL_RES_QUE_PROPERTY);
		} else if (getSrvContext().getRequiresFieldValidation()) {
			if (EXTERNAL.equalsIgnoreCase(reqClientType))
				queueName = propertyReader.getProperty(EXTERNAL_ACTIVITY_RES_QUE_PROPERTY);
			else
				queueName = propertyReader.getProperty(INTRNAL_ACTIVITY_RES_QUE_PROPERTY);
		} else {
			if (EXTERNAL.equalsIgnoreCase(reqClientType))
				queueName = propertyReader.getProperty(EXTERNAL_RES_QUE_PROPERTY);
			else
				queueName = propertyReader.getProperty(INTRNAL_RES_QUE_PROPERTY);
		}
		logger.debug("response queue used is " + queueName + " for client type " + reqClientType);
		return queueName;
	}
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
