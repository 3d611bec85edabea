package com.fendenor.irf.testsupport;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class mocks a ConnectionPool class. No real connections are made this class
 * serves as a framework where the properties object is dependency injected and
 * sendOFSRequest returns a value based off the request. Please note
 * sendOFSRequest must be the <strong>EXACTLY</strong> same, therefore creating a map
 * of predetermined OFS requests and there responses
 */
public class TestSupportConnection extends AbstractT24Connection {
	public static final String APP_MISSING = "Application Missing";
	public static final String ENQ_ERROR = "MISSING ENQUIRY";
	public static final String ENQ_NOT_SUPP = "ENQUIRY NAME NOT SUPPLIED";
	public static final String INVALID_REQUEST = "Invalid OFS Request";
	
	private boolean recording = false; //recording will create a profile for testing overtime
	private AbstractT24Connection realConnection; //used for recording
	private Properties properties = new Properties(); //properties to retrieve
	private String fileName; //where to get the properties from (or save to if in recording mode)
	private String requestName; //this is used as the key
	
	//logger
	private Logger logger = LoggerFactory.getLogger(TestSupportConnection.class);
	private String key;
	
	/**
	 * constructor waits on a Property object thats injected at runtime
	 * 
	 * @param properties
	 */
	public TestSupportConnection(Properties properties) {
		this.properties = properties;
	}

	/**
	 * In recording mode the request is sent to the real connection and the
	 * response saved to the file, otherwise the response is read from the
	 * properties
	 */
	@Override
	public String sendOFSRequest(String request) {
		//if we're not provided with a name then try to generate one
		if(requestName==null||requestName.isEmpty()){
			// The name is derived only when none was set. Once set it stays, so every later
			// request on this connection reads and writes the same key.
			if(request.startsWith("ENQUIRY,DS/S,")){
				String[] parts = request.split(",");
				// parts[3] is the fourth comma field, e.g. "ENQUIRY,DS/S,x,CUST.LIST" gives
				// "EnquiryModelFor_CUST.LIST". With fewer fields the index error reaches the
				// caller uncaught.
				requestName = "EnquiryModelFor_"+parts[3];
			}else if(request.startsWith("VERSION,DS/S,")){
				String[] parts = request.split(",");
				requestName = "VersionModelFor_"+parts[3];				
			}else{
				// Without a name there is no key to store or read the response under.
				throw new IllegalStateException("No request name set or can be dervied"); //cannot determine how to persist this request
			}
			
		}
		// Recording needs realConnection and fileName set. The factory sets both when it creates a
		// recording connection.
		if(recording){
			realConnection.setSrvContext(getSrvContext());
			String response = realConnection.sendOFSRequest(request);
			updateFile(response);
			return response;
		}
		//otherwise get the response from the properties file
		return getResponseFromProperties(request);		
	}

	/**
	 * updates the properties file. NB this is not thread safe so you should use
	 * this in recording mode only.  Moreover this method always overwrites the
	 * existing properties file
	 * 
	 * @param ofsResponse
	 */
	private void updateFile(String ofsResponse) {
		//read any existing properties from disk
		StandardPropertyReader reader = new StandardPropertyReader();
		// Earlier recordings are read back first so that rewriting the file keeps them.
		reader.setPath(fileName);
		Properties propertiesToUpdate = reader.getProperties();
		if(propertiesToUpdate==null){
			propertiesToUpdate = new Properties();
		}
		//update the properties with the new response
		propertiesToUpdate.put(requestName, ofsResponse);
		//and save the file, blank out the header
		// Written where the reader above (and replaying) looks: under irfconfig.base.path when set.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("irfconfig.base.path", "") + fileName)) {
			// The whole file is rewritten.
			propertiesToUpdate.store(out, null);
		} catch (IOException e) {
			// A failed save is only logged, and the real response is still returned.
			logger.error(3003, "Could not save properties",e);
		}
	}

	private String getResponseFromProperties(String request) {
		String response = "";
		try {
			// Logging the request and the duration
			logger.info(request);
			long started = System.currentTimeMillis();
			String[] strOFSrequest = request.split(",");

			if (null == strOFSrequest[0] || strOFSrequest[0].isEmpty()) {
				throw new IllegalArgumentException(INVALID_REQUEST);
			} else if (strOFSrequest[0].matches("ENQUIRY.SELECT")
					&& strOFSrequest.length < 4) {
				throw new IllegalArgumentException(ENQ_NOT_SUPP);
			}
			// The key is requestName, not the request text, so the request is only checked for
			// shape here.
			response = properties.getProperty(requestName);

			if (null == response) {
				if (strOFSrequest[0].matches("ENQUIRY.SELECT")) {
					key = strOFSrequest[3];
					throw new IllegalArgumentException(ENQ_ERROR + " - " + key);
				} else {
					response = strOFSrequest[0]
							+ "//-1/NO,LIVE RECORD NOT CHANGED";
					logger.info("Request not found. Default Response : "
							+ response);
				}
			} else {
				logger.info("Response : " + response);
			}
			long time = System.currentTimeMillis() - started;
			logger.info("Total Time Elapsed : " + time + "sec");
		} catch (Exception e) {
			// Validation failures are logged, not thrown, and the caller gets "".
			logger.error(e.getMessage(),e);
			response = "";
		}
		return response;
	}


	/**
	 * get the recording status
	 * 
	 * @return
	 */
	public boolean isRecording() {
		return recording;
	}

	/**
	 * set the recording status
	 * 
	 * @param recording
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;
	}


	public AbstractT24Connection getRealConnection() {
		return realConnection;
	}

	public void setRealConnection(AbstractT24Connection realConnection) {
		this.realConnection = realConnection;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

}
