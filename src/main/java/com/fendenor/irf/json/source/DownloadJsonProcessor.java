/*
 * Handles an exchange whose "process" property is "download" by calling each configured
 * "download-" path on a GET REST or servlet endpoint found in selected Camel contexts, then
 * writing the JSON replies as files under a configured directory. process resets the counters and
 * calls saveResponses, which picks the service contexts and hands them to searchServices; that
 * resolves each path to a route with getRouteId and calls it through invokeRoute. parseJson splits
 * each reply into resource entries, which saveResources merges into one file per path, and into
 * attribute lists, which saveAttributes writes to an "attributes" folder. The counters and the
 * headers map are instance fields shared by these calls, and at the end the counters decide
 * between a success and an error response.
 */
package com.fendenor.irf.json.source;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.json.error.ErrorResponseHelper;
import com.fendenor.irf.json.helper.JsonProperties;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.EndpointConfiguration;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.http.common.HttpMethods;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.ToDefinition;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * The properties and applicationContextProvider fields must be set through the setters before
 * process runs, because saveResponses and getFileDirectory dereference them.
 */
public class DownloadJsonProcessor extends RouteInvoker implements Processor {
	/**
	 * Static, so it is shared by all instances; once it is non-blank, getFileDirectory does not
	 * reload it from the properties.
	 */
	private static String fileDir = null;
	private JsonProperties properties;
	/**
	 * successCount and failureCount count resource files written or failed, attributeCount counts
	 * attribute files written; process resets all of them at the start of each download.
	 */
	private int failureCount, successCount, attributeCount;
	private int totalCount;
	/**
	 * Holds the path parameter values captured by getRouteId, plus the method and page size added
	 * in invokeRoute; searchServices replaces it for each configured path.
	 */
	private Map<String, Object> headers;
	private ApplicationContextProvider applicationContextProvider;
	private static Logger logger = LoggerFactory.getLogger(DownloadJsonProcessor.class);
	private static String body = "body", header = "header";
	/**
	 * mvDelimiter is a regular expression with escaped carets that split uses to separate the
	 * values of one row and the names in the resourceHeader; svDelimiter separates the
	 * per-attribute fields inside one value.
	 */
	private static String mvDelimiter = "\\^~\\^", svDelimiter = "#&#";
	private static String resourceHeader = "resourceHeader";

	/**
	 * An exchange without a "process" property equal to "download", ignoring case, passes through
	 * unchanged.
	 */
	public void process(Exchange exchange) throws Exception {
		Object process = exchange.getProperty("process");
		if (process != null && process.toString().equalsIgnoreCase("download")) {
			failureCount = 0;
			successCount = 0;
			totalCount = 0;
			attributeCount = 0;
			try {
				// If the properties also give a blank directory, a 400 "Directory not configured"
				// response is set and nothing is downloaded.
				getFileDirectory();
				if (!StringUtils.isBlank(fileDir)) {
					saveResponses(exchange);
				} else
					CamelResponseHelper.createErrorResponse(exchange, "Directory not configured", 400);
			} catch (Exception e) {
				// Any exception ends the download with an error response built from the counts
				// reached so far.
				logger.error(e.getMessage());
				ErrorResponseHelper.createErrorResponse(exchange, totalCount, failureCount, null);
				return;
			}
		}
	}

