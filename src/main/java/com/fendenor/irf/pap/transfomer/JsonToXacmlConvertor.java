/*
 * Takes a Camel message whose body is a JSON object with a non-empty "body" array, saves each
 * array entry as a JSON policy file, and hands the whole array to Json2XacmlConvertor to write
 * XACML files. The payload comes from fetchJsonProcessor.createResponse when the mockTarget
 * exchange property is set; otherwise it is parsed from a Map, ObjectNode or String body. Files go
 * under the configured file directory, in subdirectories named by the json and xacml properties.
 * The saved and converted counts together decide whether a success or an error response is
 * written, and the properties must be set before process runs.
 */
package com.fendenor.irf.pap.transfomer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.json.error.ErrorResponseHelper;
import com.fendenor.irf.json.helper.JsonProperties;
import com.fendenor.irf.json.source.FetchJsonProcessor;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.security.pap.transfomer.Json2XacmlConvertor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToXacmlConvertor implements Processor {
	
	private ApplicationContextProvider applicationContextProvider;

    private JsonProperties properties;
	
	private static Logger logger = LoggerFactory.getLogger(JsonToXacmlConvertor.class);
	
	private static final String POLICY_FILE_NAME = "policyFileName";


    public void process(Exchange exchange) throws Exception {
    	String xacml = properties.getProperty("xacml");
    	String json = properties.getProperty("json");
    	// A blank or absent mockTarget selects parsing of the message body instead of the mock
    	// fetch.
    	String mockTarget = exchange.getProperty("mockTarget") != null ? exchange.getProperty("mockTarget").toString() : null;
  // The count is local to each message, so concurrent exchanges do not share it.
  int successCount = 0;
		JSONObject jsonPayload = new JSONObject();
		try {
			FetchJsonProcessor fetchJsonProcessor = new FetchJsonProcessor();
			
			
			Object body = exchange.getIn().getBody();
			DocumentContext context = null;
			if (!StringUtils.isBlank(mockTarget)) {
				jsonPayload = fetchJsonProcessor.createResponse(mockTarget, exchange, true);
				// For mock input, the JSON files go to the directory named by the "roles" property
				// instead of "json".
				json = properties.getProperty("roles");
			} else {
				
				
				// Any other body type leaves context null, so the payload stays empty and the
				// request gets the 400 reply.
				if (body instanceof Map) {
					context = JsonPath.parse((Map<String, Object>) body);
				}
				if (body instanceof ObjectNode) {
					context = JsonPath.parse(body.toString());
				}
				if (body instanceof String) {
					context = JsonPath.parse(body.toString());
				}
				if(context != null){
					jsonPayload = new JSONObject(context.jsonString());
				}
				
			}
		} catch (Exception ex) {
			// Parse or fetch failures are only logged; the payload is left empty and falls through
			// to the 400 reply.
			logger.warn(ex.getMessage());
		}

		// opt returns null for a missing key, so a payload without a "body" array is rejected too.
		if (jsonPayload.length() > 0 && jsonPayload.opt("body") instanceof JSONArray
				&& jsonPayload.getJSONArray("body").length() > 0) {
			JSONArray jsonBody = jsonPayload.getJSONArray("body");

			// every entry is saved once as JSON and once as XACML
			int totalCount = jsonBody.length() * 2;
			// This method returns the number of JSON files it saved for this message.
			successCount = saveJsonToFileDirectory(jsonBody, json);
			Json2XacmlConvertor convertor = new Json2XacmlConvertor();
			String destinationPath;
			// The xacml subdirectory is added only when the json name is non-blank; otherwise
			// XACML files share the base directory.
			if (!StringUtils.isBlank(json)) {
				destinationPath = properties.getFileObject().getFileDir() + File.separator + xacml;
			} else {
				destinationPath = properties.getFileObject().getFileDir();
			}

			int convertedFileCount = convertor.convertToXacml(jsonBody, destinationPath);
			successCount += convertedFileCount;
			// Example: 3 entries give a total of 6; 3 saved plus 2 converted gives 5, so an error
			// response reports 1 failure.
			createResponse(exchange, totalCount, successCount);

		} else {
			CamelResponseHelper.createErrorResponse(exchange, "Improper input", 400);
		}
    }
    
	/**
	 * Entries without a non-blank policyFileName are skipped. A non-object entry makes the cast
	 * throw, and that exception leaves process, which does not catch it here.
	 */
	private int saveJsonToFileDirectory(JSONArray jsonBody, String json) throws JsonProcessingException, IOException {
		int successCount = 0;
		for (Object object : jsonBody) {
			JSONObject jsonObject = (JSONObject) object;

			String jsonFileName = jsonObject.has(POLICY_FILE_NAME) ? jsonObject.getString(POLICY_FILE_NAME) : null;

			if (!StringUtils.isBlank(jsonFileName)) {
				
				String destinationPath = "";
				if (!StringUtils.isBlank(json)) {
					destinationPath = properties.getFileObject().getFileDir() + File.separator + json;
				} else {
					destinationPath = properties.getFileObject().getFileDir();
				}
				File directory = new File(destinationPath + File.separator);
				jsonFileName = jsonFileName + ".json";
				destinationPath = destinationPath.concat( File.separator + jsonFileName);

				File targetFile = new File(destinationPath);
				// Names such as "../x" resolve outside the directory, so the entry is skipped and
				// not counted.
				if (!isInsideDirectory(directory, targetFile)) {
					logger.warn("File not saved: policy file name resolves outside the policy directory");
					continue;
				}
				ResourceHandler.write(jsonObject.toString(), targetFile);
				successCount++;
			}else{
				logger.debug("File not saved");
			}
		}
		return successCount;
	}

	

	/**
	 * Both paths are resolved canonically, which removes ".." and "." parts, before the prefix
	 * test. Example: with base "/data/pol", "/data/pol/a.json" passes, while "/data/polX/a.json"
	 * fails because the prefix must end in a separator.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	private void createResponse(Exchange exchange, int totalCount, int successCount)
			throws JsonProcessingException, IOException {
		// Equal counts report success with the count; otherwise the total and the number of
		// failures are reported.
		if (totalCount == successCount) {
			ErrorResponseHelper.createSuccessResponse(exchange, successCount);
		} else {
			ErrorResponseHelper.createErrorResponse(exchange, totalCount, (totalCount - successCount), null);
		}
	}

	public ApplicationContextProvider getApplicationContextProvider() {
		return applicationContextProvider;
	}

	public void setApplicationContextProvider(ApplicationContextProvider applicationContextProvider) {
		this.applicationContextProvider = applicationContextProvider;
	}

	public JsonProperties getProperties() {
		return properties;
	}

	public void setProperties(JsonProperties properties) {
		this.properties = properties;
	}

}
