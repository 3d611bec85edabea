/*
 * Carries the client type and three request flags that a connection reads while it sends.
 * Constructors with more arguments fill in more flags, and flags they leave out keep their field
 * defaults. The Map constructor reads only CLIENT_TYPE and REQUIRES_FIELD_VALIDATION.
 */
package com.fendenor.irf.comms;

import java.util.Map;

/**
 * Service context holding the client type and request flags used by the
 * connectors.
 * 
 */
public class ServiceContext 
{
    /**
     * Every constructor assigns clientType, so this default never survives construction.
     */
    private String clientType = "INTERNAL";
    private boolean requiresFieldValidation = false;
    /**
     * Stays false unless the three- or four-argument constructor or the setter sets it.
     */
    private boolean isMetaDataRequest = false;    

    /**
     * Stays true unless the four-argument constructor or the setter sets it to false.
     */
    private boolean isMultiQueueRequest = true;
    
    /**
     * Constructor
     * 
     * @param clientType
     */
    public ServiceContext(String clientType, boolean requiresFieldValidation) 
    {
    	this.clientType = clientType;
    	this.requiresFieldValidation = requiresFieldValidation;
    }
    public ServiceContext(String clientType, boolean requiresFieldValidation, boolean isMetaDataRequest)
    {
        this.clientType = clientType;
        this.requiresFieldValidation = requiresFieldValidation;
        this.isMetaDataRequest = isMetaDataRequest;         
    }
    public ServiceContext(String clientType, boolean requiresFieldValidation, boolean isMetaDataRequest, boolean isMultiQueueRequest)
    {
        this.clientType = clientType;
        this.requiresFieldValidation = requiresFieldValidation;
        this.isMetaDataRequest = isMetaDataRequest;         
        this.isMultiQueueRequest = isMultiQueueRequest;        
    }    
    /**
     * Convenience constructor using a Map
     * 
     * @param properties
     */
    public ServiceContext(Map<String, Object> properties) 
    {
    	// A non-String value throws ClassCastException, and a null map throws
    	// NullPointerException.
    	String type =  (String) properties.get("CLIENT_TYPE");
    	// A null, empty or whitespace-only type becomes "". AbstractConnection.getRequestQueue
    	// then treats it as non-traceability.
    	if (type != null && type.trim().length() != 0)
    	{
    		this.clientType = type;
    	}
    	else
    	{
    		this.clientType = "";    		
    	}
    	String tmp = (String) properties.get("REQUIRES_FIELD_VALIDATION");
    	// Only "y", "yes" or "true", in any case, give true; for example "YES" gives true while
    	// "1" or null give false. The other two flags keep their defaults, false and true.
    	this.requiresFieldValidation = "y".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp) || "true".equalsIgnoreCase(tmp);     	    
    }

    /**
     * @return the clientType
     */
    public String getClientType() 
    {
        return this.clientType;
    }

    /**
     * @param channelType the clientType to set
     */
    public void setClientType(String channelType) 
    {
        this.clientType = channelType;
    }
        
    public boolean getRequiresFieldValidation() 
    {
        return this.requiresFieldValidation;
    }
    
    public void setRequiresFieldValidation(boolean requiresFieldValidation) 
    {
        this.requiresFieldValidation = requiresFieldValidation;
    }
    public boolean isMetaDataRequest() {
        return isMetaDataRequest;
    }
    public void setMetaDataRequest(boolean isMetaDataRequest) {
        this.isMetaDataRequest = isMetaDataRequest;
    }
    public boolean isMultiQueueRequest() {
        return isMultiQueueRequest;
    }
    public void setMultiQueueRequest(boolean isMultiQueueRequest) {
        this.isMultiQueueRequest = isMultiQueueRequest;
    }
}
