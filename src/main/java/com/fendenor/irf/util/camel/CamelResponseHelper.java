/*
 * Builds the JSON bodies and HTTP headers of Camel responses. It covers a success envelope of body
 * and header, and several error envelopes: plain, enquiry, business, bulk business, version and
 * override. The builders that take an exchange assemble org.json objects, convert them to a
 * Jackson tree through JSONHelper, and install a fresh DefaultMessage as the exchange's out
 * message with a CamelHttpResponseCode header. Most error builders also log the message, record a
 * metric, and read the exchange properties recordid and api_group. Business errors in a nested
 * JSON body are flattened by geterrormap into path-to-message pairs, which handleOFSErrorScenarios
 * then maps to coded field details.
 */
package com.fendenor.irf.util.camel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.monitoring.IRISFendenorMonitor;
import com.fendenor.irf.monitoring.MonitorFactory;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.audit.AuditData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.impl.DefaultMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamelResponseHelper {

	private static final Logger logger = LoggerFactory.getLogger(CamelResponseHelper.class);

	/**
	 * Shared monitor that records an error metric with the exchange, status code and message on
	 * each path that calls logMetricError.
	 */
	private static IRISFendenorMonitor irisFendenorMonitor = MonitorFactory.getIrisFendenorMonitor(CamelResponseHelper.class);
	/**
	 * Compared with the exchange property api_group. When they are equal, a business error whose
	 * message carries MISSING or MANDATORY collapses into a single 404 not-found error.
	 */
	public static final String api_submission_group = "SUBMISSION";
	/**
	 * Used as the log text when Jackson conversion fails. It is also the JSON key of the fallback
	 * error object built when no structured error is available, giving an object of the form
	 * CRH-001 text mapped to msg.
	 */
	public static final String ERROR_UNABLE_TO_PROCESS_JSON = "CRH-001, Unable to parse JSON response";

	/**
	 * Wraps body and header as an object with body and header keys and status 200. Body may be any
	 * value org.json accepts, so the JSONArray and JSONObject overloads below simply delegate
	 * here.
	 */
	public static void createResponseFromObjectAndHeader(Object body,
			JSONObject header, Exchange exchange)
			throws JsonProcessingException, IOException {

		JSONObject response = new JSONObject();
		Message out = new DefaultMessage(exchange.getContext());
		response.put("body", body);
		response.put("header", header);
		// The 200 header is set before conversion, but the message is installed only on success;
		// on failure it is dropped and a 500 error response replaces it.
		out.setHeader("CamelHttpResponseCode", 200);
		JsonNode jacksonResponse = null;
		// Conversion errors are logged rather than thrown, which leaves jacksonResponse null so
		// the branch below can answer with an error instead.
		try {
			jacksonResponse = JSONHelper.convertToJackson(response);
		} catch (JsonProcessingException e) {
			logger.error(2005, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
		} catch (IOException e) {
			logger.error(5008, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
		}
		if(jacksonResponse == null)
		{
			createErrorResponse(exchange, ERROR_UNABLE_TO_PROCESS_JSON, 500);
		}
		else
		{
			out.setBody(jacksonResponse);
			exchange.setOut(out);
		}
	}

	public static void createResponseFromBodyAndHeader(JSONArray body,
			JSONObject header, Exchange exchange)
			throws JsonProcessingException, IOException {
		createResponseFromObjectAndHeader(body, header, exchange);
	}

	public static void createResponseFromBodyAndHeader(JSONObject body,
			JSONObject header, Exchange exchange)
			throws JsonProcessingException, IOException {
		createResponseFromObjectAndHeader(body, header, exchange);
	}

	/**
	 * The header holds only the audit JSON. Audit is dereferenced without a null check here,
	 * unlike in the error builders that check for it.
	 */
	public static void createResponseFromBodyAndAudit(JSONObject body,
			AuditData audit, Exchange exchange)
			throws JsonProcessingException, IOException {

		JSONObject header = new JSONObject();
		header.put("audit", audit.toJSON());
		createResponseFromObjectAndHeader(body, header, exchange);
	}

	public static void createResponseFromBodyAndAudit(JSONArray body,
			AuditData audit, Exchange exchange)
			throws JsonProcessingException, IOException {

		JSONObject header = new JSONObject();
		header.put("audit", audit.toJSON());
		createResponseFromObjectAndHeader(body, header, exchange);
	}

	/**
	 * Delegates with languageSpecificError set to false, so the body stays a Jackson tree.
	 */
	public static void createErrorResponse(Exchange exchange, String msg,
			int httpresponsecode) throws JsonProcessingException, IOException {
		createErrorResponse(exchange, msg, httpresponsecode, false);
	}

	/**
	 * Produces an error object holding the message and a header with status failed, sent with the
	 * given status code. With languageSpecificError the body is the serialized JSON string rather
	 * than a JsonNode. Conversion exceptions propagate to the caller here.
	 */
	public static void createErrorResponse(Exchange exchange, String msg,int httpresponsecode, boolean languageSpecificError) throws JsonProcessingException, IOException{
	    Message out = new DefaultMessage(exchange.getContext());
		logger.error(msg);
		irisFendenorMonitor.logMetricError(exchange,httpresponsecode,msg);
		final JSONObject response = new JSONObject();
		final JSONObject header = new JSONObject();
		final JSONObject error = new JSONObject();
		error.put("message", msg);
		header.put("status", "failed");
		response.put("error", error);
		response.put("header", header);
		if (languageSpecificError) {
			out.setBody(JSONHelper.convertToJackson(response).toString());
		} else {
			out.setBody(JSONHelper.convertToJackson(response));
		}
		out.setHeader("CamelHttpResponseCode", Integer.valueOf(httpresponsecode));
		out.setHeader("content-type", "application/json");
		exchange.setOut(out);

	}

	/**
	 * Returns the header (audit only when non-null, plus status failed) and the error JSON of an
	 * Error built from type, code and message, without touching any exchange.
	 */
	public static JSONObject createEnquiryErrorObject(String msgcode, String msg, AuditData audit, String type){
		final Error syserrorobj = new Error(type, msgcode, msg);
		final JSONObject error = syserrorobj.getJsonObject();
		final JSONObject response = new JSONObject();
		final JSONObject header = new JSONObject();
		if (audit!=null){
		    header.put("audit", audit.toJSON());
		}
		header.put("status", "failed");
		response.put("error", error);
		response.put("header", header);
		return response;
	}
	public static void createEnquiryErrorResponse(Exchange exchange, int httpresponsecode,String msgcode,String msg, AuditData audit, String type) throws JsonProcessingException, IOException{
		createEnquiryErrorResponse(exchange, httpresponsecode, msgcode, msg, audit,  type, false);
	}

	/**
	 * Enquiry error with a caller-chosen status code. When present, the exchange property recordid
	 * is echoed back as a response header.
	 */
	public static void createEnquiryErrorResponse(Exchange exchange, int httpresponsecode,String msgcode,String msg, AuditData audit, String type, boolean languageSpecificError) throws JsonProcessingException, IOException{

		JSONObject response = null;
		response = createEnquiryErrorObject(msgcode, msg, audit, type);

		logger.error(msg);
		irisFendenorMonitor.logMetricError(exchange,httpresponsecode,msg);
		Message out = new DefaultMessage(exchange.getContext());
		// recordid is read as a String property and URL-encoded with URLHelper.doEncode before it
		// becomes a header value.
		String recordId = (String) exchange.getProperty("recordid");
        if (recordId != null) {
            out.setHeader("recordid", URLHelper.doEncode(recordId));
        }
		JsonNode jackson = null;
		// Failures are only logged here. When jackson stays null, conversion is attempted again
		// below outside the try, so a repeated failure reaches the caller.
		try {
			jackson = JSONHelper.convertToJackson(response);
		} catch (JsonProcessingException e) {
			logger.error(2005, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
		} catch (IOException e) {
			logger.error(5008, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
		}
		if(jackson == null)
		{
			out.setBody(JSONHelper.convertToJackson(response));
			// With languageSpecificError the tree set just above is replaced by its string form,
			// because the last setBody wins.
			if (languageSpecificError) {
				out.setBody(JSONHelper.convertToJackson(response).toString());
			}
		}
		else
		{
			out.setBody(jackson);
			if (languageSpecificError) {
				out.setBody(jackson.toString());
			}
		}
		 out.setHeader("CamelHttpResponseCode",
		 Integer.valueOf(httpresponsecode));
		 out.setHeader("Content-Type", "application/json");
		exchange.setOut(out);
	}

	/**
	 * Business error built from a flat field-to-message map. The map becomes coded field details
	 * under an Error of type BUSINESS with a null code. The header gets no status field, only
	 * audit when one is given.
	 */
	public static void createBusinessErrorResponse(Exchange exchange, String msg,int httpresponsecode,Map<String, String> errors, AuditData audit) throws JsonProcessingException, IOException{
		Message out = new DefaultMessage(exchange.getContext());
		final JSONObject response = new JSONObject();
		final JSONObject header = new JSONObject();
		logger.error(msg);

		irisFendenorMonitor.logMetricError(exchange,httpresponsecode,msg);
		// For the submission case this sets CamelHttpResponseCode on exchange.getOut(). Camel's
		// getOut creates the out message when absent, so hasOut below is then true and that 404
		// travels with the copied headers.
		final ErrorFieldList errfieldList = handleOFSErrorScenarios(exchange, msg, httpresponsecode, errors);
		final Error errorobj = new Error("BUSINESS",null,errfieldList.getFieldDetailsList());
		final JSONObject error = errorobj.getJsonObject();
		if (audit!=null){
		    header.put("audit", audit.toJSON());
		}
		response.put("header", header);
		response.put("error", error);
		String recordId = (String) exchange.getProperty("recordid");
        if (recordId != null) {
            out.setHeader("recordid", URLHelper.doEncode(recordId));
        }
		// When an out message already exists, its headers, including any status code set earlier,
		// are copied onto the new message instead of setting httpresponsecode.
		if (exchange.hasOut()) {
			out.setHeaders(exchange.getOut().getHeaders());
		} else {
			out.setHeader("CamelHttpResponseCode", Integer.valueOf(httpresponsecode));
		}
		out.setBody(JSONHelper.convertToJackson(response));
		out.setHeader("Content-Type", "application/json");
		exchange.setOut(out);
	}

	public static void createBusinessErrorResponse(Exchange exchange, String msg,int httpresponsecode,JSONObject json, AuditData audit) throws JsonProcessingException, IOException{
		createBusinessErrorResponse(exchange, msg, httpresponsecode, json, audit, false);
	}
	/**
	 * Business error built from a response JSON. If json already has an error, its error and
	 * header are reused as they stand; otherwise its body is reformatted into BUSINESS errors via
	 * formatErrors. A null json yields the CRH-001 fallback object.
	 */
	public static void createBusinessErrorResponse(Exchange exchange, String msg,int httpresponsecode,JSONObject json, AuditData audit, boolean languageSpecificError) throws JsonProcessingException, IOException{
		Message out = new DefaultMessage(exchange.getContext());
		final JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();
		Object error=null;
		logger.error(msg);

		irisFendenorMonitor.logMetricError(exchange,httpresponsecode,msg);
		if(json!=null){
			if(!json.has("error"))
				error = formatErrors(exchange, msg, httpresponsecode, json);
			else{
				error=json.get("error");
				// header now refers to json's own header object, so the audit and copied fields
				// below are also written into the caller's JSON.
				header=json.getJSONObject("header");
			}

		}
		else
			error=new JSONObject().put("CRH-001, Unable to parse JSON response",msg);
		if (audit!=null){
		    header.put("audit", audit.toJSON());
		}
		response.put("header", header);
		response.put("error",error);
		// Copies id, status and uniqueIdentifier from json's header when present. json must carry
		// a header object here, or getJSONObject throws JSONException.
		if (json != null) {
			if(json.getJSONObject("header").has("id")){
				header.put("id", json.getJSONObject("header").getString("id"));
			}
			if(json.getJSONObject("header").has("status")){
				header.put("status", json.getJSONObject("header").getString("status"));
			}
			if(json.getJSONObject("header").has("uniqueIdentifier")){
				header.put("uniqueIdentifier", json.getJSONObject("header").getString("uniqueIdentifier"));
			}
		}
		String recordId = (String) exchange.getProperty("recordid");
        if (recordId != null) {
            out.setHeader("recordid", URLHelper.doEncode(recordId));
        }
		if (exchange.hasOut()) {
			out.setHeaders(exchange.getOut().getHeaders());
		} else {
			out.setHeader("CamelHttpResponseCode", Integer.valueOf(httpresponsecode));
		}
		// languageSpecificError sends the serialized string instead of the JsonNode.
		if (languageSpecificError) {
			out.setBody(JSONHelper.convertToJackson(response).toString());
		} else {
			out.setBody(JSONHelper.convertToJackson(response));
		}
		out.setHeader("Content-Type", "application/json");
		exchange.setOut(out);
	}
/**
 * Bulk variant with three cases. json with both error and body keeps all three parts; json with
 * error only keeps header and error; otherwise body must be a JSONArray of JSONObjects, and each
 * element becomes one entry of the error object. A null json gives the CRH-001 fallback.
 */
public static void createBusinessErrorResponseBulk(Exchange exchange, String msg,int httpresponsecode,JSONObject json, AuditData audit, boolean languageSpecificError) throws JsonProcessingException, IOException{
	Message out = new DefaultMessage(exchange.getContext());
	// Collects one entry per bulk request, keyed by that request's array index.
	final Map<String, Object> response = new LinkedHashMap<>();
	final JSONObject jsonResponse = new JSONObject();
	final String recordId = (String) exchange.getProperty("recordid");
	JSONObject header = new JSONObject();
	Object error=null;
	Object body=null;
	JSONArray bodyArray=null;
	JSONObject bodyJsonObject = null;
	logger.error(msg);
	irisFendenorMonitor.logMetricError(exchange,httpresponsecode,msg);
	if(json!=null){
		if (json.has("error") && json.has("body")) {
				body = json.get("body");
				error = json.get("error");
				header = json.getJSONObject("header");
				jsonResponse.put("header", header);
				jsonResponse.put("body", body);
				jsonResponse.put("error", error);
		}
		else if (json.has("error")) {
				error = json.get("error");
				header = json.getJSONObject("header");
				jsonResponse.put("header", header);
				jsonResponse.put("error", error);
		}
		else{
				// json with neither error nor body also ends up here, where json.get throws
				// JSONException for the missing body. A body that is not a JSONArray fails the
				// cast.
				body = json.get("body");
				bodyArray = (JSONArray) body;
				header = json.getJSONObject("header");
		}
	}
	else{
		error=new JSONObject().put("CRH-001, Unable to parse JSON response",msg);
		jsonResponse.put("header", header);
		jsonResponse.put("error", error);
	}
	if (audit!=null){
	    header.put("audit", audit.toJSON());
	}
	// Every non-null branch set header to json's own header object, so this removal also clears id
	// in json. The id copy further down then finds nothing to restore.
	if(json != null && json.getJSONObject("header").has("id")){
		header.remove("id");
	}
	// Only the body-only branch sets bodyArray. Example: a body holding two objects becomes an
	// error object with keys " request : 0" and " request : 1", each key including its leading
	// space.
	if(bodyArray !=null){
		for(int i=0;i<bodyArray.length();i++)
		{
			bodyJsonObject = (JSONObject) bodyArray.get(i);
			response.put(" request : "+i,bodyJsonObject );
		}
		
		jsonResponse.put("header", header);
		jsonResponse.put("error",response);
	}
	if (json != null) {
		if(json.getJSONObject("header").has("id")){
			header.put("id", json.getJSONObject("header").getString("id"));
		}
		if(json.getJSONObject("header").has("status")){
			header.put("status", json.getJSONObject("header").getString("status"));
		}
		if(json.getJSONObject("header").has("uniqueIdentifier")){
			header.put("uniqueIdentifier", json.getJSONObject("header").getString("uniqueIdentifier"));
		}
	}
	if (recordId != null) {
        out.setHeader("recordid", URLHelper.doEncode(recordId));
    } 
	// As in the other business builders, existing out headers take the place of httpresponsecode.
	if (exchange.hasOut()) {
		out.setHeaders(exchange.getOut().getHeaders());
	} else {
		out.setHeader("CamelHttpResponseCode", Integer.valueOf(httpresponsecode));
	}
	if (languageSpecificError) {
		out.setBody(JSONHelper.convertToJackson(jsonResponse).toString());
	} else {
		out.setBody(JSONHelper.convertToJackson(jsonResponse));
	}
	out.setHeader("Content-Type", "application/json");
	exchange.setOut(out);
}


	/**
	 * Expects json to have a body, since json.get throws JSONException otherwise. An object body
	 * gives one BUSINESS error, an array gives an array of them, and anything else gives the
	 * CRH-001 fallback object.
	 */
	public static Object formatErrors(Exchange exchange, String msg, int httpresponsecode, JSONObject json) {
		
		Object errorJson = json.get("body");
		
		return handleArrayAndJsonobjects(exchange,msg,httpresponsecode,errorJson);
	}

	private static Object handleArrayAndJsonobjects(final Exchange exchange, String msg,
			int httpresponsecode, Object errorJson) {
		Object error;
		final JSONObject json =new JSONObject();
		if (errorJson instanceof JSONObject) {
			error = constructErrorObject(exchange, msg, httpresponsecode, (JSONObject) errorJson);
			return error;
		} else if (errorJson instanceof JSONArray) {
			JSONArray errorArray = (JSONArray) errorJson;
			JSONArray formattedErrorArray = new JSONArray();
			// Each array element is cast to JSONObject, so an array of strings or numbers raises
			// ClassCastException.
			for (int i =0; i <errorArray.length(); i++ ) {
				JSONObject errJsonObject = (JSONObject) errorArray.get(i);
				final JSONObject errorRec = constructErrorObject(exchange, msg, httpresponsecode, errJsonObject);
				formattedErrorArray.put(errorRec);
			}
			return formattedErrorArray;
		}
		
		json.put("CRH-001, Unable to parse JSON response",msg);
		return json;
	}

	/**
	 * Flattens one error object into path keys with geterrormap, starting from an empty prefix,
	 * then maps them to coded fields. Example: field containing name: missing value flattens to
	 * fieldname mapped to missing value, which gets code T24-001.
	 */
	private static JSONObject constructErrorObject(Exchange exchange, String msg, int httpresponsecode,JSONObject errorJson) {
		final Map<String, String> errors = new HashMap<String, String>();
		geterrormap(errorJson, errors, "");
		final ErrorFieldList errfieldList = handleOFSErrorScenarios(exchange, msg, httpresponsecode, errors);
		final Error errorobj = new Error("BUSINESS",null,errfieldList.getFieldDetailsList());
		return errorobj.getJsonObject();
	}

	/**
	 * Override response: a header with id, status failed and optional audit, plus the override
	 * JSON from Overrides. No logging or metric call happens on this path.
	 */
	public static void createOverrideResponse(Exchange exchange, List<OverrideModel> overrides, int httpresponsecode,String id,AuditData audit) throws JsonProcessingException, IOException{
		Message out = new DefaultMessage(exchange.getContext());
		final JSONObject response = new JSONObject();
		final JSONObject header = new JSONObject();
		header.put("id", id);
		header.put("status", "failed");
		if (audit!=null){
		    header.put("audit", audit.toJSON());
		}
		JSONObject overridedetails = null;
		final Overrides overrideObj = new Overrides(overrides);
		overridedetails = overrideObj.getJsonObject();
		response.put("header", header);
		response.put("override",overridedetails);
		out.setBody(JSONHelper.convertToJackson(response));
	    out.setHeader("CamelHttpResponseCode", Integer.valueOf(httpresponsecode));
	    out.setHeader("Content-Type", "application/json");
	    exchange.setOut(out);
	}



	/**
	 * Builds one FieldDetails per map entry. When the submission scenario returns a non-zero code,
	 * its single 404 field replaces all the entries and that code is pushed onto the exchange's
	 * out message.
	 */
	private static ErrorFieldList handleOFSErrorScenarios(Exchange exchange, String msg, int httpresponsecode, Map<String,String> errors) {
		final ErrorFieldList errorList = new ErrorFieldList();
		final ErrorFieldList subTypeList = handleSubmissionAPItypeScenario(exchange, msg, httpresponsecode, errors);
		if(subTypeList!=null && subTypeList.getHttpResponseCode()!=0){
			exchange.getOut().setHeader("CamelHttpResponseCode", subTypeList.getHttpResponseCode());
			return subTypeList;
		}
		final Iterator<Map.Entry<String, String>> iter = errors.entrySet().iterator();
		while(iter.hasNext()){
			final FieldDetails field = new FieldDetails();
			final Map.Entry<String, String> pair = iter.next();
			final String errorfield = pair.getKey();
			final String errordesc = pair.getValue();
			// Keys containing t24-field-errors are left without a field name, so only the message
			// and code are set.
			if(!errorfield.contains("t24-field-errors")) {
				field.setFieldname(errorfield);
			}
				
			field.setMessage(errordesc);
			// Matching is case-insensitive and checked in order, so a message with both phrases,
			// such as Missing record not found, gets T24-001.
			if(errordesc.toLowerCase().contains("missing"))
				field.setCode("T24-001");
			else if (errordesc.toLowerCase().contains("not found"))
				field.setCode("T24-002");
			else
				field.setCode("T24-000");
			errorList.getFieldDetailsList().add(field);
		}
		return errorList;
	}
	
	/**
	 * Applies only when api_group is SUBMISSION; a null property is treated as empty so equals
	 * cannot fail. The first entry whose message contains MISSING or MANDATORY (case-sensitive)
	 * returns a one-field list for recordId with code T24-002 and HTTP 404. Otherwise null means
	 * the regular mapping applies.
	 */
	private static ErrorFieldList handleSubmissionAPItypeScenario(final Exchange exchange, String msg,int httpresponsecode,Map<String, String> errors){
		String apiGroup = exchange.getProperty("api_group",String.class);
		if(apiGroup==null){
			apiGroup="";
		}
		if(apiGroup.equals(api_submission_group)){
			final Iterator<Map.Entry<String, String>> iter = errors.entrySet().iterator();
			while(iter.hasNext()){
				final Map.Entry<String, String> pair = iter.next();
				final String errordesc = pair.getValue();
				if(errordesc.contains("MISSING") || errordesc.contains("MANDATORY")){
					final ErrorFieldList errorList = new ErrorFieldList();
					final FieldDetails field = new FieldDetails();
					field.setFieldname("recordId");
					field.setCode("T24-002");
					field.setMessage("No records matched");
					errorList.getFieldDetailsList().add(field);
					errorList.setHttpResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
					return errorList;
				}
			}
		}
		return null;
	}

	// Flattens nested error objects and arrays into field-path -> message entries
	public static void geterrormap(JSONObject object, Map<String, String> map,String errorName) throws JSONException {
		// Keys are appended to the prefix with no separator, and array positions are added as [i].
		// Example: items holding one object with amount: bad produces items[0]amount mapped to
		// bad, and a containing b: 1 produces ab mapped to 1. Array elements must be JSONObjects.
		final Iterator<String> keysItr = object.keys();
	    while (keysItr.hasNext()) {
	        final String key = keysItr.next();
	        final Object value = object.get(key);

	        if (value instanceof JSONObject) {
	            geterrormap((JSONObject) value, map,errorName + key);
	        } 
	        else if (value instanceof JSONArray) {
	        	final JSONArray arrValue = (JSONArray) value;
	        	for (int i = 0; i < arrValue.length(); i++) {
	                final Object arrayValue = arrValue.get(i);
	                final String tmp = errorName;
	                // errorName is extended only for this element's recursion and restored
	                // afterwards, so sibling elements and later keys keep the outer prefix.
	                errorName = errorName + key + "[" + i +"]";
	                geterrormap((JSONObject) arrayValue, map,errorName);
	                errorName = tmp;
				}
	        }
	      else {
	        	// Leaf values, numbers and booleans included, are stored through String.valueOf. A
	        	// repeated path overwrites the earlier entry; for example, a top-level ab and a
	        	// nested a.b both map to ab.
	        	map.put(errorName + key, String.valueOf(value));
	        }
	    }
	}
	
	
	/**
	 * Version error: the Error is wrapped in an errorDetails array, with type set on the outer
	 * error object. recordid is partly URL-decoded first, so A%2FB is written to header.id as A/B
	 * and then re-encoded for the recordid header.
	 */
	public static void createVersionErrorResponse(Exchange exchange, int httpresponsecode,String msgcode,String msg, AuditData audit, String type) throws JsonProcessingException, IOException{


		JSONObject response = null;
		response = createVersionErrorObject(msgcode, msg, audit, type);

		logger.error(msg);
		irisFendenorMonitor.logMetricError(exchange,httpresponsecode,msg);
		Message out = new DefaultMessage(exchange.getContext());
		String recordId = (String) exchange.getProperty("recordid");
        if (recordId != null) {
        	recordId = recordId.replaceAll("%2F", "/");
        	recordId = recordId.replaceAll("%2f", "/");
        	// Four backslashes appear in the source because replaceAll treats backslash as an
        	// escape in the replacement, which yields one literal backslash.
        	recordId = recordId.replaceAll("%5C", "\\\\");
        	recordId = recordId.replaceAll("%5c", "\\\\");
        	response.getJSONObject("header").put("id", recordId);
            out.setHeader("recordid", URLHelper.doEncode(recordId));
        }
		JsonNode jackson = null;
		try {
			jackson = JSONHelper.convertToJackson(response);
		} catch (JsonProcessingException e) {
			logger.error(2005, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
		} catch (IOException e) {
			logger.error(5008, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
		}
		if(jackson == null)
		{
			out.setBody(JSONHelper.convertToJackson(response));
		}
		else
		{
			out.setBody(jackson);
		}
		 out.setHeader("CamelHttpResponseCode",
		 Integer.valueOf(httpresponsecode));
		 out.setHeader("Content-Type", "application/json");
		exchange.setOut(out);
	}

	public static void createVersionErrorResponse(Exchange exchange, int httpresponsecode, String msgcode,
		String transactionId, String transactionStatus, String msg, AuditData audit, String type)
			throws JsonProcessingException, IOException {
		createVersionErrorResponse(exchange, httpresponsecode, msgcode, transactionId, transactionStatus, msg, audit, type, false);
	}

	/**
	 * Like the six-argument form, except that when recordid is absent a non-empty transactionId
	 * becomes header.id, and a non-empty transactionStatus is added to the header.
	 * languageSpecificError switches the body to its string form.
	 */
	public static void createVersionErrorResponse(Exchange exchange, int httpresponsecode, String msgcode,
		String transactionId, String transactionStatus, String msg, AuditData audit, String type, boolean languageSpecificError)
			throws JsonProcessingException, IOException {
	JSONObject response = null;
	response = createVersionErrorObject(msgcode, msg, audit, type);

	logger.error(msg);
	irisFendenorMonitor.logMetricError(exchange, httpresponsecode, msg);
	Message out = new DefaultMessage(exchange.getContext());
	String recordId = (String) exchange.getProperty("recordid");
	if (recordId != null) {
		recordId = recordId.replaceAll("%2F", "/");
		recordId = recordId.replaceAll("%2f", "/");
		recordId = recordId.replaceAll("%5C", "\\\\");
		recordId = recordId.replaceAll("%5c", "\\\\");
		response.getJSONObject("header").put("id", recordId);
		out.setHeader("recordid", URLHelper.doEncode(recordId));
	} else if(transactionId != null && !transactionId.isEmpty()){
		response.getJSONObject("header").put("id", transactionId);
	}
	if (transactionStatus != null && !transactionStatus.isEmpty()) {
		response.getJSONObject("header").put("transactionStatus", transactionStatus);
	}
	JsonNode jackson = null;
	try {
		jackson = JSONHelper.convertToJackson(response);
	} catch (JsonProcessingException e) {
		logger.error(2005, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
	} catch (IOException e) {
		logger.error(5008, CamelResponseHelper.ERROR_UNABLE_TO_PROCESS_JSON, e);
	}
	if (jackson == null) {
		out.setBody(JSONHelper.convertToJackson(response));
		if (languageSpecificError) {
			out.setBody(JSONHelper.convertToJackson(response).toString());
		}
	} else {
		out.setBody(jackson);
		if (languageSpecificError) {
			out.setBody(jackson.toString());
		}
	}
	out.setHeader("CamelHttpResponseCode", Integer.valueOf(httpresponsecode));
	out.setHeader("Content-Type", "application/json");
	exchange.setOut(out);
}

	/**
	 * Returns a header (audit when non-null, status failed) and an error object holding type and
	 * an errorDetails array with one entry. The inner Error is built with a null type, while type
	 * is put on the outer error object.
	 */
	private static JSONObject createVersionErrorObject(String msgcode, String msg, AuditData audit,	String type) {
		final Error syserrorobj = new Error(null, msgcode, msg);
		final JSONObject err = syserrorobj.getJsonObject();
		final JSONArray errordetails = new JSONArray();
		final JSONObject header = new JSONObject();
		final JSONObject error = new JSONObject();
		final JSONObject response = new JSONObject();
		if (audit!=null){
		    header.put("audit", audit.toJSON());
		}
		header.put("status", "failed");
		errordetails.put(err);
		error.put("type", type);
		error.put("errorDetails", errordetails);
		response.put("header", header);
		response.put("error", error);
		return response;
	}

	/**
	 * Exchange-free helper that returns only the JSON Overrides produces for the list.
	 */
	public static JSONObject createOverrideResponseJson(List<OverrideModel> overrides) {
		JSONObject overridedetails = null;
		final Overrides overrideObj = new Overrides(overrides);
		overridedetails = overrideObj.getJsonObject();
		return overridedetails;
	}

	/**
	 * Wraps that JSON under an override key, with no header.
	 */
	public static JSONObject createOverrideResponse(List<OverrideModel> overrides) {
		final JSONObject response = new JSONObject();
		final JSONObject overridedetails = createOverrideResponseJson(overrides);
		response.put("override", overridedetails);
		return response;
	}

}
