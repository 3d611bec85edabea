/*
 * Base class for connections that send a message with an id and a trace type. Each instance holds
 * a property reader, a service context and a configuration bean fetched when the object is built.
 * The request queue name comes from the service context: a traceability client gets the configured
 * traceability queue, and every other client gets an empty name. Request and response pairs can
 * also be appended to a local log file.
 */
package com.fendenor.irf.comms;

import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.config.MessageIntegrityTraceabilityConfiguration;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class AbstractConnection 
{
	public static  final String T24_SECURITY_CONTEXT_PROPERTY = "t24.security.context";
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	 private IPropertyReader propertyReader;
	  private ServiceContext srvContext;

	public ServiceContext getSrvContext() 
	{
	    return srvContext;
	}

	public void setSrvContext(ServiceContext srvContext) 
	{
	    this.srvContext = srvContext;
	}
    public final IPropertyReader getPropertyReader() 
    {
        return propertyReader;
    }
    public abstract boolean sendMessage(String msg,String uuid,String TraceType);
    public final void setPropertyReader(IPropertyReader propertyReader) 
    {
        this.propertyReader = propertyReader;
    }
    public static final String TRACEABILITY = "TRACEABILITY";

    private MessageIntegrityTraceabilityConfiguration config;
	
	{
		// Instance initializer that runs on every construction, before any constructor body. It
		// fetches the bean registered as "config"; setConfig can replace it later.
		config = (MessageIntegrityTraceabilityConfiguration)BeanAccessor.getInstance().getBean("config");
	}
	public void logOFSReqResponse(String in, String out) 
	{
		BufferedWriter bw=null;
		FileWriter fw=null;
		try
		{
			// Only the request has its separators escaped; the response is written as is. For
			// example, in "A=B:C" with out "OK" gives the line "A\=B\:C=OK".
			String data =  escapeSpecialChars(in) + "=" + out + "\n";
			
			String fileName="T24Message.log";
			
			File file = new File(fileName);
			if (!file.exists()) 
			{
				file.createNewFile();
			}
			
			// The second argument opens the file in append mode, so each call adds one line. The
			// relative name resolves against the working directory.
			fw = new FileWriter(file.getAbsoluteFile(), true);
			bw = new BufferedWriter(fw);
			bw.write(data);			
			
		 } 
		 catch (IOException e) 
		 {
			// write failures are ignored; resources are still closed below
		 }
		finally
		{
			// The buffered writer is closed first so its pending data is flushed into the file
			// writer. A close failure is only logged at debug level.
			try
			{
				if(null!=bw)
				bw.close();
				if(null!=fw)
				fw.close();
			} 
			 catch (IOException ex) 
			 {
				logger.debug("T24 Request Response logging resource not closed",ex);
			 }			
		}
		
	}	
	
	public  String escapeSpecialChars(String input) 
	{
		// A null input throws NullPointerException. "=" is escaped before ":", and each replaced
		// character gets one backslash.
		String output = input.replace("=", "\\=");  
		return output.replace(":", "\\:");
	}	
	
	public String getRequestQueue() 
    {

		String queueName = "";
		// The service context must be set before this call, otherwise a NullPointerException is
		// thrown here.
		String reqClientType = getSrvContext().getClientType();
		// The comparison ignores case, so "traceability" also matches. Any other type, including
		// an empty one, falls through to the empty queue name.
		if (TRACEABILITY.equalsIgnoreCase(reqClientType)) 
		{
			return config.getTraceabilityQueueName();
		}
		// Only reached for client types other than traceability, so the logged queue name is
		// always empty.
		logger.debug("request queue used is " + queueName+ " for client type " + reqClientType);
		return queueName;
	}

	public MessageIntegrityTraceabilityConfiguration getConfig() 
	{
		return config;
	}
	public void setConfig(MessageIntegrityTraceabilityConfiguration config) 
	{
		this.config = config;
	}
	
}
