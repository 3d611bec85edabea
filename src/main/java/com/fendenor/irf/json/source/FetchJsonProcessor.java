/*
 * Builds a JSON reply for a Camel exchange, picking its source from exchange properties. An "iris"
 * resource manager gets operation ids pulled from the service catalog returned by another route.
 * Type "api" gets an empty body. Otherwise a named target is read from a classpath mock and turned
 * from columns into rows, or a local file (or a folder of files) is found from the request path.
 * setProperties must be called before process, because file lookups read the properties for the
 * directory and the file names. The directory is cached in a static field on first use and shared
 * by all instances.
 */
package com.fendenor.irf.json.source;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.json.helper.JsonObject;
import com.fendenor.irf.json.helper.JsonProperties;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.util.FileHelper;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.http.common.HttpMessage;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FetchJsonProcessor extends RouteInvoker implements Processor {

	/**
	 * Base directory for local JSON files, filled lazily from the properties by the first file
	 * lookup and, being static, reused by all instances afterwards.
	 */
	private static String fileDirectory = null;

	private JsonProperties properties;

	private static Logger logger = LoggerFactory
			.getLogger(FetchJsonProcessor.class);
	
	/**
	 * Key read from each catalog endpoint in getOperationNames.
	 */
	private static String operationId = "operationId" ;

	@Override
	public void process(Exchange exchange) throws Exception {
		// "mockTarget" names a classpath mock or the word "list"; "readjson" is read as a fallback
		// further down when it is blank.
		Object property = exchange.getProperty("mockTarget");
		
		String resourceManager = exchange.getProperty("resourceManager",String.class);
		
		String type = exchange.getProperty("type",String.class);
		
		String target = property != null ? property.toString() : null;
		
		if(!StringUtils.isBlank(resourceManager) && resourceManager.equalsIgnoreCase("iris")) {
			
			Map<String, Object> headers = new HashMap<String, Object>();
			headers.put("target", "services");
			// The catalog route must return JSON text whose "body" is an array, which
			// getOperationNames walks.
			String response = invokeRoute("direct:catalogProcessor", "meta-apis.internal.service.v1.0.0", headers, null);
			
			JSONObject jsonResponse = getOperationNames(response);
			
			if(jsonResponse.length() > 0) {
				createSuccessResponse(exchange, jsonResponse);	
			} else {
				CamelResponseHelper.createErrorResponse(exchange, "File Not Found", 404);	
			}
		} else if(!StringUtils.isBlank(type) && type.equalsIgnoreCase("api")) {
			
			JSONObject responseBody = new JSONObject();
			responseBody.put("body", new JSONArray());
			
			createSuccessResponse(exchange, responseBody);
			
		} else {
			
			if (StringUtils.isBlank(target)) {
				property = exchange.getProperty("readjson");
				target = property != null ? property.toString() : null;
			}
			String uri = getUri(exchange);

			File file = null;
			JSONObject jsonResponse = new JSONObject();
			// A target other than "list" takes the classpath mock; otherwise the file mapped to
			// the path is tried first, then the name built by getFileToFetch.
			if (!StringUtils.isBlank(target) && !StringUtils.isBlank(uri) && !target.equalsIgnoreCase("list")) {
				jsonResponse = createResponse(target, exchange, false);
			} else {
				file = checkFile(uri);
				if (file == null) {
					String actualUri = getActualUri(exchange);
					file = getFileToFetch(uri, actualUri);
				}
			}
			// createResponse returns body and header even when no rows are built, so only a
			// failure inside it, which gives an empty object, falls through here; file is still
			// null in that case.
			if (jsonResponse != null && jsonResponse.length() > 0) {
				createSuccessResponse(exchange, jsonResponse);
				return;
			}

			// "list" answers with every file in the folder named after the mapped file, without
			// the extension.
			if (!StringUtils.isBlank(target) && target.equalsIgnoreCase("list")) {
				file = checkFolder(uri);
				if (file == null) {
					CamelResponseHelper.createErrorResponse(exchange, "File Not Found", 404);
					return;
				}
				jsonResponse = getJsonFromFiles(file);
			} else if (file != null) {
				jsonResponse = getJson(file);
				if (jsonResponse == null) {
					CamelResponseHelper.createErrorResponse(exchange, "File Not Found", 404);
					return;
				}
				String externalVariables = exchange.getProperty("externalVariables", String.class);
				// Variables are merged only when the property is the text "true", in any case.
				if(!StringUtils.isBlank(externalVariables) && externalVariables.equalsIgnoreCase("true")) {
					readExternalVariablesFile(jsonResponse);
				}
			} else {
				// With no file found, a request carrying both resourceType and resourceId headers
				// gets an empty body instead of a 404.
				if(exchange.getIn().getHeader("resourceType", String.class) != null && exchange.getIn().getHeader("resourceId", String.class) != null) {
					jsonResponse.put("body", new JSONArray());
				} else {
					CamelResponseHelper.createErrorResponse(exchange, "File Not Found", 404);
					return;
				}
			}

			createSuccessResponse(exchange, jsonResponse);
		}
	}
	
	private void readExternalVariablesFile(JSONObject jsonResponse) {
		
		// Relies on fileDirectory having been set by the lookup that found the main file; the
		// variables file name comes from the "externalVariables" property.
		String uri = fileDirectory + File.separator + properties.getProperty("externalVariables") + ".json";
		File file = new File(uri);
		
		if (file != null && file.exists()) {
			JSONObject variablesJson = getJson(file);
			// blank files yield no JSON to merge
			if (variablesJson != null && jsonResponse != null) {
				mergeJson(variablesJson, jsonResponse);
			}
		}
	}
	
	private void mergeJson(JSONObject variablesJson, JSONObject jsonResponse) {
		// Appends the variables' body entries to the end of the response body in place; if either
		// side has no body array, nothing changes.
		JSONArray variablesArray = variablesJson.optJSONArray("body");
		JSONArray jsonArray = jsonResponse.optJSONArray("body");
		if (variablesArray == null || jsonArray == null) {
			return;
		}
		for(Object object : variablesArray) {
			jsonArray.put(object);
		}
	}
	/**
	 * For a catalog body of [{"svc":[{"endPoints":[{"operationId":"getUser"}]}]}], this yields
	 * {"body":[{"id":"getUser","displayName":"getUser"}]}.
	 */
	private JSONObject getOperationNames(String response) {
		JSONObject json = new JSONObject(response);
		JSONObject responseBody = new JSONObject();
		JSONArray body = json.optJSONArray("body");
		JSONArray bodyArray = new JSONArray();
		for(Object object : body) {
			JSONObject serviceJson = (JSONObject)object;
			for(String services : serviceJson.keySet()) {
				// Only array-valued keys of each catalog entry are scanned; other values are
				// skipped.
				if(serviceJson.opt(services) instanceof JSONArray) {
					for(Object service : serviceJson.optJSONArray(services)) {
						JSONObject obj = (JSONObject)service;
						for(Object endPoints : obj.optJSONArray("endPoints")) {
							JSONObject endPoint = (JSONObject)endPoints;
							JSONObject ep = new JSONObject();
							// Endpoints with a blank or missing operationId are dropped.
							if(!StringUtils.isBlank(endPoint.optString(operationId))) {
								ep.put("id",  endPoint.optString(operationId));
								ep.put("displayName",  endPoint.optString(operationId));
								bodyArray.put(ep);
							}
						}
					}
				}
			}
		}
		responseBody.put("body", bodyArray);
		
		return responseBody;
	}

	private String getActualUri(Exchange exchange) {
		String uri = null;
		if (exchange.getIn() != null) {
			uri = exchange.getIn().getHeader("CamelServletContextPath",
					String.class);
			uri = formatUri(uri);
		}

		return uri;
	}

	private File getFileToFetch(String uri, String actualUri) {
		// The name comes from the servlet context path and the formatted path in "fetch" mode; a
		// blank name means no file.
		String fileName = DownloadJsonProcessor.getFileNameToSave(actualUri,
				uri, "fetch");

		if (!StringUtils.isBlank(fileName)) {
			if (StringUtils.isBlank(fileDirectory)) {
				JsonObject obj = properties.getFileObject();
				fileDirectory = obj.getFileDir();
			}

			File file = new File(fileDirectory + File.separator + fileName
					+ ".json");

			if (file != null && file.exists()) {
				logger.debug("Getting response from local directory:"
						+ file.getPath());
				return file;
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	private File checkFolder(String uri) {
		File file = getFile(uri);
		// Cuts the path at the first ".json", so dir/users.json becomes the folder dir/users.
		file = new File(file.getPath().substring(0,
				file.getPath().indexOf(".json")));
		if (file != null && file.exists()) {
			logger.debug("Getting response from local directory:"
					+ file.getPath());
			return file;
		} else {
			return null;
		}
	}

	private JSONObject getJsonFromFiles(File file) {
		JSONArray bodyArray = new JSONArray();
		JSONObject jsonResponse = new JSONObject();
		File[] files = file.listFiles();
		// Each file is read on its own: blank files are skipped and read or parse failures are
		// logged and skipped, so one bad file does not drop the others.
		for (File f : files) {
			try {
				String jsonString = FileUtils.readFileToString(f);
				if (!StringUtils.isBlank(jsonString)) {
					JSONObject jsonObject = new JSONObject(jsonString);
					bodyArray.put(jsonObject);
				}
			} catch (FileNotFoundException fe) {
				logger.error("File not found :" + fe.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		jsonResponse.put("body", bodyArray);
		jsonResponse.put("header", new JSONObject());
		logger.debug("Json Response:" + jsonResponse);

		return jsonResponse;
	}

	private void createSuccessResponse(Exchange exchange,
			JSONObject jsonResponse) throws JsonProcessingException, IOException {
		// The status code is set as the string "200".
		exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, "200");
		exchange.getOut().setBody(JSONHelper.convertToJackson(jsonResponse));
	}

	/**
	 * Returns null for a blank or unreadable file; a parse error from org.json is unchecked and is
	 * not caught here.
	 */
	public JSONObject getJson(File file) {
		try {
			String jsonString = FileUtils.readFileToString(file);
			if (StringUtils.isBlank(jsonString)) {
				return null;
			} else {
				return new JSONObject(jsonString);
			}
		} catch (FileNotFoundException e) {
			logger.warn("File not found in " + fileDirectory + " for " + file);
			return null;
		} catch (IOException e) {
			logger.warn(e.getMessage());
			return null;
		}
	}

	private File checkFile(String uri) {
		File file = getFile(uri);

		if (file != null && file.exists()) {
			logger.debug("Getting response from local directory:"
					+ file.getPath());
			return file;
		} else {
			return null;
		}
	}

	private File getFile(String uri) {
		String filePath = null;
		if (StringUtils.isBlank(fileDirectory)) {
			JsonObject obj = properties.getFileObject();
			fileDirectory = obj.getFileDir();
		}
		// The property key is "fetch-" plus the formatted path, so "/users" looks up
		// "fetch-/users", and ".json" is added to the value found.
		filePath = fileDirectory + File.separator
				+ properties.getProperty("fetch-" + uri) + ".json";
		File file = new File(filePath);
		return file;
	}

	private String getUri(Exchange exchange) {
		String uri = null;

		uri = exchange.getIn().getHeader(Exchange.HTTP_PATH,
				String.class);
		// The servlet path info is used only when the HTTP_PATH header is blank and the message is
		// an HttpMessage.
		if (StringUtils.isBlank(uri)
				&& exchange.getIn() instanceof HttpMessage) {
			uri = exchange.getIn(HttpMessage.class) != null ? ((HttpMessage) exchange
					.getIn(HttpMessage.class)).getRequest().getPathInfo()
					: null;
		}

		uri = formatUri(uri);
		return uri;
	}

	/**
	 * Drops a leading version segment: "/v1/users" and "v1/users" both become "/users", "/v2"
	 * becomes "/", and "/users" or a blank value is returned unchanged.
	 */
	private String formatUri(String uri) {
		if (!StringUtils.isBlank(uri)) {
			if (uri.matches("/v\\d.*")) {
				uri = uri.substring(1);
				uri = uri.indexOf("/") >= 0 ? uri.substring(uri.indexOf("/")) : "/";
			} else if (uri.matches("v\\d.*")) {
				uri = uri.indexOf("/") >= 0 ? uri.substring(uri.indexOf("/")) : "/";
			} else {
				return uri;
			}
		}
		return uri;
	}

	public JSONObject createResponse(String target, Exchange exchange, boolean readJson) {
		JSONArray body = new JSONArray();
		JSONObject header = new JSONObject();
		JSONObject jsonResponse = new JSONObject();
		try {
			String uri = exchange.getIn().getHeader(
					"CamelServletContextPath", String.class);
			// Only the first URL parameter name is used; its value is read from the header of the
			// same name.
			List<String> urlParams = URLHelper.parseURLArguments(uri);
			String pathToLoad = "services/" + target;
			String mock = FileHelper.loadFromClassPath(pathToLoad);
			JSONObject mockJson = new JSONObject(mock);

			if(readJson) {
				return mockJson;
			}

			if (!urlParams.isEmpty()) {
				Object paramValueObj = exchange.getIn().getHeader(
						urlParams.get(0));
				String paramValue = paramValueObj != null ? paramValueObj.toString() : null;
				if (!StringUtils.isBlank(paramValue)) {
					// Narrows to the sub-object keyed by the lowercased header value when the mock
					// has one; otherwise the whole mock is kept.
					mockJson = mockJson.has(paramValue.toLowerCase()) ? mockJson
							.getJSONObject(paramValue.toLowerCase()) : mockJson;
				}
			}
			Set<String> fieldNames = mockJson.keySet();
			// The row count comes from the array under whichever key the set yields first; an
			// empty mock throws here and ends in the catch below.
			String name = (String) fieldNames.iterator().next();

			if (mockJson.length() > 0 && mockJson.has(name)) {
				int length = mockJson.getJSONArray(name).length();

				for (int i = 0; i < length; i++) {
					JSONObject obj = new JSONObject();

					for (String fieldName : fieldNames) {

						if (mockJson.has(fieldName)) {
							JSONArray fieldValues = mockJson.getJSONArray(fieldName);
							// A field named "id" in any case is stored under the lowercase "id".
							if(fieldName.equalsIgnoreCase("id")){
								fieldName = fieldName.toLowerCase();
							}
							// Turns columns into rows: {"Id":[1,2],"name":["a","b"]} gives
							// [{"id":1,"name":"a"},{"id":2,"name":"b"}]. A field that is not an
							// array, or is shorter than the row count, throws.
							obj.put(fieldName, fieldValues.get(i));
						}
					}
					if (obj.length() > 0) {
						body.put(obj);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			return jsonResponse;
		}
		jsonResponse.put("body", body);
		jsonResponse.put("header", header);
		return jsonResponse;
	}
	

	public JsonProperties getProperties() {
		return properties;
	}

	/**
	 * Must be set before process runs, since the file lookups read it.
	 */
	public void setProperties(JsonProperties properties) {
		this.properties = properties;
	}
}
