/*
 * Camel processor that either imports an uploaded API specification into a zip or serves a zip
 * produced earlier. process dispatches on the exchange property "process". handleUpload checks the
 * serviceId header and the request body, writes the spec under temporaryPath/in, runs the Swagger
 * 2 or OpenAPI 3 importer and replies with JSON holding the zip link and the elapsed time.
 * handleDownload reads temporaryPath/zip/zipId and returns it as application/zip. Most failures
 * become a JSON "error" object in the reply; a missing process value or zipId throws instead.
 */
package com.fendenor.irf.oas.importer.service;

import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.oas.importer.OpenAPIImporter;
import com.fendenor.irf.oas.swaggerv3.importer.SwaggerOpenApiImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/*
 * The task of this processor is to receive requests sent from clients and do the appropriate processing
 * based on the headers received.
 * The following parameters are required to be sent:
 * process = one of "upload" (to upload swagger.json) or "download" (to fetch the zip file and send it back to client) 
 */
public class ImportProcessor implements Processor {
	/**
	 * Each message is a "code,text" pair that goes into the "msg" field of the JSON error.
	 */
	private static final String ERROR_NO_SERVICEID = "OAI-001,ServiceId not set";
	private static final String ERROR_NO_SERVICE_SPEC = "OAI-002,Service specification not set";
	private static final String ERROR_NO_PROCESS_HEADER = "OAI-003,mandatory property 'process' not set";
    private static final String ERROR_NO_ZIPID = "OAI-004,mandatory parameter 'zipId' not set";

