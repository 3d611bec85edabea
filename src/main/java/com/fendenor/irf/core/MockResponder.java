/*
 * Serves canned JSON responses for a Camel route. process reads the route's mock definition from
 * the classpath; when that definition names a reference file, each field is filled from the
 * request, from allowed values in the file, or from generated random data. getResponsemap walks
 * the definition recursively and moves any headerData value into headerFieldmap, which
 * getHeaderJson then copies into the response header, so the body must be built before the header.
 * headerFieldmap and reference are instance fields overwritten on every call.
 */
package com.fendenor.irf.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.FileHelper;
import com.fendenor.irf.util.camel.CamelHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

/**
 * MockResponder is to load the mock data from the existing mockdata json file
 * and generate the data using the json file and from request if data given in
 * request then replacing the formdata with mock data
 */

public class MockResponder implements Processor {

	private final Logger logger = LoggerFactory.getLogger(MockResponder.class);
	private String basePath = "../irf-config/";
	private String reference = "";
	private Map<String, Object> headerFieldmap;

	/**
	 * A mockFiles subdirectory is always appended, so the value passed should be its parent
	 * directory; the default used without this setter has no such suffix.
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath + File.separator + "mockFiles";
	}

	public String getBasePath() {
		return basePath;
	}

	// exchange which will store the request and return the exchange which
	// generates response
	@Override
	public void process(Exchange exchange) {
		try {

			String method = (String) exchange.getIn().getHeader(Exchange.HTTP_METHOD);
			// mockTarget names a definition file under services/ on the classpath; its optional
			// ref key names a data file in basePath, and ref is removed so it is not emitted as a
			// field.
			String path = (String) exchange.getProperty("mockTarget");

			Map<String, Object> map = new LinkedHashMap<>();
			headerFieldmap = new HashMap<>();
			JsonNode json = null;

			if (json == null) {
				String pathToLoad = "services/" + path;
				String mock = FileHelper.loadFromClassPath(pathToLoad);

				if (mock == null) {
					JSONObject tmp = new JSONObject();
					tmp.put("error", "Could not locate mock data at: " + pathToLoad);

					exchange.getOut().setBody(JSONHelper.convertToJackson(tmp));
					exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 404);

					return;
				}

				JSONObject mockFields = new JSONObject(mock);
				reference = mockFields.has("ref") ? mockFields.get("ref").toString() : "";
				mockFields.remove("ref");

				if (!reference.isEmpty() && reference.length() > 0) {
					String mockfile = loadMockFile(basePath + File.separator + reference + ".json");

					if (mockfile == null) {
						JSONObject tmp = new JSONObject();
						tmp.put("error", "Could not locate mock file at:" + basePath + File.separator
								+ reference + ".json");

						exchange.getOut().setBody(JSONHelper.convertToJackson(tmp));
						exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 404);
						return;
					}

					if (new JSONObject(mockfile).length() < 1) {
						JSONObject tmp = new JSONObject();
						tmp.put("error", "No entries found in mock file at:" + basePath + File.separator
								+ reference + ".json");

						exchange.getOut().setBody(JSONHelper.convertToJackson(tmp));
						exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 404);
						return;
					}
					JSONObject mockJsonData = new JSONObject(mockfile);
					JSONObject mockObject = new JSONObject();
					// For GET every incoming header serves as request data, so a header whose name
					// matches a field overrides its mock value. append stores the map inside a
					// JSON array, so GET bodies are one-element arrays while the other methods put
					// a plain object.
					if (method.equals("GET")) {
						Map<String, Object> queryHeaders = exchange.getIn().getHeaders();
						map = getResponsemap(mockJsonData, mockFields, queryHeaders);
						mockObject.append("body", map);
					}
					if (method.matches("POST|PUT|DELETE")) {

						Map<String,Object> response = new LinkedHashMap<>();
						if(CamelHelper.getBodyAsString(exchange.getIn())!=null) {
							JSONObject all = new JSONObject(CamelHelper.getBodyAsString(exchange.getIn()));
							JSONObject body = all.optJSONObject("body");
							// Only the body member of the request JSON is used; when it or the
							// whole payload is missing, request data is null and every field comes
							// from the mock sources.
							response = body != null ? new ObjectMapper().readValue(body.toString(), LinkedHashMap.class) : null;
						}else {
							response =null;
						}
						
						map = getResponsemap(mockJsonData, mockFields, response);
						mockObject.put("body", map);
					}
					JSONObject header = getHeaderJson(method);

					mockObject.put("header", header);
					json = JSONHelper.convertToJackson(mockObject);
				} else {
					// Without a ref, the definition is returned as written, with no header and no
					// random values.
					json = JSONHelper.convertToJackson(mockFields);
				}
			}
			exchange.getOut().setBody(json);

		} 
		catch (JsonProcessingException e) {
			logger.error(2001, "Error while parsing the json file ,", e);
		}
		catch (IOException e) {
			logger.error(5008, "Unexpected Error occurred : ,", e);
		}

	}

	private String loadMockFile(String path) {

		String mockfile = "";
		// The classpath branch applies only when basePath was set with a classpath: prefix; the
		// file branch rebuilds its path from basePath and reference instead of using the argument.
		if (path.startsWith("classpath:")) {
			String pathToread = path.substring("classpath:".length());
			try {
				mockfile = FileHelper.loadFromClassPath(pathToread);
			} catch (Exception e) {
				logger.error(1003, "Can't load mock file from," + path, e);
			}
		} else {
			mockfile = FileHelper.loadFromFile(basePath + File.separator + reference + ".json");
		}
		return mockfile;
	}

	/*
	 * get value from mock data using allowed -value from json file
	 */
	private String getValueFromMockdata(JSONObject mockJsonData, String fieldName) {
		Random random = new Random();

		// The entry must be an object with allowed_values; its text is split on commas and one
		// piece chosen at random with brackets and parentheses stripped, so (X,Y) yields X or Y.
		JSONObject json = (JSONObject) mockJsonData.get(fieldName);
		String[] values = json.get("allowed_values").toString().split(",");
		int index = random.nextInt(values.length);
		String value = values[index].replaceAll("[\\[\\]\\(\\)]", "");
		return value;

	}

