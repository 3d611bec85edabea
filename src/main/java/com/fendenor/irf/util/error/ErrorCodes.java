package com.fendenor.irf.util.error;

/**
 * Error codes.
 * 
 */
public class ErrorCodes {
    /**
     * JMS error.
     */
    public static final int JMSERROR = 1001;

    /**
     * Invalid security context.
     */
    public static final int INVALID_SECURITY_CONTEXT_CONFIGURATION = 1002;

    /**
     * Connection error.
     */
    public static final int CONNECTION_ERROR = 1003;

    /**
     * Invalid URL.
     */
    public static final int INVALID_URL = 1004;

    /**
     * Queue connection failed.
     */
    public static final int QUEUE_CONNECTION_FAILED = 1005;

    /**
     * Connection cannot be established.
     */
    public static final int RECONNECTION_EXCEPTION = 1006;

    /**
     * Context is not available for Exception
     */
    public static final int ERROR_NO_CONTEXT = 1007;

    /**
     * OFS response error.
     */
    public static final int OFS_INVALID_RESPONSEERROR = 2001;

    /**
     * Invalid field mapping.
     */
    public static final int INVALID_FIELD_MAPPING = 2002;

    /**
     * Invalid request.
     */
    public static final int INVALID_REQUEST = 2003;

    /**
     * JAXB error.
     */
    public static final int JAXB_ERROR = 2004;
    
    /**
     * JSON Error.
     */
    public static final int JSON_EXCEPTION = 2005;

    /**
     * System Error.
     */
    public static final int SYSTEMERROR = 3001;

    /**
     * Cache Error.
     */
    public static final int CACHE_ERROR = 3002;

    /**
     * Resource cannot be created.
     */
    public static final int FAIL_TO_SAVE = 3003;

    /**
     * File Not Found.
     */
    public static final int FILE_NOT_FOUND = 3004;

    /**
     * Resource Not Found.
     */
    public static final int RESOURCE_NOT_FOUND = 3005;
    
    /**
     * Missing resource metadata.
     */
    public static final int MISSING_METADATA = 3006;
    
    /**
     * Invalid Operation
     */
    public static final int UNSUPPORTED_OPERATION = 3007; 
    
    /**
     * Invalid Parameter
     */
    public static final int INVALID_PARAMETER = 3008; 

    /**
     * Missing required parameter.
     */
    public static final int MISSING_REQUIRED_PARAM  = 5001;

    /**
     * No Records Retrieved.
     */
    public static final int NO_RECORDS_RETRIEVED = 5002;

    /**
     * Invalid Credentials.
     */
    public static final int INVALID_CREDENTIALS = 5003;
    
    /**
     * Illegal Access.
     */
    public static final int ILLEGAL_ACCESS = 5004;
    
    /**
     * Invalid Class.
     */
    public static final int INVALID_CLASS = 5005;
    
    /**
     * Interrupted Exception.
     */
    public static final int INTERRUPTED_EXCEPTION = 5006;
	
    /**
     * Invalid Format.
     */
    public static final int INVALID_FORMAT = 5007;

    /**
     * Invalid IO Exception.
     */
    public static final int IO_EXCEPTION = 5008;
    
    
    /**
     * JWT Error.
     */
    public static final int JWT_ERROR = 5009;

    /**
     * Invalid zip format
     */
    public static final int INVALID_ZIP_FORMAT = 5010; 
    
    /**
     * ACTIVITY ID MISSING  
     */
    public static final int ACTIVITY_MISSING = 5011;
    
    /**
     * Main Error
     */
    public static final int MAIN_ERROR = 5012;

    /**
     * System Warning.
     */
    public static final int SYSTEMWARNING = 6001;

    /**
     * Data Type Error.
     */
    public static final int DATATYPEERROR = 6002;
	
	/**
     * Invalid Request Body
     */
	public static final int INVALID_CONTENT= 6003;
	
	/**
     * Invalid path 
     */
	public static final int PATH_NOT_FOUND = 6004;
	
	/**
     * Invalid Swagger 
     */
	public static final int INVALID_SWAGGER = 6005; 

    /**
     * Invalid OFS Request Signature.
     */
    public static final int INVALID_OFS_REQUEST_SIGNATURE = 7001;
    
    /**
     * Invalid OFS Response Signature.
     */
    public static final int INVALID_OFS_RESPONSE_SIGNATURE = 7002;

    /**
     * OFS Message Integrity Exception
     */
    public static final int MESSAGE_INTEGRITY_EXCEPTION = 7003;
    

}
