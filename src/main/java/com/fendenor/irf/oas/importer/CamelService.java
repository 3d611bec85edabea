package com.fendenor.irf.oas.importer;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to hold some of the details about a camel service to be
 * written out.
 *
 */
public class CamelService {
    /**
     * The full camel route would be held in this field.
     */
    private String camelContext;
    
    /**
     * The path to a resource used to identify the endpoint and the resource 
     * name in the OAS file.
     */
    private final String key;
    
    /**
     * A set of possible mock responses / record of those encountered. Together
     * with the key they would represent a resource identifier that client
     * would have to use to target this service.
     */
    private Map<String, String> mockResponses = new HashMap<>();
    
    /**
     * Version of the resource that we are recording, in the form 1.0.0. To be 
     * persisted when writing out.
     */
    private String version;
    
    /**
     * Indicator whether service is generic i.e can proxy any request made to
     * backend.
     */
    private Boolean isGeneric = false;

    public CamelService(String key, String version) {
        this.key = key;
        this.version = version;
    }
    
    public String getCamelContext() {
        return camelContext;
    }
    
    /**
     * A repeated key replaces the earlier response, so only the last one added for a key is kept
     * and written out.
     */
    public void addMockResponse(String key, String value) {
        this.mockResponses.put(key, value);
    }

    public void setCamelContext(String camelContext) {
        this.camelContext = camelContext;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the stored map itself, so entries added through it are the ones OutputWriter writes.
     */
    public Map<String, String> getMockResponses() {
        return mockResponses;
    }

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Defaults to false; when true, OutputWriter writes only the route file and no mock files.
	 */
	public Boolean getisGeneric() {
		return isGeneric;
	}

	public void setisGeneric(Boolean isGeneric) {
		this.isGeneric = isGeneric;
	}
}