	private void saveResponses(Exchange exchange) throws JsonProcessingException, IOException {
		// Keys have the form "download-" plus an endpoint path; getFile later reads the value of
		// the same key as the file name under fileDir.
		Set<Object> actualConfiguredUris = properties.getProperties().getProperties().keySet(); // actual Configured
																								// Uris
		Set<Object> configuredUris = actualConfiguredUris; // configured Uris

		actualConfiguredUris.remove("directory");
		// For example, the keys {"directory", "download-accounts/ENQUIRY", "fetch-x"} leave
		// {"download-accounts/ENQUIRY"}, so totalCount is 1.
		configuredUris = getUrisToDownload(actualConfiguredUris, "download");
		// Only keys starting with "download-" are resources; this size is the total for the success
		// and failure counts.
		totalCount = configuredUris.size();
		try {
			// Only beans that are CamelContexts whose names contain "save.service." or
			// "save-service-", and not ".router" or "internal", are searched; getBean is called
			// for every bean definition name to test this.
			ApplicationContext context = applicationContextProvider.getApplicationContext();
			ArrayList<String> serviceNames = new ArrayList<String>();
			String[] names = context.getBeanDefinitionNames();
			for (String name : names) {
				Object o = context.getBean(name);
				if (o instanceof CamelContext && (name.contains("save.service.") || name.contains("save-service-"))
						&& !name.contains(".router") && !name.contains("internal")) {
					serviceNames.add(name);
				}
			}
			// Default roles are fetched first; a failure there is logged at debug level and does
			// not change any counter.
			downloadDefaultRoles();
			// Every selected context is searched for every configured path, so a path whose route
			// exists in two contexts is called and counted twice.
			searchServices(exchange, configuredUris, totalCount, context, serviceNames, "download");
			// a connection failure keeps the 500 that isConnectionIssue wrote
			if (exchange.hasOut() && exchange.getOut().getHeader(Exchange.HTTP_RESPONSE_CODE) != null)
				return;
			/*
			 * If failureCount and successcount not added properly that is if total is not
			 * equal
			 */
			if (successCount + failureCount != totalCount)
				failureCount = totalCount - successCount;
			// Paths that found no route never touch the counters, so the line above counts them as
			// failures: with a total of 3, one success and no failures, failureCount becomes 2 and
			// an error response is built.
			if (failureCount > 0)
				ErrorResponseHelper.createErrorResponse(exchange, totalCount, failureCount, null);
			else
				ErrorResponseHelper.createApiSuccessResponse(exchange, successCount, attributeCount);
		} catch (JsonProcessingException e) {
			// JSON or I/O errors from the search give an "Unexpected Error" response with the
			// counts reached so far.
			logger.debug(e.getMessage());
			ErrorResponseHelper.createErrorResponse(exchange, totalCount, failureCount, "Unexpected Error");
		} catch (IOException e) {
			logger.debug(e.getMessage());
			ErrorResponseHelper.createErrorResponse(exchange, totalCount, failureCount, "Unexpected Error");
		}
	}

	private void downloadDefaultRoles() {
		try {
			Map<String, Object> headers = new HashMap<String, Object>();
			headers.put("CamelHttpMethod", HttpMethods.GET.toString());
			// Sends a GET with no body to the given direct-vm endpoint in the named context; the
			// result is discarded.
			invokeRoute("direct-vm:meta.downloadRoleDetails", "pap.meta.internal.service.v1.0.0", headers, null);
			logger.debug("Default roles are downloaded");
		} catch (Exception e) {
			logger.debug("Default roles are not downloaded");
		}
	}

	/*
	 * This method is to search in services matches with the configured uris
	 */
	private void searchServices(Exchange exchange, Set<Object> configuredUris, int totalCount,
			ApplicationContext context, ArrayList<String> serviceNames, String type)
				throws JsonProcessingException, IOException {
		for (String name : serviceNames) {
			Object o = context.getBean(name);
			CamelContext camelContext = (CamelContext) o;
			if (camelContext != null && camelContext.getEndpointMap() != null) {
				Map<String, Endpoint> endMap = camelContext.getEndpointMap();
				Set<String> endpoints = endMap.keySet();
				// Keys are expected to be Strings; the cast fails on any other key type.
				for (Object configuredUri : configuredUris) {
					String key = (String) configuredUri;
					if (key.startsWith(type + "-")) {
						// Strips the prefix up to the first hyphen, so "download-accounts/A1"
						// becomes "accounts/A1"; hyphens later in the path are kept.
						key = key.substring(key.indexOf("-") + 1);
						headers = new HashMap<String, Object>();
						// The list holds the one path, so the inner loop runs once per configured
						// key.
						List<String> urlsWithValues = new ArrayList<String>();
						urlsWithValues.add(key);
						for (String uriWithValue : urlsWithValues) {
							String routeId = getRouteId(uriWithValue, endMap, endpoints);
							invokeRoute(exchange, type, name, camelContext, key, uriWithValue, routeId);
						}
					} else
						totalCount--;
				}
			}
		}
	}

