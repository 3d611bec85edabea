/*
 * Fetches screen and query metadata by building header maps, sending them through the inherited
 * invokeRoute, and turning the JSON replies into VersionModel and EnquiryModel objects via
 * ModelFactory, or into Jackson trees for the artefact methods. The ids "VERSION,DS" and
 * "ENQUIRY,DS" get fixed field lists built once per instance, while generic requests go to their
 * own routes. A reply matching INHERIT_SOURCE_PATTERN is fetched once more with an inherit.source
 * header, steered by an instance flag that the two route helpers and
 * getCompanyBasedMetaDataFromRoute share. A failed reply whose first error message holds "STOP
 * STATEMENT" is re-requested with a configured alternate companyId. Only getScreenMetaData(String)
 * stores parsed models in the shared cache.
 */
package com.fendenor.irf.model.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.util.error.ErrorCodes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class T24ModelOnline extends T24Model {
	/**
	 * Cache region for parsed screen models, keyed as "model_" plus the screen id.
	 */
	public static final String VERSION_CACHE_NAME = "T24VERSION";

	/**
	 * Built on first request for "VERSION,DS" and then returned as the same object on every later
	 * call on this instance.
	 */
	private VersionModel versionModelForVersion;
	private VersionModel versionModelForEnquiry;
	/**
	 * True only while a route helper re-requests metadata with the inherit.source header; the
	 * finally blocks and getCompanyBasedMetaDataFromRoute set it back to false.
	 */
	private boolean isInheritSourceMetadataRetryRequired = false;
	/**
	 * String.matches needs the whole reply to fit, and "." skips line breaks, so only a
	 * single-line reply with "inheritSource":" followed by at least one character and a later
	 * quote matches, e.g. {"body":{"inheritSource":"BASE"}}.
	 */
	private static final String INHERIT_SOURCE_PATTERN = ".*\"inheritSource\":\".+\".*";
	/**
	 * Looked up once when the class loads; only read for the otherOperationalCompanyId property.
	 */
	private static IPropertyReader propertyReader = (IPropertyReader) BeanAccessor.getInstance()
			.getBean("t24ConnectionProperties");
	
	@Override
	public EnquiryModel getQueryMetaData(String queryId) {
		// Passing a null context means no credentials or companyId headers are sent.
		return getQueryMetaData(queryId, null);
	}

	@Override
	public VersionModel getScreenMetaData(String screenId) {
		Cache c = Cache.getInstance();
		// The cache is read before the id is checked, so a null id is first looked up under
		// "model_null".
		Object o = c.get(VERSION_CACHE_NAME, "model_" + screenId);

		if (o != null) {
			getLogger().debug("Getting Metadata of version " + screenId + " from " + VERSION_CACHE_NAME + " cache");
			return (VersionModel) o;
		}

		if ((screenId == null) || (screenId.isEmpty())) {
			throw new IllegalArgumentException("screenId must be specified");
		} else if (screenId.equalsIgnoreCase("VERSION,DS")) {
			return createVersionScreenMetaData(screenId);
		} else if (screenId.equalsIgnoreCase("ENQUIRY,DS")) {
			return createEnquiryScreenMetaData(screenId);
		} else {
			// No context is passed, so the request carries only the screen id and method headers,
			// plus inherit.source on a retry.
			String response = getScreenMetaDataFromRoute(screenId, null);

			if (response == null) {
				getLogger().debug("Meta data for version " + screenId + " is null");
				return null;
			}
			try {
				JSONObject json = new JSONObject(response);
				VersionModel vm = ModelFactory.createVersionModel(json);

				// Only non-null models are cached, and the id is overwritten with the requested
				// screenId so it agrees with the cache key.
				if (null != vm) {
					vm.setId(screenId);
					c.put(VERSION_CACHE_NAME, "model_" + screenId, vm);
				}
				getLogger().debug("Getting Metadata of version " + screenId + " from  T24");
				return vm;
			} catch (Exception e) {
				getLogger().error(ErrorCodes.JSON_EXCEPTION, e.getMessage());
				return null;
			}
		}
	}

	/**
	 * Lazily builds the fixed "VERSION,DS" model; each entry pairs a dotted field name with a
	 * camel-case name, and the fourth argument is either empty or a group name such as "fields",
	 * "defaults" or "children".
	 */
	private VersionModel createVersionScreenMetaData(String id) {

		if (versionModelForVersion != null) {
			return versionModelForVersion;
		}

		VersionModel vm = new VersionModel();
		vm.setId(id);

		vm.addField(new FieldModel("RECORDS.PER.PAGE", "recordsPerPage", "String", ""));
		vm.addField(new FieldModel("FIELDS.PER.LINE", "fieldsPerLine", "String", ""));
		vm.addField(new FieldModel("INHERIT.SOURCE", "inheritSource", "String", ""));
		vm.addField(new FieldModel("LANGUAGE.CODE", "language", "String", ""));
		vm.addField(new FieldModel("FIELD.NO", "field", "String", "fields"));
		vm.addField(new FieldModel("COLUMN", "column", "String", "fields"));
		vm.addField(new FieldModel("TEXT", "label", "String", "fields"));
		vm.addField(new FieldModel("TEXT.CHAR.MAX", "maxLength", "String", "fields"));
		vm.addField(new FieldModel("PROMPT.TEXT", "groupBy", "String", "fields"));
		vm.addField(new FieldModel("TOOL.TIP", "explanation", "String", "fields"));
		vm.addField(new FieldModel("ATTRIBS", "dataType", "String", "fields"));
		vm.addField(new FieldModel("NO.OF.AUTH", "requiredApprovers", "String", ""));
		vm.addField(new FieldModel("AUTOM.FIELD.NO", "defaultField", "String", "defaults"));
		vm.addField(new FieldModel("AUT.NEW.CONTENT", "defaultValue", "String", "defaults"));
		vm.addField(new FieldModel("NOINPUT.FIELD", "noInputField", "String", "noInputFields"));
		vm.addField(new FieldModel("MANDATORY.FIELD", "mandatoryField", "String", "mandatoryFields"));
		vm.addField(new FieldModel("DESCRIPTION", "description", "String", ""));
		vm.addField(new FieldModel("ASSOC.VERSION", "child", "String", "children"));
		vm.addField(new FieldModel("HYPERLINK", "hyperLink", "String", "fields"));

		versionModelForVersion = vm;

		return vm;
	}

	/**
	 * Same lazy build for "ENQUIRY,DS"; two entries use two-word group names, "columns operations"
	 * and "columns conversions".
	 */
	private VersionModel createEnquiryScreenMetaData(String id) {

		if (versionModelForEnquiry != null) {
			return versionModelForEnquiry;
		}

		VersionModel vm = new VersionModel();
		vm.setId(id);

		vm.addField(new FieldModel("PAGE.SIZE", "pageSize", "String", ""));
		vm.addField(new FieldModel("FILE.NAME", "table", "String", ""));
		vm.addField(new FieldModel("INHERIT.SOURCE", "inheritSource", "String", ""));
		vm.addField(new FieldModel("FIELD.NAME", "fieldName", "String", "columns"));
		vm.addField(new FieldModel("OPERATION", "operation", "String", "columns operations"));
		vm.addField(new FieldModel("COLUMN", "columnNumber", "String", "columns"));
		vm.addField(new FieldModel("LENGTH.MASK", "lengthMask", "String", "columns"));
		vm.addField(new FieldModel("FIELD.DISP.TYPE", "dataType", "String", "columns"));
		vm.addField(new FieldModel("SINGLE.MULTI", "singleMulti", "String", "columns"));
		vm.addField(new FieldModel("FIELD.LBL", "label", "String", "columns"));
		vm.addField(new FieldModel("DESCRIPT", "description", "String", ""));
		vm.addField(new FieldModel("COMMENTS", "comments", "String", "columns"));
		vm.addField(new FieldModel("DISPLAY.BREAK", "displayBreak", "String", "columns"));
		vm.addField(new FieldModel("SECTION", "section", "String", "columns"));
		vm.addField(new FieldModel("CONVERSION", "conversion", "String", "columns conversions"));
		vm.addField(new FieldModel("TYPE", "format", "String", "columns"));
		vm.addField(new FieldModel("SEL.LABEL", "selectionLabel", "String", "selections"));
		vm.addField(new FieldModel("SELECTION.FLDS", "selectionField", "String", "selections"));
		vm.addField(new FieldModel("SEL.FLD.OPER", "selectionOperand", "String", "selections"));
		vm.addField(new FieldModel("REQUIRED.SEL", "required", "String", "selections"));
		vm.addField(new FieldModel("FIXED.SELECTION", "fixedSelection", "String", "fixedSelections"));
		vm.addField(new FieldModel("FIXED.SORT", "fixedSort", "String", "fixedSorts"));
		versionModelForEnquiry = vm;
		return vm;
	}

	@Override
	public Logger getLogger() {
		// Uses the runtime class, so a subclass logs under its own name.
		return LoggerFactory.getLogger(getClass());
	}

	@Override
	public JsonNode getSelectionArtefacts(String enquiry) throws Exception {
		return getSelectionArtefacts(enquiry , null);
	}

	@Override
	public JsonNode getSelectionArtefacts(String enquiry, Map<String, Object> inComingHeaders) throws Exception {
		Map<String, Object> headers = new HashMap<String, Object>();
		String jsonStr = null;

		headers.put("CamelHttpMethod", "GET");
		headers.put("queryId", enquiry);
		// Only a non-null companyId is copied, and the cast throws ClassCastException if the
		// caller stored a non-String value.
		if(inComingHeaders != null && inComingHeaders.get("companyId") != null){
			headers.put("companyId", (String)inComingHeaders.get("companyId"));
		}

		jsonStr = invokeRoute("direct-vm:meta-queries-internalService.getQuery",
				"meta-queries-meta-queries-internal-service.service.v1.0.0", headers, "");
		// On a "STOP STATEMENT" failure the reply is replaced by one from direct:internalGetQuery
		// sent with these same headers, which by then hold the alternate companyId.
		jsonStr = getCompanyBasedMetaDataFromRoute("query", headers,jsonStr);
		JsonNode json = new ObjectMapper().readTree(jsonStr);

		return json;
	}

	@Override
	public JsonNode getGenericSelectionArtefacts(String enquiry) throws Exception {
		return getGenericSelectionArtefacts(enquiry , null);
	}

	@Override
	public JsonNode getGenericSelectionArtefacts(String enquiry, Map<String, Object> inComingHeaders) throws Exception {
		Map<String, Object> headers = new HashMap<String, Object>();
		String jsonStr = null;

		headers.put("CamelHttpMethod", "GET");
		headers.put("queryId", enquiry);
		if(inComingHeaders != null && inComingHeaders.get("companyId") != null){
			headers.put("companyId", (String)inComingHeaders.get("companyId"));
		}

		// Same header building as getSelectionArtefacts, sent to the generic query route.
		jsonStr = invokeRoute("direct-vm:meta-queries-internalService.getGenericQuery",
				"meta-queries-generic-queries-internal-service.service.v1.0.0", headers, "");
		jsonStr = getCompanyBasedMetaDataFromRoute("query", headers,jsonStr);
		JsonNode json = new ObjectMapper().readTree(jsonStr);

		return json;
	}
	
	@Override
	public JsonNode getFieldArtefacts(String screen) throws Exception {
		return getFieldArtefacts(screen, null);
	}

	@Override
	public JsonNode getFieldArtefacts(String screen, Map<String, Object> inComingHeaders) throws Exception {
		Map<String, Object> headers = new HashMap<String, Object>();
		String jsonStr = null;

		headers.put("CamelHttpMethod", "GET");
		headers.put("screenId", screen);
		if(inComingHeaders != null && inComingHeaders.get("companyId") != null){
			headers.put("companyId", (String)inComingHeaders.get("companyId"));
		}

		jsonStr = invokeRoute("direct-vm:meta-screens-internalService.getScreen",
				"meta-screens-meta-screens-internal-service.service.v1.0.0", headers, "");

		// The company fallback may put the alternate companyId into this local headers map before
		// re-requesting through direct:internalGetScreen.
		jsonStr = getCompanyBasedMetaDataFromRoute("screen", headers,jsonStr);
		JsonNode json = new ObjectMapper().readTree(jsonStr);

		return json;
	}

	@Override
	public JsonNode getGenericFieldArtefacts(String screen, Map<String, Object> inComingHeaders) throws Exception {
		Map<String, Object> headers = new HashMap<String, Object>();
		String jsonStr = null;

		headers.put("CamelHttpMethod", "GET");
		headers.put("screenId", screen);
		if(inComingHeaders != null && inComingHeaders.get("companyId") != null) {
			headers.put("companyId", (String)inComingHeaders.get("companyId"));
		}

		// The reply is parsed as is, with no status check or company fallback.
		jsonStr = invokeRoute("direct-vm:meta-screens-internalService.getGenericScreen",
				"meta-screens-generic-screens-internal-service.service.v1.0.0", headers, "");
		JsonNode json = new ObjectMapper().readTree(jsonStr);

		return json;
	}

	@Override
	public JsonNode getGenericFieldArtefacts(String screen) throws Exception {
		return getGenericFieldArtefacts(screen,null);
	}

	@Override
	public JsonNode getArtefactList(String artefact, Map<String, Object> headers) throws Exception {
		// Any artefact name other than "enquiry" lists screens; the caller's map gets the method
		// header added, so it must be non-null and mutable.
		if (artefact.equals("enquiry")) {
			headers.put("CamelHttpMethod", "GET");

			String jsonStr = invokeRoute("direct-vm:meta-queries-internalService.getQueries",
					"meta-queries-meta-queries-internal-service.service.v1.0.0", headers, "");
			JsonNode json = new ObjectMapper().readTree(jsonStr);
			return json;
		} else {
			headers.put("CamelHttpMethod", "GET");

			String jsonStr = invokeRoute("direct-vm:meta-screens-internalService.getScreens",
					"meta-screens-meta-screens-internal-service.service.v1.0.0", headers, "");
			JsonNode json = new ObjectMapper().readTree(jsonStr);
			return json;
		}
	}

	@Override
	public VersionModel getScreenMetaData(String screenId, RequestContext requestContext) {

		// Nothing from this overload is cached, so each non-fixed id makes a route call.
		if ((screenId != null) && !screenId.isEmpty()) {

			// Return the appropriately shaped version model for both screen name conventions if the request uses the generic model representation.
			if (requestContext != null && requestContext.isGenericMetadata()
					&& (screenId.equalsIgnoreCase("ENQUIRY,DS") || screenId.equalsIgnoreCase("VERSION,DS"))) {
				return createGenericEnquiryScreenMetaData(screenId, requestContext);
			}
			// Return the old representation of the version model for screen name VERSION,DS
			else if (screenId.equalsIgnoreCase("VERSION,DS")) {
				return createVersionScreenMetaData(screenId);
			}
			// Return the old representation of the version model for screen name ENQUIRY,DS
			else if (screenId.equalsIgnoreCase("ENQUIRY,DS")) {
				return createEnquiryScreenMetaData(screenId);
			} else {
				// The match is case-sensitive: "GENERIC" alone or any id starting with "GENERIC,".
				if ("GENERIC".equals(screenId) || screenId.startsWith("GENERIC,")) {

					return createGenericDataScreenMetaData(screenId, requestContext);

				} else {

					String response = getScreenMetaDataFromRoute(screenId, requestContext);

					if (response == null) {
						getLogger().debug("Meta data for version " + screenId + " is null");
						return null;
					}
					try {
						JSONObject json = new JSONObject(response);
						// The context goes to ModelFactory as well as into the route headers.
						VersionModel vm = ModelFactory.createVersionModel(json, requestContext);

						if (null != vm) {
							vm.setId(screenId);
						}
						return vm;
					} catch (Exception e) {
						getLogger().error(ErrorCodes.JSON_EXCEPTION, e.getMessage());
						return null;
					}
				}

			}
		} else {
			throw new IllegalArgumentException("screenId must be specified");
		}
	}

	/**
	 * Only one identity header is sent, picked in order: non-empty credentials, then non-empty
	 * tenantId, then non-null companyId. The reply is wrapped under a "body" key before model
	 * creation; JSON errors are not caught here and reach the caller.
	 */
	private VersionModel createGenericEnquiryScreenMetaData(String screenId, RequestContext context) {

		Map<String, Object> headers = new HashMap<>();
		headers.put("screenId", screenId);
		headers.put("CamelHttpMethod", "GET");

		if (context != null) {
			if (context.getCredentials() != null && !context.getCredentials().isEmpty()) {
				headers.put("credentials", context.getCredentials());
			} else if (context.getTenantId() != null && !context.getTenantId().isEmpty()) {
				headers.put("tenantId", context.getTenantId());
			} else if (context.getCompanyId() != null) {
				headers.put("companyId", context.getCompanyId());
			}
		}

		String response = invokeRoute("direct:getGenericMetadata", "internal-model.service.v1.0.0", headers, "");

		JSONObject jsonFields = new JSONObject(response);

		VersionModel vm = ModelFactory.createVersionModel(new JSONObject().put("body", jsonFields), true, context);

		vm.setId(screenId);

		return vm;
	}

	/**
	 * Everything up to the first comma is dropped: "GENERIC,CUSTOMER,INPUT" becomes
	 * "CUSTOMER,INPUT", and plain "GENERIC" has indexOf -1, so substring(0) keeps "GENERIC".
	 * Unlike the enquiry variant, no id is set on the returned model.
	 */
	private VersionModel createGenericDataScreenMetaData(String screenId, RequestContext context) {
		// If the screen name is 'GENERIC' then the second part will be the
		// actual screen name for which we will
		// use the DSF Packager service to generate metadata.
		screenId = screenId.substring(screenId.indexOf(',') + 1);

		Map<String, Object> headers = new HashMap<>();
		headers.put("screenId", screenId);
		headers.put("CamelHttpMethod", "GET");

		// Same credentials, tenantId, companyId precedence as createGenericEnquiryScreenMetaData.
		if (context != null) {
			if (context.getCredentials() != null && !context.getCredentials().isEmpty()) {
				headers.put("credentials", context.getCredentials());
			} else if (context.getTenantId() != null && !context.getTenantId().isEmpty()) {
				headers.put("tenantId", context.getTenantId());
			} else if (context.getCompanyId() != null) {
				headers.put("companyId", context.getCompanyId());
			}

		}

		String response = invokeRoute("direct:internalGetGenericMetaData", "meta-dsfpackages-dsf-packager.service.v1.0.0", headers, "");

		JSONObject jsonFields = new JSONObject(response);

		return ModelFactory.createVersionModel(new JSONObject().put("body", jsonFields), true, context);
	}

	@Override
	public EnquiryModel getQueryMetaData(String enquiryId, RequestContext requestContext) {
		// The id is checked before any lookup, so null or empty throws at once.
		if ((enquiryId != null) && !enquiryId.isEmpty()) {
			// No metadata is returned for EB.API.ENQUIRY.COLUMNS.* enquiries
			if (enquiryId.startsWith("EB.API.ENQUIRY.COLUMNS.")) {
				return null;
			} else {
				String response = getQueryMetaDataFromRoute(enquiryId, requestContext);
				if (response == null) {
					getLogger().debug("Meta data for enquiry " + enquiryId + " is null");
					return null;
				}
				try {
					JSONObject json = new JSONObject(response);
					// The model's id is left as ModelFactory set it, and the result is not cached.
					return ModelFactory.createEnquiryModel(json);
				} catch (Exception e) {
					getLogger().error(ErrorCodes.JSON_EXCEPTION, e.getMessage());
					return null;
				}
			}
		} else {
			throw new IllegalArgumentException("queryId must be specified");
		}
	}

	/**
	 * The first call goes without inherit.source. If the reply matches the pattern, the flag is
	 * set and the method calls itself once; that call adds the header and skips the match check
	 * because the flag is true. The outer call returns the inner result directly, so its own first
	 * reply never reaches the company fallback.
	 */
	private String getQueryMetaDataFromRoute(String queryId, RequestContext context){
		Map<String, Object> headers = new HashMap<>();
		String response = null;
		if(isInheritSourceMetadataRetryRequired){
			headers.put("inherit.source","true");
		}
		headers.put("queryId", queryId);
		headers.put("CamelHttpMethod", "GET");
		if (context != null) {
			// The credentials header is put even when null, since HashMap accepts null values.
			headers.put("credentials", context.getCredentials());
			if(context.getCompanyId()!=null)
				headers.put("companyId", context.getCompanyId());
		}
		response = invokeRoute("direct:internalGetQuery", "internal-model.service.v1.0.0", headers, "");
		if(null != response && response.matches(INHERIT_SOURCE_PATTERN)){
			if(!isInheritSourceMetadataRetryRequired){
				isInheritSourceMetadataRetryRequired = true;
				try {
					return getQueryMetaDataFromRoute(queryId, context);
				} finally {
					// Resets the flag even if the retry throws, so the next request starts without
					// the header.
					isInheritSourceMetadataRetryRequired = false;
				}
			}
		}
		return getCompanyBasedMetaDataFromRoute("query", headers, response);
	}
	/**
	 * Mirrors getQueryMetaDataFromRoute for screens, using direct:internalGetScreen and the
	 * "screen" fallback.
	 */
	private String getScreenMetaDataFromRoute(String screenId, RequestContext context){
		Map<String, Object> headers = new HashMap<>();
		String response = null;
		if(isInheritSourceMetadataRetryRequired){
			headers.put("inherit.source","true");
		}
		headers.put("screenId", screenId);
		headers.put("CamelHttpMethod", "GET");
		if (context != null) {
			headers.put("credentials", context.getCredentials());
			if(context.getCompanyId()!=null)
				headers.put("companyId", context.getCompanyId());
		}
		response = invokeRoute("direct:internalGetScreen", "internal-model.service.v1.0.0", headers, "");
		if(null != response && response.matches(INHERIT_SOURCE_PATTERN)){
			if(!isInheritSourceMetadataRetryRequired){
				isInheritSourceMetadataRetryRequired = true;
				try {
					return getScreenMetaDataFromRoute(screenId, context);
				} finally {
					isInheritSourceMetadataRetryRequired = false;
				}
			}
		}
		return getCompanyBasedMetaDataFromRoute("screen", headers, response);
	}
	/**
	 * Returns null for a null reply and returns a reply with status "success" (any case)
	 * unchanged. Otherwise it reads error.errorDetails[0].message. A missing header, error or
	 * errorDetails key, or an empty errorDetails array, throws a JSONException from org.json.
	 */
	private String getCompanyBasedMetaDataFromRoute(String modelType, Map<String, Object> headers, String response) {
		String metaDataResponse = null;
		if(response != null) {
			JSONObject jsonObj = new JSONObject(response);
			JSONObject responseHeader = (JSONObject) jsonObj.get("header");
			String status = responseHeader.getString("status");
			if (status.equalsIgnoreCase("success")){
				metaDataResponse = response;
			} else {
				JSONObject responseError = (JSONObject) jsonObj.get("error");
				String errorMessage = null;
				JSONArray errorDetails = responseError.getJSONArray("errorDetails");
				if (errorDetails.getJSONObject(0).has("message")) {
					errorMessage = errorDetails.getJSONObject(0).getString("message");
				}
				// Example: status "FAILED" and message "Stop statement reached" upper-case to
				// contain "STOP STATEMENT", so the request is repeated once with the configured
				// companyId and that reply is returned without a status check.
				if (status.equalsIgnoreCase("failed") && errorMessage != null && errorMessage.toUpperCase().contains("STOP STATEMENT")) {
					if (propertyReader != null && propertyReader.getProperty("otherOperationalCompanyId") != null) {
						String companyId = propertyReader.getProperty("otherOperationalCompanyId").trim();
						// If the property is missing or blank, metaDataResponse stays null and the
						// caller gets null.
						if (!companyId.isEmpty()) {
							// This writes into the caller's map, so the caller's headers keep the
							// alternate companyId afterwards.
							headers.put("companyId", companyId);
							if (modelType.equals("screen")) {
								metaDataResponse = invokeRoute("direct:internalGetScreen", "internal-model.service.v1.0.0", headers, "");
							} else {
								metaDataResponse = invokeRoute("direct:internalGetQuery", "internal-model.service.v1.0.0", headers, "");
							}
						}
					}
				} else {
					// Any other failure is returned as received, for the caller to parse.
					metaDataResponse = response;
				}
			}
		}
		// Clears the retry flag at the end of every normal return, including inside the nested
		// retry call.
		isInheritSourceMetadataRetryRequired = false;
		return metaDataResponse;
	}
}