    private static final String PROCESS_UP = "upload";
	private static final String PROCESS_DOWN = "download";
	/**
	 * Root for both the "in" spec folder and the "zip" output folder, relative to the working
	 * directory unless changed through setTemporaryPath.
	 */
	private String temporaryPath = "./tmp/";
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public ImportProcessor() {
		
	}
	private void handleDownload(Exchange exchange) throws IOException {
		String zipId = (String) exchange.getIn().getHeader("zipId");
		if (zipId == null || zipId.isEmpty()) {
			throw new IllegalArgumentException(ERROR_NO_ZIPID);
		}
		String path = temporaryPath;
		// Adding the slash makes "./tmp" and "./tmp/" both give "./tmp/zip/<name>".
		if (!path.endsWith("/"))
			path += "/";
		// only the file name part of the id is used, so the lookup stays inside the zip folder
		path += "zip/" + new File(zipId).getName();
		try {
			File file = new File(path);
			// The whole zip is read into memory; a missing file raises IOException, which yields a
			// JSON error with no response code set.
			byte[] fileContents = FileUtils.readFileToByteArray(file);
			exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
			exchange.getOut().setHeader(Exchange.CONTENT_TYPE, "application/zip");
			ByteArrayInputStream bais = new ByteArrayInputStream(fileContents);
			exchange.getOut().setBody(bais);
		} catch (IOException e) {
			String err = e.getMessage();
			JSONObject response = new JSONObject();
			JSONObject error = new JSONObject();
			error.put("msg", err);
			logger.warn(err);
			response.put("error", error);
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
		}
		
	}
	private void handleUpload(Exchange exchange) throws IOException {
		JSONObject response = new JSONObject();
		JSONObject error = new JSONObject();
		JSONObject responseBody = new JSONObject();
		// Start time for the processTime figure in the audit block.
		long stime = System.currentTimeMillis();
		
        String link = "";
        boolean isOpenAPI = false;

        String serviceId = (String) exchange.getIn().getHeader("serviceId");
    	if ( serviceId == null || serviceId.isEmpty() ) {
    		error.put("msg", ERROR_NO_SERVICEID);
    		logger.warn(ERROR_NO_SERVICEID);
			response.put("error", error);
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
    		return;
    	}
    	JSONObject body = null;
    	String security = null;
    	String group = null;
		try {
			Object oBody = exchange.getIn().getBody();
	        // The body may arrive already parsed as a Map or as a JSON string, wrapped as
	        // {"security", "group", "body": spec}. Any other type fails the cast, is caught and
	        // leaves body null. If the wrapper has no "body" object, getJSONObject throws before
	        // assigning, so body keeps the outer object and a spec posted without the wrapper is
	        // still checked for a version key.
	        if (oBody instanceof Map<?, ?>) {
				body = new JSONObject((Map<?, ?>) oBody);
			}
			else {
				String tmp = (String) exchange.getIn().getBody();
				body = new JSONObject(tmp);
			}
			if (body.has("security")) {
				security = body.getString("security");
			}
			if (body.has("group")) {
				group = body.getString("group");
			}
			body = body.getJSONObject("body");
		}
		catch (Exception ex) {
			logger.warn(ex.getMessage());
		}
		// A "swagger" key selects the Swagger 2 importer, otherwise an "openapi" key selects the
		// OpenAPI 3 importer; with neither the request is rejected, and with both "swagger" wins.
		if ( body == null || body.optString("swagger",null) == null ) {
			if ( body == null || body.optString("openapi",null) == null) {
	    		error.put("msg", ERROR_NO_SERVICE_SPEC);
	    		logger.warn(ERROR_NO_SERVICE_SPEC);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
				return;
			}
			else {
				isOpenAPI = true;
			}
		}
		
		// Only the last path segment of serviceId names the file, so "a/cust" gives "cust.json";
		// with the default root the path is "./tmp//in/cust.json", which File reads as
		// "./tmp/in/cust.json".
		String source = temporaryPath + "/in/" + new File(serviceId).getName() + ".json";

		// FileUtils creates missing parent folders before writing.
		FileUtils.writeStringToFile(new File(source), body.toString());

		if (isOpenAPI) {
			SwaggerOpenApiImporter me = new SwaggerOpenApiImporter(source,
					true,
					false,
					true,
					temporaryPath ,
					"","","",
					serviceId
					);
			
			// Only IllegalArgumentException becomes a JSON error here; any other exception
			// propagates out of process to Camel.
			try {
				me.process();
				link = me.getZipFileName();
			} 
			catch (IllegalArgumentException ex) {
				String err = ex.getMessage();
				if (err == null || err.isEmpty()) {
					err = "Error importing Open API Spec";
				}
	    		error.put("msg", err);
	    		logger.warn(err);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
				return;
			}
		}
		else {
		// Unlike the OpenAPI 3 branch, this importer receives the security and group values from
		// the wrapper, which are null when absent.
		OpenAPIImporter me = new OpenAPIImporter(source,
	               true,
	               false,
	               true,
	               temporaryPath ,
	               "","",security,group,
	               serviceId
	               );
			try {
				me.process();
				link = me.getZipFileName();
			} 
			catch (IllegalArgumentException ex) {
				String err = ex.getMessage();
				if (err == null || err.isEmpty()) {
					err = "Error importing Swagger API Spec";
				}
	    		error.put("msg", err);
	    		logger.warn(err);
				response.put("error", error);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
				return;
			}
		}
		responseBody.put("link", link);
		
		JSONObject audit = new JSONObject();
		JSONObject header = new JSONObject();
		header.put("status", "Success");
		long time = System.currentTimeMillis() - stime;
		// Clamped to at least 1 ms, so an import that completes within the same millisecond does
		// not report 0.
		if (time <= 0) {
			time = 1;
		}
		audit.put("processTime", time);
		header.put("audit", audit);
		response.put("header", header);
		response.put("body", responseBody);
		
		exchange.getOut().setBody(JSONHelper.convertToJackson(response));
	}
	/**
	 * Matching is case-insensitive, so "UPLOAD" also works; a value other than upload or download
	 * leaves the exchange untouched.
	 */
	public void process(Exchange exchange) throws Exception {
		String process = (String) exchange.getProperty("process");
		if (process == null || process.isEmpty()) {
			throw new IllegalArgumentException(ERROR_NO_PROCESS_HEADER);
		}
		if (process.equalsIgnoreCase(PROCESS_UP)) {
			handleUpload(exchange);
		}
		if (process.equalsIgnoreCase(PROCESS_DOWN)) {
			handleDownload(exchange);
		}
	}
	
	public void setTemporaryPath(String path) {
		temporaryPath = path;
	}
}