	/* To generate file name to download the resources */
	public static String getFileNameToSave(String actualUri, String uriWithValues, String type) {
		// For example, actualUri "accounts/{type}/{id}" with values "accounts/SAVINGS/A1" gives
		// "Savings_A1", while "{type}/accounts" with "SAVINGS/accounts" gives "accounts" +
		// separator + "Savings".
		String fileName = "";
		// Value segments are matched to template segments by index, so the value path needs at
		// least as many segments as the template has up to its last parameter, or the array index
		// throws.
		String[] valueResources = uriWithValues.split("/");
		String[] actualUriResources = actualUri.split("/");
		/*
		 * If the last part of the uri is not a parameter, it becomes a directory of the
		 * file name
		 */
		if (!actualUriResources[actualUriResources.length - 1].contains("{")
				&& !actualUriResources[actualUriResources.length - 1].contains("}"))
			fileName = actualUriResources[actualUriResources.length - 1] + File.separator;
		String[] valuesArray = uriWithValues.split("/");
		/*
		 * If value contains ENQUIRY file will be Enquiry_All, otherwise it is
		 * constructed from the parameter values
		 */
		if (Arrays.asList(valuesArray).contains("ENQUIRY"))
			return fileName + "Enquiry_All";
		for (int i = 0; i < actualUriResources.length; i++)
			if (actualUriResources[i].startsWith("{") && actualUriResources[i].endsWith("}")) {
				try {
					// For types other than "fetch", '%' is first turned into "%25" so decoding
					// keeps it as a literal percent sign but still turns '+' into a space; "fetch"
					// values are fully decoded.
					if (!type.equalsIgnoreCase("fetch"))
						valueResources[i] = valueResources[i].replaceAll("%", "%25");
					valueResources[i] = URLDecoder.decode(valueResources[i], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					logger.error(e.getMessage());
				}
				// The first parameter after a directory prefix is joined without an underscore;
				// later ones are joined with "_".
				if (!StringUtils.isBlank(fileName) && !fileName.endsWith(File.separator))
					fileName = fileName + "_" + StringUtils.capitalize(valueResources[i].toLowerCase());
				else {
					fileName += StringUtils.capitalize(valueResources[i].toLowerCase());
				}
			}
		return fileName;
	}

	/* Invoke the routeId to fetch the details */
	private void invokeRoute(Exchange exchange, String type, String name, CamelContext camelContext, String key,
			String uriWithValue, String routeId) throws JsonProcessingException, IOException {
		// When no route id was found or the context has no such route, nothing is called and no
		// counter changes.
		if (routeId != null && camelContext.getRouteDefinition(routeId) != null) {
			String toUri = null;
			RouteDefinition routeDef = camelContext.getRouteDefinition(routeId);
			// toUri ends up as the URI of the last "to" output of the route, or null if it has
			// none.
			if (routeDef != null)
				for (ProcessorDefinition<?> td : routeDef.getOutputs())
					if (td != null && td instanceof ToDefinition && ((ToDefinition) td).getUri() != null)
						toUri = ((ToDefinition) td).getUri();
			headers.put("CamelHttpMethod", "GET");
			// GET and a page size of 50000 are added next to the path parameters getRouteId put
			// into headers, and all of them are sent with the call.
			headers.put("page_size", "50000");
			String result = invokeRoute(toUri, name, headers, "");
			JSONObject json = new JSONObject();
			// A blank reply becomes an empty object, which parseJson counts as one failure.
			if (!StringUtils.isBlank(result))
				json = new JSONObject(result);
			/*
			 * Check Is connection issue.?
			 */
			if (ErrorResponseHelper.isConnectionIssue(exchange, json))
				return;
			/* send json to parse */
			parseJson(key, json);
		}
	}

	/*
	 * method to prepare a body for a objects which contains multiValues(list of
	 * objects) or attribute value details
	 */
	private void parseJson(String key, JSONObject json) {
		// Collects one object per value of every body row; all of them are written to a single
		// file for this path.
		JSONArray resourcesArray = new JSONArray();
		JSONArray jsonBody = json.optJSONArray(body);
		JSONObject headerJson = json.optJSONObject(header);
		// A response without header data or body counts as one failure and writes nothing.
		if (headerJson == null || headerJson.optJSONObject("data") == null || jsonBody == null) {
			failureCount++;
			return;
		}
		// The header names are matched to row values by position; for "Resource Type^~^Resource
		// Id^~^Description" the first three keys become ResourceType, ResourceId and Description.
		String header = headerJson.optJSONObject("data").optString(resourceHeader);
		List<String> resourceHeaderList = Arrays.asList(header.split(mvDelimiter));
		boolean isDownloaded = false;
		for (Object object : jsonBody) {
			// Each body element must be a JSON object, and each of its values is one whole row
			// joined by mvDelimiter.
			JSONObject resourceDetailsObj = (JSONObject) object;
			for (String details : resourceDetailsObj.keySet()) {
				String resourceDetails = resourceDetailsObj.optString(details);
				String[] detailsArray = resourceDetails.split(mvDelimiter);
				List<String> detailsList = Arrays.asList(detailsArray);
				JSONObject resources = new JSONObject();
				/* Preparing multivalue fetched as separate object */
				for (int i = 0; i < 3; i++)
					resources.put(getKeyFromHeader(resourceHeaderList.get(i)), detailsList.get(i));
				resourcesArray.put(resources);
				/* Preparing single value object */
				if (detailsList.get(0).equalsIgnoreCase("ENQUIRY") && !isDownloaded) {
					// All ENQUIRY rows write the same Enquiry_All attribute file, so only the
					// first one in a reply is saved; every other row saves its own file.
					saveAttributes(resourceHeaderList, detailsList);
					isDownloaded = true;
				} else if (!detailsList.get(0).equalsIgnoreCase("ENQUIRY"))
					saveAttributes(resourceHeaderList, detailsList);
			}
		}
		// The file is written even when the body array is empty, which counts as a success.
		saveResources(resourcesArray, key, resourceHeaderList);
	}

	private void saveResources(JSONArray resourcesArray, String resourceName, List<String> resourceHeaderList) {
		JSONObject resourcesBody = new JSONObject();
		resourcesBody.put(body, resourcesArray);
		getFileDirectory();
		// getFile returns null when the canonical path cannot be resolved, and file.exists() below
		// then throws.
		File file = getFile(resourceName);
		/* If file already exits */
		if (file.exists()) {
			FetchJsonProcessor fetchJson = new FetchJsonProcessor();
			JSONObject json = fetchJson.getJson(file);
			// An existing file that cannot be read or has no body is left alone and changes no
			// counter.
			if (json != null && json.has(body)) {
				// Length before merging, compared afterwards to see whether any entry was added.
				int resourceLength = json.optJSONArray(body).length();
				/*
				 * Appending resources from two different objects which are having same resource
				 * name as file name
				 */
				appendResources(json, resourcesArray, resourceHeaderList);
				// resourcesBody now points at the file's content, which appendResources has
				// extended in place.
				resourcesBody = json;
				// Rewritten only when merging added entries; a file that already holds them all
				// counts as a success as it is.
				if (json.optJSONArray(body).length() > resourceLength)
					writeResourcesToFileDirectory(file, resourcesBody);
				else
					successCount++;
			}
		} else
			writeResourcesToFileDirectory(file, resourcesBody);
	}

	private void writeResourcesToFileDirectory(File file, JSONObject resourcesBody) {
		try {
			// Overwrites the whole file with the new JSON.
			FileUtils.write(file, resourcesBody.toString());
			successCount++;
		} catch (IOException e) {
			failureCount++;
		}
	}

	/*
	 * When two different resource details merged. And also while updating resource.
	 * If resource already exits not want to append to the object.
	 */
	private void appendResources(JSONObject json, JSONArray resourcesArray, List<String> resourceHeaderList) {
		// This is the array inside json, so entries added to it are written back with that object.
		JSONArray resources = json.optJSONArray(body);
		JSONArray appendResources = new JSONArray();
		// Identity uses the first two header names, for example ResourceType and ResourceId.
		String resourceType = getKeyFromHeader(resourceHeaderList.get(0));
		String resourceId = getKeyFromHeader(resourceHeaderList.get(1));
		for (Object object : resourcesArray) {
			JSONObject resourceObj = (JSONObject) object;
			boolean exists = false;
			JSONObject resource = new JSONObject();
			for (Object obj : resources) {
				resource = (JSONObject) obj;
				// Two entries are the same resource when the values under the first two keys
				// match ignoring case.
				if (resource.optString(resourceType).equalsIgnoreCase(resourceObj.optString(resourceType))
						&& resource.optString(resourceId).equalsIgnoreCase(resourceObj.optString(resourceId)))
					exists = true;
			}
			// New entries are compared only with the stored ones, so two equal entries inside
			// resourcesArray are both appended.
			if (!exists)
				appendResources.put(object);
		}
		if (appendResources.length() > 0)
			for (Object object : appendResources)
				resources.put(object);
	}

	/* Method to prepare list of attributes for each enquiry based on screens */
	private void saveAttributes(List<String> resourceHeaderList, List<String> detailsList) {
		String attribsName = "";
		JSONArray attributes = new JSONArray();
		/* Attribute details start at index 4, after the resource details. */
		for (int i = 4; i < detailsList.size(); i++) {
			String fieldDetails = detailsList.get(i);
			// Field j of every value belongs to attribute j; for example header "Name" with
			// "acct#&#bal", then header "Required" with "true#&#false", gives
			// [{Name:acct,Required:true},{Name:bal,Required:false}].
			List<String> fields = Arrays.asList(fieldDetails.split(svDelimiter));
			JSONObject attribsObject = new JSONObject();
			for (int j = 0; j < fields.size(); j++) {
				// Blank fields are skipped, and split drops trailing empty fields, so an attribute
				// can lack some keys.
				if (!StringUtils.isBlank(fields.get(j))) {
					/*
					 * If an attribute already exists at this position, the field is added to it;
					 * otherwise a new attribute is started
					 */
					if (attributes.length() > 0 && attributes.opt(j) != null) {
						/* Prepare boolean values to array */
						if (fields.get(j).equalsIgnoreCase("true") || fields.get(j).equalsIgnoreCase("false"))
							attributes.getJSONObject(j).put(getKeyFromHeader(resourceHeaderList.get(i)),
									fields.get(j).equalsIgnoreCase("true"));
						else {
							/* Prepaing enum values as array */
							if (resourceHeaderList.get(i).equalsIgnoreCase("options")) {
								// The header is compared to "options" ignoring case; "A_B" becomes
								// [{"id":"A"},{"id":"B"}], and a value made only of underscores
								// gives null, so the key is left out.
								JSONArray enumArray = getEnumValues(fields.get(j));
								if (enumArray != null)
									attributes.getJSONObject(j).put(getKeyFromHeader(resourceHeaderList.get(i)),
											enumArray);
							} else
								attributes.getJSONObject(j).put(getKeyFromHeader(resourceHeaderList.get(i)),
										fields.get(j));
						}
					} else {
						attribsObject = new JSONObject();
						/* Prepare boolean values to array */
						if (fields.get(j).equalsIgnoreCase("true") || fields.get(j).equalsIgnoreCase("false"))
							attribsObject.put(getKeyFromHeader(resourceHeaderList.get(i)),
									fields.get(j).equalsIgnoreCase("true"));
						else {
							/* Prepare enum values to array */
							if (resourceHeaderList.get(i).equalsIgnoreCase("options")) {
								JSONArray enumArray = getEnumValues(fields.get(j));
								if (enumArray != null)
									attribsObject.put(getKeyFromHeader(resourceHeaderList.get(i)), enumArray);
							} else
								attribsObject.put(getKeyFromHeader(resourceHeaderList.get(i)), fields.get(j));
						}
						/* Adding final object to array */
						attributes.put(attribsObject);
					}
				}
			}
		}
		// The file name comes from the first two row values, so "ACCOUNT" and "A1" give
		// "Account_A1".
		for (int i = 0; i < 2; i++) {
			String name = detailsList.get(i).toLowerCase();
			/* preparing file name */
			if (attribsName.equalsIgnoreCase(""))
				attribsName += StringUtils.capitalize(name);
			else
				attribsName += "_" + (StringUtils.capitalize(name));
		}
		// ENQUIRY rows override that name, which is why parseJson saves only one of them per
		// reply.
		if (detailsList.get(0).equalsIgnoreCase("ENQUIRY"))
			attribsName = "Enquiry_All";
		saveAttributesToDirectory(attributes, attribsName);
	}

	/*
	 * Preparing each Array to json object values. So wont confuse like separate
	 * values
	 */
	private JSONArray getEnumValues(String enums) {
		String[] enumValues = enums.split("_");
		JSONArray enumArray = new JSONArray();
		for (int e = 0; e < enumValues.length; e++) {
			JSONObject enumObj = new JSONObject();
			enumObj.put("id", enumValues[e]);
			enumArray.put(enumObj);
		}
		if (enumArray.length() > 0)
			return enumArray;
		return null;
	}

	/* Preparing all keys without any space. To parse */
	private String getKeyFromHeader(String resourceHeader) {
		return resourceHeader.replaceAll(" ", "");
	}

	/**
	 * Writes fileDir/attributes/<name>.json, replacing any earlier file of that name; a failed
	 * write is logged but does not change failureCount.
	 */
	private void saveAttributesToDirectory(JSONArray attributesArray, String fileName) {
		JSONObject attribs = new JSONObject();
		attribs.put(body, attributesArray);
		getFileDirectory();
		File file = new File(
				fileDir + File.separator + "attributes" + File.separator + fileName + ".json");
		try {
			FileUtils.write(file, attribs.toString());
			logger.info("Saved attribute:" + fileName);
			attributeCount++;
		} catch (IOException e) {
			logger.error("Attribute not saved:" + fileName);
		}
	}

	/* Matching configured resources according to endpoints */
	public static Set<Object> getUrisToDownload(Set<Object> configuredUris, String key) {
		// Returns a new set holding the original key objects; the input set is not changed.
		Set<Object> downloadUris = new HashSet<Object>();
		for (Object object : configuredUris) {
			String uri = object.toString();
			if (uri.startsWith(key + "-"))
				downloadUris.add(object);
		}
		return downloadUris;
	}

	private String getRouteId(String key, Map<String, Endpoint> endMap, Set<String> endpoints) {
		String routeId = null;
		// Scans every endpoint of the context and stops at the first that matches; endpoints
		// without a URI are skipped.
		for (String endpoint : endpoints) {
			if (endMap.get(endpoint).getEndpointUri() == null)
				continue;
			EndpointConfiguration epConfig = endMap.get(endpoint).getEndpointConfiguration();
			String scheme = (String) epConfig.getParameter("scheme");
			String component = (String) epConfig.getParameter("component");
			String authority = (String) epConfig.getParameter("authority");
			// Colons are removed from the authority before it is compared with "get".
			authority = authority != null ? authority.replaceAll(":", "") : authority;
			if (!StringUtils.isBlank(authority) && authority.equalsIgnoreCase("get")) {
				if ((scheme != null && scheme.equalsIgnoreCase("rest"))
						|| (component != null && component.equalsIgnoreCase("servlet"))) {
					// One leading and one trailing slash are trimmed from the configured path so
					// its segments line up with the formatted endpoint path.
					key = key.startsWith("/") ? key.substring(1) : key;
					key = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
					String uri = getUri(epConfig);
					String[] uriParts = uri.split("/");
					String[] confUrlParts = key.split("/");
					boolean matches = false;
					int matchCount = 0;
					// A match needs the same number of segments and an equal first segment; for
					// endpoint "accounts/{id}" and path "accounts/A1", headers gets id=A1 and
					// matchCount reaches 2.
					if (uriParts.length == confUrlParts.length
							&& uriParts[0].equalsIgnoreCase(confUrlParts[0])) {
						for (int i = 0; i < uriParts.length; i++) {
							String part = uriParts[i];
							// The raw path keeps braces percent-encoded as %7B and %7D, so both
							// forms are treated as parameters and the name between them is used as
							// the header key.
							if (part.startsWith("%7B") && part.endsWith("%7D")) {
								headers.put(part.substring(3, part.length() - 3), confUrlParts[i]);
								matchCount++;
							} else if (part.startsWith("{") && part.endsWith("}")) {
								headers.put(part.substring(1, part.length() - 1), confUrlParts[i]);
								matchCount++;
							} else if (part.equalsIgnoreCase(confUrlParts[i])) {
								matches = true;
								matchCount++;
							}
						}
					}
					// Every segment must match and at least one must be a literal, so a path made
					// only of parameters never matches.
					if (matches && matchCount == uriParts.length) {
						routeId = (String) epConfig.getParameter("routeId");
						break;
					} else {
						// Throws away the values captured from a failed match so they are not sent
						// to another route.
						headers = new HashMap<String, Object>();
						routeId = null;
					}
				}
			}
		}
		return routeId;
	}

	private String getUri(EndpointConfiguration epConfig) {
		// The raw path is used, which is why getRouteId also checks encoded braces.
		String uri = epConfig.getURI().getRawPath();
		uri = formatUri(uri);
		return uri;
	}

	/**
	 * For example "/api/:accounts//{id}/" becomes "api/accounts/{id}": one leading slash dropped,
	 * all colons removed, double slashes collapsed and one trailing slash dropped.
	 */
	public String formatUri(String uri) {
		int index = 0;

		if (uri.startsWith("/")) {
			index = uri.indexOf("/") + 1;
			index = index == -1 ? 0 : index;
			uri = uri.substring(index);
		} else
			index = 0;
		uri = uri.replaceAll(":", "");
		uri = uri.replaceAll("//", "/");
		uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		return uri;
	}

	/**
	 * Returns 0 when the object has an "error" key; otherwise it reads total_size from a header
	 * object, or from the first element of a header array, and defaults to 0.
	 */
	private int getBodySize(JSONObject json) {
		int length = 0;
		if (json.has("error"))
			return 0;
		if (json != null && json.length() > 0) {
			if (json.has("header")) {
				if (json.get("header") instanceof JSONObject && json.getJSONObject("header").has("total_size"))
					length = json.getJSONObject("header").getInt("total_size");
				else if (json.get("header") instanceof JSONArray
						&& json.getJSONArray("header").getJSONObject(0).has("total_size"))
					length = json.getJSONArray("header").getJSONObject(0).getInt("total_size");
			}
		}
		return length;
	}

	/**
	 * Copies the directory from the properties only while fileDir is blank.
	 */
	private void getFileDirectory() {
		if (StringUtils.isBlank(fileDir)) {
			fileDir = properties.getFileObject().getFileDir();
		}
	}

	private File getFile(String routeId) {
		String filePath = null;
		if (StringUtils.isBlank(fileDir)) {
			getFileDirectory();
		}
		// The file name is the property value stored under "download-" plus the path, so
		// "accounts/ENQUIRY" reads the key "download-accounts/ENQUIRY".
		filePath = fileDir + File.separator + properties.getProperty("download-" + routeId) + ".json";
		File tmpfile = new File(filePath);
		File file = null;
		try {
			file = new File(tmpfile.getCanonicalPath());
		} catch (IOException e) {
			logger.error("cannot create a file in path:" + filePath);
		}
		return file;
	}

	public JsonProperties getProperties() {
		return properties;
	}

	public void setProperties(JsonProperties properties) {
		this.properties = properties;
	}

	public ApplicationContextProvider getApplicationContextProvider() {
		return applicationContextProvider;
	}

	public void setApplicationContextProvider(ApplicationContextProvider applicationContextProvider) {
		this.applicationContextProvider = applicationContextProvider;
	}
}