	/*
	 * getResponsemap from mock data and request data
	 */
	private Map<String, Object> getResponsemap(JSONObject mockJsonData, JSONObject mockFields,
			Map<String, Object> requestdata) {
		Map<String, Object> map = new LinkedHashMap<>();
		Set<String> fieldNames = mockFields.keySet();
		for (String fieldName : fieldNames) {
			Object value = "";
			// Nested objects recurse with the same request data, so request keys match field names
			// at any depth.
			if (mockFields.optJSONObject(fieldName) != null) {
				Map<String, Object> mock = getResponsemap(mockJsonData, mockFields.optJSONObject(fieldName),requestdata);

				map.put(fieldName, mock);
			} else if (mockFields.optJSONArray(fieldName) != null && (requestdata==null || !requestdata.containsKey(fieldName))) {
				List<Object> list = new ArrayList<>();
				for (Object singleJsonObject : mockFields.optJSONArray(fieldName)) {

					list.add(getResponsemap(mockJsonData, (JSONObject) singleJsonObject, requestdata));
				}
				map.put(fieldName, list);

			} else {
				{
					if (requestdata != null && requestdata.containsKey(fieldName)) {
						value = requestdata.get(fieldName);

					} else {
						// If the data file has the field but not as an object, the value stays an
						// empty string.
						if (mockJsonData.has(fieldName)) {

							if (mockJsonData.get(fieldName) instanceof JSONObject) {
								value = getValueFromMockdata(mockJsonData, fieldName);
							}
						} else {

							// Strings are treated as type keywords and other values are copied.
							// With {"id":"number","name":"Bob"} and neither field in the request
							// or data file, id becomes six random digits and name stays Bob.
							value = mockFields.get(fieldName) instanceof String ? generateRandomValue(mockFields.getString(fieldName)) : mockFields.get(fieldName);

				
						}

					}
			
					map.put(fieldName, value);
				}
			}
			// headerData found at any depth is moved out of the body into headerFieldmap; a later
			// one overwrites an earlier one.
			if (map.get("headerData") != null) {
				headerFieldmap.put("headerData", map.get("headerData"));
				map.remove("headerData");
			 
			}
		}
		return map;
	}

	/*
	 * generate the random data based on data type like string, number, amount, datetime and boolean
	 */
	private String generateRandomValue(String datatype) {
		String val = "";
		Random r = new Random();

		// Matching ignores case, so a literal value like String still counts as a keyword; unknown
		// strings reach default and are returned unchanged.
		switch (datatype.toLowerCase()) {
		case "string":
			val = RandomStringUtils.randomAlphanumeric(12).toUpperCase();
			break;
		case "number":
			val = RandomStringUtils.randomNumeric(6).toUpperCase();
			break;
		case "amount":
			// nextFloat lies in [0,1), giving an amount from 100 up to but not including 10000.
			float random = 100 + r.nextFloat() * (10000 - 100);
			val = String.valueOf(random);
			break;
		case "datetime":

			val = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());

			break;
		case "boolean":
			val = Boolean.toString(r.nextBoolean());
			break;
			 default:
			 return datatype;
			    
		}
		return val;

	}

	
	/*
	 * build the response header with random audit timings and method specific info
	 */
	private JSONObject getHeaderJson(String method) {

		Random r = new Random();

		JSONObject headerMap = new JSONObject();
		Map<String, Object> mapper = new LinkedHashMap<>();
		mapper.put("T24_time", r.nextInt(90));
		mapper.put("parse_time", r.nextInt(40) + 5);

		headerMap.put("audit", mapper);

		// GET is compared ignoring case here but matched exactly in process; the paging values are
		// fixed strings.
		if (method.equalsIgnoreCase("GET")) {
			headerMap.put("page_size", "50");
			headerMap.put("total_size", "1");
			headerMap.put("page_start", "1");
		}

		if (method.matches("POST|PUT|DELETE")) {
			headerMap.put("status", "success");
			headerMap.put("transactionStatus", "Live");
		}
		if (headerFieldmap != null && headerFieldmap.size() > 0) {
			headerMap.put("data", headerFieldmap.get("headerData"));
		}

		return headerMap;

	}

	
}
