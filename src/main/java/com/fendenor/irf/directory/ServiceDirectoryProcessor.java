/*
 * Answers Camel exchanges for a service directory, where the "process" exchange property chooses
 * between listing service definitions and returning one service's Swagger spec. Both paths get a
 * locator from the injected factory, so the factory must be set before process runs. Both paths
 * may also call the direct:externalResponse route for API docs, at an address built from
 * properties read from the static path; when path is blank that lookup is skipped. Failures are
 * turned into error responses through CamelResponseHelper.
 */
package com.fendenor.irf.directory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.catalog.service.locator.IServiceLocator;
import com.fendenor.irf.catalog.service.locator.IServiceLocatorFactory;
import com.fendenor.irf.catalog.service.locator.ServiceDefinition;
import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDirectoryProcessor extends RouteInvoker implements
		Processor {

	private final String ERROR_NO_PROCESS_HEADER = "mandatory header 'process' not set";
	private final String PROCESS_LIST = "list";
	private final String PROCESS_READ = "read";

	private static final String SWAGGER_URL = "url";
	private static final String BASE_URI = "baseUri";
	private static final String APIDOCS_URI = "metaApidocsUri";

	/**
	 * Static, so it is shared by every instance; a blank value disables the properties lookup and,
	 * with it, any API-docs fetch.
	 */
	private static String path;

	private IServiceLocatorFactory serviceLocatorFactory;

	Logger logger = LoggerFactory.getLogger(ServiceDirectoryProcessor.class);

	/**
	 * @return the serviceLocatorFactory
	 */
	public IServiceLocatorFactory getServiceLocatorFactory() {
		return serviceLocatorFactory;
	}

	/**
	 * @param serviceLocatorFactory
	 *            the serviceLocatorFactory to set
	 */
	public void setServiceLocatorFactory(
			IServiceLocatorFactory serviceLocatorFactory) {
		this.serviceLocatorFactory = serviceLocatorFactory;
	}

	public static String getPath() {
		return path;
	}

	public static void setPath(String path) {
		ServiceDirectoryProcessor.path = path;
	}

	/**
	 * Builds a body of located service definitions followed by any API-docs entries, wrapped as
	 * {"header":{}, "body":[...]}.
	 */
	private void respondWithServiceList(Exchange exchange) throws Exception {
		try {
			boolean onlyInternal = false;
			JSONArray jsonArrayBody = new JSONArray();

			// fetch all query parameters
			String resourceName = exchange.getIn().getHeader("resource",String.class);
            String tagName= exchange.getIn().getHeader("tag",String.class);
            String baseUrlPath=exchange.getIn().getHeader("CamelHttpUrl",String.class);
			// Read from an exchange property rather than a header; if it is missing,
			// parseBoolean(null) gives false.
			onlyInternal = Boolean.parseBoolean(exchange.getProperty("internal",String.class));
			
			IServiceLocatorFactory iServiceLocatorFactory = serviceLocatorFactory;
			IServiceLocator iServiceLocator = iServiceLocatorFactory.getServiceLocatorInstance();

			// find service definitions
			List<ServiceDefinition> listServiceDefinition = iServiceLocator.findServiceDefinition(tagName,resourceName,baseUrlPath, onlyInternal);

			JSONArray jsonResponse = new JSONArray();
			// The docs are fetched before the empty check, so a request that finds no services
			// still triggers the external call.
			String uri = getApiDocsUrl();
			if (!StringUtils.isBlank(uri)) {
				String response = getSwaggerSpec(uri);
				if (!StringUtils.isBlank(response)) {
					if (new JSONArray(response) != null) {
						jsonResponse = new JSONArray(response);
					}
				}
			}
			// With no definitions the reply is 404 and any docs already fetched are discarded.
			if (listServiceDefinition.isEmpty()) {
				CamelResponseHelper.createErrorResponse(exchange, "Could not locate the service", 404);
				return;
			} else {

				for (ServiceDefinition serviceDefinition : listServiceDefinition) {
					// The JSONObject bean constructor builds the item from the definition's
					// getters.
					JSONObject item = new JSONObject(serviceDefinition);
					jsonArrayBody.put(item);
				}
				JSONObject response = new JSONObject();
				JSONObject header = new JSONObject();
				response.put("header", header);
				try {
					if (jsonResponse != null && jsonResponse.length() > 0) {

						String cpbaseUrl = baseUrlPath.substring(0,baseUrlPath.indexOf("/api"));
						
						for (Object object1 : jsonResponse) {
							JSONObject obj = (JSONObject) object1;
							String swaggerUrl = cpbaseUrl
									+ obj.getString(SWAGGER_URL).substring(obj.getString(SWAGGER_URL).indexOf("/api")).replace("-swagger.json","");
							obj.put(SWAGGER_URL, swaggerUrl);
							jsonArrayBody.put(obj);
						}
					}

				} catch (Exception e) {
					logger.debug("Could not fetch swagger json from configured url"+ uri);
				}
				response.put("body", jsonArrayBody);
				exchange.getOut().setBody(JSONHelper.convertToJackson(response));
			}
		} catch (Exception e) {
			logger.error(3005, "Unable to locate the service, " + e.getMessage(), e);
			CamelResponseHelper.createErrorResponse(exchange,"Unable to locate the service", 404);

		}

	}

	/**
	 * Looks up the spec through the locator first, then falls back to the external docs at
	 * "<apidocs>/<serviceName>-swagger.json".
	 */
	private void getSwaggerSpec(Exchange exchange) throws Exception {
		JsonNode jsonNode = null;
		String swaggerResponse = null;
		String serviceName = exchange.getIn().getHeader("serviceName",String.class);			
		IServiceLocatorFactory iServiceLocatorFactory = serviceLocatorFactory;
		IServiceLocator iServiceLocator = iServiceLocatorFactory.getServiceLocatorInstance();

		// The name is used in the fallback URL, so names that could change the path or query are
		// refused with 400.
		if (serviceName != null && !isValidServiceName(serviceName)) {
			CamelResponseHelper.createErrorResponse(exchange,"Invalid service name", 400);
			return;
		}
	
		try {
			swaggerResponse = iServiceLocator.readSwaggerSpec(serviceName);
		} catch (JsonProcessingException e) {
			logger.error(6005,"Invalid swagger spec unable to parse, " + e.getMessage(), e);
			CamelResponseHelper.createErrorResponse(exchange,"Invalid swagger spec unable to parse", 400);

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			CamelResponseHelper.createErrorResponse(exchange,"Error reading Spec", 400);
		}
		if (swaggerResponse == null && !StringUtils.isBlank(path)) {
			String uri = getApiDocsUrl();
			if (!StringUtils.isBlank(uri)) {
				swaggerResponse = getSwaggerSpec(uri+"/"+serviceName+"-swagger.json");
			}
		}
		if (swaggerResponse==null) {
			CamelResponseHelper.createErrorResponse(exchange,"Could not locate the Spec : "+serviceName+".json", 404);
		} else {
			ObjectMapper mapper = new ObjectMapper();
			// readTree throws on text that is not JSON, and the exception propagates out of
			// process.
			jsonNode = mapper.readTree(swaggerResponse);
			exchange.getOut().setHeader("CamelHttpResponseCode", 200);
			exchange.getOut().setHeader("Content-Type", "application/json");
			exchange.getOut().setBody(jsonNode);
		}


	}

	/**
	 * Example: "orders" passes, while "a/b", "x%2F" and "../x" are rejected.
	 */
	private static boolean isValidServiceName(String serviceName) {
		return !StringUtils.containsAny(serviceName, '/', '\\', '?', '#', '%')
				&& !serviceName.contains("..");
	}

	/**
	 * Passes the target address to the route in a "uri" header and returns the route's reply,
	 * which may be null.
	 */
	private String getSwaggerSpec(String uri) {
		String response = null;
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("uri", uri);
		response = invokeRoute("direct:externalResponse",
				"external-model.service.v1.0.0", headers, null);
		return response;

	}

	private String getApiDocsUrl() {
		String uri = null;
		if (!StringUtils.isBlank(path)) {
			Properties properties = getProperties();
			if (properties != null) {
				String baseUri = properties.getProperty(BASE_URI);
				String apidocsUri = properties.getProperty(APIDOCS_URI);
				if (!StringUtils.isBlank(baseUri)
						&& !StringUtils.isBlank(apidocsUri)) {
					uri = baseUri + apidocsUri;
					return uri;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a new reader on each call, so edits to the properties file are seen by the next
	 * request.
	 */
	private Properties getProperties() {
		StandardPropertyReader reader = new StandardPropertyReader();
		reader.setPath(path);
		return reader.getProperties();
	}

	/**
	 * A missing or empty "process" property sets a 400 response and also throws.
	 */
	public void process(Exchange exchange) throws Exception {
		String process = exchange.getProperty("process",String.class);
		if (process == null || process.isEmpty()) {
			CamelResponseHelper.createErrorResponse(exchange, ERROR_NO_PROCESS_HEADER, 400);
			throw new IllegalArgumentException(ERROR_NO_PROCESS_HEADER);
		}

		// Matching ignores case, and values other than list or read leave the exchange without a
		// response.
		if (process.equalsIgnoreCase(PROCESS_LIST)) {
			respondWithServiceList(exchange);

		}

		if (process.equalsIgnoreCase(PROCESS_READ)) {
			getSwaggerSpec(exchange);

		}
		return;
	}
}
