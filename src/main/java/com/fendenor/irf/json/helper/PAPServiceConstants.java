/*
 * Gathers the shared string keys and names used across the JSON and PAP service code, such as
 * route, folder and property names. DIRECTORY, for example, is the same key that JsonProperties
 * reads to set the file directory.
 */
package com.fendenor.irf.json.helper;

public class PAPServiceConstants {

    public static final String JSON = "json";
    public static final String XACML = "xacml";
    public static final String ROLES = "roles";
    public static final String MOCK_TARGET = "mockTarget";
    public static final String READ_JSON = "readjson";
    public static final String LIST = "list";
    public static final String ID = "id";
    public static final String SERVICE_FOLDER = "services";
    public static final String PROCESS = "process";
    public static final String DIRECTORY = "directory";
    public static final String AUTODOWNLOAD = "autoDownload";
    public static final String DOWNLOAD = "download";
    public static final String FETCH = "fetch";
    public static final String URI_COMPONENT = "component";
    public static final String ROUTEID = "routeId";
    /**
     * Unlike every other value here, this one is upper case.
     */
    public static final String ENQUIRY = "ENQUIRY";
    public static final String READ_EXT_VARIABLES = "externalVariables";

    private PAPServiceConstants(){
        // to prevent instantiation
    }
}
