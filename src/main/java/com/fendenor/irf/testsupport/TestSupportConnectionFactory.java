package com.fendenor.irf.testsupport;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.config.StandardPropertyReader;

import java.util.Properties;

/**
 * Mock Connection Factory. Ensures that the Mock Connection is properly
 * supported by injecting the propertyReader
 */
public class TestSupportConnectionFactory implements IT24ConnectionFactory {

	private String fileName;
	private AbstractT24Connection realConnection;
	private boolean recording = false;
	private String requestName;	

	@Override
	public AbstractT24Connection createConnection() {
		Properties properties;
        StandardPropertyReader thisPropertyReader = new StandardPropertyReader();
        // Built even in recording mode, but it is only read when replaying.
        thisPropertyReader.setPath(fileName);

        // Recording needs setRealConnection before createConnection. The responses then come from
        // the real connection's reader, otherwise from fileName.
        if(recording){
        	//read off real properties
            properties = realConnection.getPropertyReader().getProperties();
        }else{
        	//read off this properties
            properties = thisPropertyReader.getProperties();
        }
        // After this the factory resets requestName to "", which the connection treats like null
        // and derives a name from its first request.
        TestSupportConnection connection = new TestSupportConnection(properties);
		//set the request name used as the key
        connection.setRequestName(requestName);
        connection.setRecording(recording);
        if(recording){
        	//if we are recording then we're using the real property reader
            connection.setPropertyReader(realConnection.getPropertyReader());
        	connection.setRealConnection(realConnection);
        	// The recorder writes to the same file that a replaying connection later reads.
        	connection.setFileName(fileName);
        }else{
        	//otherwise the connection uses its own property reader
            connection.setPropertyReader(thisPropertyReader);
        }
        //clear the request name so the next connection does not reuse it
        requestName = "";
        
		return connection;
	}

	/**
	 * the file name where the properties will be stored
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * where the properties will be stored
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * get the current connection, this will only be used if in recording mode
	 * 
	 * @return
	 */
	public AbstractT24Connection getRealConnection() {
		return realConnection;
	}

	/**
	 * if in recording mode you'll need the current connection
	 * 
	 * @param realConnection
	 */
	public void setRealConnection(AbstractT24Connection realConnection) {
		this.realConnection = realConnection;
	}

	/**
	 * The recording status
	 * 
	 * @return
	 */
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Set the recording status
	 * 
	 * @param recording
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public String getRequestName() {
		return requestName;
	}

}
