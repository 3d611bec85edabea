/*
 * Builds Swagger definitions, responses and header parameters, keeping all state in static
 * members. Property descriptions come from the "retail" vocabulary, and typed properties come from
 * DataTypeMapper using the static property path set through setPropertyPath. createModel is the
 * hub: it records model names and titles in an application cache, so a repeated model name reuses
 * its first reference and a clashing title gets a numeric suffix. setDefinitions then writes a
 * wrapper definition (header, body or error, optional override), plus shared header and body
 * definitions, into the caller's definitions map. The error-spec builders and createDeleteModel
 * feed fixed property sets through the same path, and createDeleteModel skips the cache.
 */
package com.fendenor.irf.api.factory;

import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.data.type.DataTypeMapper;
import com.fendenor.irf.inventory.model.Resource.ResourceType;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

public class SwaggerPathHelper {

	/**
	 * Static, so whatever value was set last is passed to DataTypeMapper by every createProperty
	 * call; it must be set before building the properties of a given spec.
	 */
	private static String propertyPath;

	/**
	 * Matched with find, so any body reference containing one of these names, such as
	 * ScreenQueryErrorResponseBody, is placed under an "error" key instead of "body".
	 */
	private static final Pattern ERROR_PATTERN = Pattern.compile("QueryErrorResponse|ScreenErrorResponse" +
	        "|ArrangementErrorResponse|InsightQueryErrorResponse");
	/**
	 * The cache entry under this name and key holds a map of two parallel lists keyed by
	 * modelNameList and titleList; index i of one list pairs with index i of the other.
	 */
	private static final String CACHE_NAME = "SWAGGERCACHE";
	private static final String keyName = "swaggerModel";
	private static final String modelNameList = "modelNameList";
	private static final String titleList = "titleList";
	public static String getPropertyPath() {
		return propertyPath;
	}

	public static void setPropertyPath(String propertyPath) {
		SwaggerPathHelper.propertyPath = propertyPath;
	}

	/**
	 * The reference comes from the model itself, so a model returned by createModel yields its
	 * final id, whether reused or suffixed.
	 */
	public static Property createSchemaRef(Model schema) {
		RefProperty ref = new RefProperty();
		ref.set$ref(schema.getReference());
		return ref;
	}

	/**
	 * These overloads fill the missing arguments with -1 for minimum length and null for allowed
	 * values and hyperlink.
	 */
	public static Property createProperty(String dataType, int length, String label, String domain, Stack<String> urlResourceStack) {
		return createProperty(dataType, length, label, -1, null, domain, urlResourceStack);
	}

	public static Property createProperty(String dataType, int maxLength, String label, int minLength,
			List<String> allowedValues, String domain, Stack<String> urlResourceStack) {
		return createProperty(dataType, maxLength, label, minLength, allowedValues, domain, urlResourceStack, null);
	}
	
	/**
	 * The description is empty when the vocabulary has no entry for the label. If the entry has
	 * domain texts, the one for domain is used, or else the general text. If it has none, a
	 * path-aware lookup is used when the loader's descriptions map lists the label, or else the
	 * general text.
	 */
	public static Property createProperty(String dataType, int maxLength, String label, int minLength,
			List<String> allowedValues, String domain, Stack<String> urlResourceStack, String hyperLink){
		VocabularyEntry entry = VocabularyLoader.getInstance().search(
				"retail", label);
		String description = "";

		if (entry != null) {
			if (entry.getDomainSpecificDescriptions() != null
					&& entry.getDomainSpecificDescriptions().keySet().size() > 0) {

				if (entry.getDomainSpecificDescriptions().containsKey(domain)) {
					description = entry.getDomainSpecificDescriptions().get(
							domain);
				} else {
					description = entry.getDescription();
				}
			} else {

				// urlResourceStack must be non-null on this branch; a copy is passed, so the
				// caller's stack is unchanged whatever findDescription does to it.
				if (VocabularyLoader.getInstance().getDescriptions()
						.containsKey(label)) {
					description = VocabularyLoader.getInstance()
							.getDescriptions().get(label)
							.findDescription(urlResourceStack.clone(), new Stack<String>());
				} else {
					description = entry.getDescription();
				}

			}
		}
		
		Property property = DataTypeMapper.createPropertywithDataType(dataType,
				maxLength, label, minLength, allowedValues,
				getPropertyPath(),hyperLink);
		// Characters other than letters, digits and whitespace become underscores, e.g.
		// "acct.no-2" gives "acct_no_2".
		property.setName(label.replaceAll("[^a-zA-Z0-9\\s]", "_"));
		property.setDescription(description);
		
		return property;
	}
	
	/**
	 * An empty prefix and an empty message give the title QueryErrorResponse and the model name
	 * queryResponseError.
	 */
	public static Response createErrorSpec(Map<String, Model> definitions){
		String[] errResp= {"",""};
		return createErrorSpec(definitions,errResp);
	}
	
	/**
	 * errResp needs at least two elements. errResp[0] prefixes the title and model name and ends
	 * the type description, and errResp[1] ends the message description. E.g. {"Screen","x"}
	 * builds ScreenQueryErrorResponse, whose body reference ScreenQueryErrorResponseBody matches
	 * ERROR_PATTERN and goes under "error".
	 */
	public static Response createErrorSpec(Map<String, Model> definitions, String[] errResp) {
	Response response = new Response();	

		Map<String, Property> main = new LinkedHashMap<String, Property>();
		String[] errorFields = { "code", "message" };
		Map<String, String> errFields = new HashMap<String, String>();
		// These are the suffixes appended to the vocabulary description: nothing for code, and the
		// caller's message text for message.
		errFields.put("code", "");
		errFields.put("message", errResp[1]);
	
		for (String err : errorFields) {

			VocabularyEntry vocabEntry = VocabularyLoader.getInstance().search(
					"retail", err);
			StringProperty st = new StringProperty();
			if (vocabEntry != null)
				st.setDescription(vocabEntry.getDescription()
						+ errFields.get(err));
			else {
				if (err == "code")
					st.setDescription("The identifier of the error message");
				else
					st.setDescription("The actual Transact error message " + errResp[1]);
			}

			main.put(err, st);
		}

		StringProperty st = new StringProperty();
		st.setDescription("The identifier of error type: " + errResp[0]);
		main.put("type", st);
		// Its id contains ErrorResponse, so the wrapper points at ErrorHeader, and the Query type
		// means no override field is added. The schema follows the possibly reused or renamed
		// reference, while the description keeps the requested title.
		Model scheme = createModel(main, errResp[0] + "QueryErrorResponse",
				ResourceType.Query, definitions, errResp[0] + "queryResponseError","");
		Property responseSchema = createSchemaRef(scheme);

		response.setDescription(errResp[0] + "QueryErrorResponse");
		response.setSchema(responseSchema);

		return response;
	}
	/**
	 * Uses fixed descriptions and the InsightQuery type, so no override is added. If this call is
	 * the first to define ErrorHeader in the map, its audit lists Insight_time instead of
	 * T24_time.
	 */
	public static Response createInsightErrorSpec(String operationId,Map<String, Model> definitions) {
		Response response = new Response();	
		Map<String, Property> main=new LinkedHashMap<String,Property>();
		StringProperty st = new StringProperty();
		st.setDescription("The identifier of the error message");
		main.put("code",st);
		
		StringProperty st1 = new StringProperty();
		st1.setDescription("The actual " + "Insight" + " error message");
		main.put("message", st1);
		
		StringProperty st2 = new StringProperty();
		st2.setDescription("The identifier of error type");
		main.put("type", st2);
		
		Model scheme =  SwaggerPathHelper.createModel(main, "InsightQueryErrorResponse", ResourceType.InsightQuery, definitions, "InsightQueryErrorResponse","");
		Property responseSchema=createSchemaRef(scheme);
		response.setDescription("InsightQueryErrorResponse");
		response.setSchema(responseSchema);	
		return response;
	
	}

	public static Model createModel(Map<String, Property> props, String title, ResourceType headerType,
			Map<String, Model> definitions,String modelName,String domain){
		return createModel(props, title, headerType, definitions, modelName, new ArrayList<String>(),domain);
	 }

	
	/**
	 * Returns a RefModel whose $ref is the chosen title with spaces removed. A null modelName
	 * skips the cache and always writes definitions. Otherwise the first call creates the cached
	 * lists, and a model name seen before reuses its recorded title and adds no definitions. A new
	 * model name whose title is already recorded gets a numeric suffix before its pair is recorded
	 * and its definitions are written.
	 */
	public static Model createModel(Map<String, Property> props, String title, ResourceType headerType,
			Map<String, Model> definitions, String modelName, ArrayList<String> mandatoryfieldList,String domain) {

		Cache c = Cache.getInstance();
		Map<String,ArrayList<String>> swaggerMap=null;
		Object o = null;
		if(modelName != null) {
			o = c.get(CACHE_NAME, keyName);
		}
		String referenceId = null;
		RefModel ref = new RefModel();
		
		// o is read only when modelName is non-null, so a null modelName always lands here.
		if (o == null) { //for if swaggerMap is empty 
			 
				 referenceId = title;
		         referenceId = referenceId.replaceAll(" ", "");
		         setDefinitions(props, referenceId, headerType, definitions, mandatoryfieldList);
		         if(modelName != null) {
			         swaggerMap = new LinkedHashMap<String,ArrayList<String>>();
			         swaggerMap.put(modelNameList, new ArrayList<String>());
			         swaggerMap.put(titleList, new ArrayList<String>());
			         swaggerMap.get(modelNameList).add(modelName);
			         swaggerMap.get(titleList).add(title);
			         c.put(CACHE_NAME, keyName, swaggerMap);
		          }
		}
		
		else{ //for non empty swaggerMap 
			    // The cache is not tied to the definitions map passed in, so a model name recorded
			    // while building one map is later reused without writing definitions into another.
			    swaggerMap =(Map<String, ArrayList<String>>) o;
			
			    if(isModelNameCached(swaggerMap, modelName, domain)){
		        	// The $ref uses the title recorded for that model name, while setTitle below
		        	// still receives the requested title.
		        	referenceId = fetchTitlefromModelName(swaggerMap,modelName).replaceAll(" ", "");
			    }
			
			    else{
				if(isTitleAlreadyUsed(swaggerMap, title)){
				   // E.g. with titles [Customer, Customer1] recorded, a new model titled Customer
				   // becomes Customer2.
				   title=generateNewTitle(swaggerMap,title);
				}
		
				// Both lists are appended together, which keeps the index pairing that
				// fetchTitlefromModelName reads.
				swaggerMap.get(modelNameList).add(modelName);
				swaggerMap.get(titleList).add(title);
		
				c.put(CACHE_NAME, keyName, swaggerMap);
		
				referenceId = title;
		        referenceId = referenceId.replaceAll(" ", "");
		        setDefinitions(props, referenceId, headerType, definitions, mandatoryfieldList);
			}

		}
		
		
			ref.set$ref(referenceId);
			ref.setTitle(title);

			return ref;
	}


	/**
	 * Tries title+"1", then strips title from the candidate and increments the number that
	 * remains: for Customer with Customer1 taken, "1" parses to 1 and the next candidate is
	 * Customer2.
	 */
	private static String generateNewTitle(Map<String, ArrayList<String>> swaggerMap, String title) {
		

		String tmp = title + "1";

		while (isTitleAlreadyUsed(swaggerMap, tmp)) {
			tmp = tmp.replaceAll(title, "");
			tmp = title + Integer.toString((Integer.parseInt(tmp) + 1));
		}
		return tmp;

	}

	private static boolean isTitleAlreadyUsed(Map<String, ArrayList<String>> map, String title) {
	
		ArrayList<String> listTitleName = map.get(titleList);
		
		if (listTitleName.contains(title)) {
			return true;
		}
		
		return false;
		
	}

	/**
	 * Called only after isModelNameCached found the name, so indexOf is not -1; the first
	 * occurrence decides the title.
	 */
	private static String fetchTitlefromModelName(Map<String, ArrayList<String>> map, String modelName) {

		ArrayList<String> listModelName = map.get(modelNameList); 
		ArrayList<String> listTitleName = map.get(titleList);
		
		return listTitleName.get(listModelName.indexOf(modelName));
		
	}

	private static boolean isModelNameCached(Map<String, ArrayList<String>> map, String modelName, String domain) {

		ArrayList<String> listModelName = map.get(modelNameList);
		
		if (listModelName.contains(modelName)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Writes the wrapper under referenceId and, when props is non-null, the body under
	 * referenceId+"Body"; the header definition is created only if the map lacks it. An id without
	 * "Response" gets PayloadHeader. One with "ErrorResponse" gets ErrorHeader, or
	 * ArrangementHeader for Activity. Any other "Response" id gets ScreenHeader, ArrangementHeader
	 * or InsightQueryHeader by type; otherwise it gets <id>QueryHeader when props has "data", or
	 * else the shared QueryHeader.
	 */
	private static void setDefinitions(Map<String, Property> props, String referenceId, ResourceType headerType,
			Map<String, Model> definitions, ArrayList<String> mandatoryfieldList) {

		Model wrapperModel = new ModelImpl();
		// E.g. CreateAccount gives PayloadHeader, AccountResponse with Screen gives ScreenHeader,
		// and AccountErrorResponse with Query gives ErrorHeader.
		String refHeader = referenceId.contains("Response") ? (referenceId.contains("ErrorResponse") ? "ErrorHeader"
				: "Header") : "PayloadHeader";
		String refBody = referenceId + "Body";
		refBody = refBody.replaceAll(" ", "");
		refHeader = refHeader.replaceAll(" ", "");
		
		if (refHeader.equalsIgnoreCase("header")) {
			if (headerType == ResourceType.Screen) {
				refHeader = "ScreenHeader";
			}
			else if(headerType == ResourceType.Activity) {
				refHeader = "ArrangementHeader";
			}
			else if (headerType == ResourceType.InsightQuery) {
				refHeader = "InsightQueryHeader";
			}
			else {
			if (props.containsKey("data"))
				refHeader = referenceId + "QueryHeader";
			else
				refHeader = "QueryHeader";
			}
		}
		else if(refHeader.equalsIgnoreCase("ErrorHeader") && headerType == ResourceType.Activity) {
			refHeader = "ArrangementHeader";
		}
		Model bodyModel = new ModelImpl();
		// Existing headers are kept, so the first model needing a shared header such as
		// QueryHeader decides its contents for the whole map.
		if (!definitions.containsKey(refHeader)) {
			setHeaderPropertyMap(refHeader, headerType, definitions);
		}

		Property bodyProperty = null;
		if (props != null) {
			bodyProperty = props.get("body");
		}
		// A "body" entry must be an array whose items are an ObjectProperty; a non-array "body"
		// leaves an empty ModelImpl, and the props themselves go unused.
		if (bodyProperty != null) {
			if (bodyProperty instanceof ArrayProperty) {
				ArrayModel arrayBody = new ArrayModel();
				ArrayProperty bodyArrayProperty = (ArrayProperty) bodyProperty;
				ObjectProperty items = (ObjectProperty) bodyArrayProperty.getItems();
				arrayBody.setItems(items);
				bodyModel = arrayBody;
			}
		} else if (props != null) {
			((ModelImpl) bodyModel).setType(ModelImpl.OBJECT);
			bodyModel.setProperties(props);
		}

		// Required fields apply only to request models (PayloadHeader) with an object body.
		if (!mandatoryfieldList.isEmpty() && refHeader.equalsIgnoreCase("PayloadHeader") && bodyModel instanceof ModelImpl) {
			for (String name : mandatoryfieldList) {
				((ModelImpl) bodyModel).addRequired(name);
			}
		}

		Map<String, Property> map = null;
		// Null props, as used for delete models, yield a wrapper holding only the header reference
		// and no body definition.
		if (props == null) {
			map = getDeleteDefinitionPropertyMap(refHeader, headerType);
		} else
			map = getDefinitionPropertyMap(refHeader, refBody, headerType);
		wrapperModel.setProperties(map);
		wrapperModel.setDescription(referenceId);
		// An override field appears only for ErrorResponse ids, whose header is ErrorHeader or
		// ArrangementHeader, so overrideBody always takes the non-payload shape; it is built once
		// per map.
		if (map.containsKey("override") && !definitions.containsKey("overrideBody")) {
			Map<String, Property> overrideSchema = createOverrideSchema(refHeader);
			Model override = new ModelImpl();
			override.setProperties(overrideSchema);
			definitions.put("overrideBody", override);
		}
		definitions.put(referenceId, wrapperModel);
		if (props != null)
			definitions.put(refBody, bodyModel);
		return;
	}

	private static Map<String, Property> getDeleteDefinitionPropertyMap(String refHeader, ResourceType headerType) {
		Map<String, Property> map = new LinkedHashMap<String, Property>();
		RefProperty head = new RefProperty(refHeader);
		map.put("header", head);
		return map;
	}

	/**
	 * The item fields are id, description and code. For PayloadHeader it adds responseCode and
	 * returns {override: {overrideDetails: [item]}}. For any other header it adds options (a
	 * string array) and type to the item fields and returns {overrideDetails: [item]} without the
	 * outer override.
	 */
	private static Map<String, Property> createOverrideSchema(String refHeader) {
		ArrayProperty ovDetails = new ArrayProperty();
		Map<String, Property> map = new LinkedHashMap<String, Property>();
		Map<String, Property> ovMap = new LinkedHashMap<String, Property>();
		Map<String, Property> finMap = new LinkedHashMap<String, Property>();
		ObjectProperty override = new ObjectProperty();		
		override.setName("override");
		ovDetails.setName("overrideDetails");
		StringProperty st = new StringProperty();
		st.setDescription("The identifier of the override.");
		map.put("id", st);
		StringProperty st2 = new StringProperty();
		st2.setDescription("The actual override message.");
		map.put("description", st2);		
		StringProperty st4 = new StringProperty();
		st4.setDescription("The code related to override message.");
		map.put("code", st4);
		if (refHeader.equalsIgnoreCase("PayloadHeader")) {
			StringProperty st3 = new StringProperty();
			st3.setDescription("The user input to accept/reject the override.");
			map.put("responseCode", st3);
		}
		ObjectProperty errorItem = new ObjectProperty();
		errorItem.setProperties(map);
		ovDetails.setItems(errorItem);
		ovMap.put("overrideDetails", ovDetails);
		if (!refHeader.equalsIgnoreCase("PayloadHeader")) {
			ArrayProperty ap = new ArrayProperty();
			ap.setDescription("The usable options for the override.");
			ap.setItems(new StringProperty());
			map.put("options", ap);
			StringProperty type = new StringProperty();
			type.setDescription("The type of the override.");
			map.put("type", type);
			return ovMap;
		}
		override.setProperties(ovMap);
		finMap.put("override", override);
		return finMap;
	}

	/**
	 * PayloadHeader gets only the override block plus an audit object with versionNumber. Other
	 * headers get status and audit; ArrangementHeader and Screen-type headers add record
	 * identifiers and transaction status, and non-error Query headers add pagination fields.
	 * Putting a key again keeps its first position but replaces its property.
	 */
	private static void setHeaderPropertyMap(String refHeader, ResourceType headerType,
			Map<String, Model> definitions) {
		Map<String, Property> map = new LinkedHashMap<String, Property>();
		Map<String, Property> auditMapper = new LinkedHashMap<String, Property>();
		Model header = new ModelImpl();
		if (refHeader.equals("PayloadHeader")) {
			Map<String, Property> finMap = createOverrideSchema(refHeader);			
			StringProperty st1 = new StringProperty();
			st1.setDescription("The CURR.NO. of the record");
			auditMapper.put("versionNumber", st1);
			ObjectProperty ot1 = new ObjectProperty();
			ot1.setProperties(auditMapper);
			finMap.put("audit", ot1);
			header.setProperties(finMap);
			definitions.put(refHeader, header);
			return;
		} else if (refHeader.equals("ArrangementHeader")) {
			StringProperty st1 = new StringProperty();
			st1.setDescription("The status of the transaction");
			map.put("transactionStatus", st1);
			StringProperty st2 = new StringProperty();
			st2.setDescription("The Identifier of the aa record created");
			map.put("aaaId", st2);
			StringProperty st3 = new StringProperty();
			st3.setDescription("The Identifier of the record created");
			map.put("id", st3);
			StringProperty st4 = new StringProperty();
			st4.setDescription("The status of the record");
			map.put("status", st4);
			StringProperty st9 = new StringProperty();
			st9.setDescription("The unique identifier/Message Reference of the record created.");
			map.put("uniqueIdentifier", st9);
		}
		if (headerType == ResourceType.Screen) {
			StringProperty st5 = new StringProperty();
			st5.setDescription("The Identifier of the record created");
			map.put("id", st5);

			StringProperty st6 = new StringProperty();

			st6.setDescription("The status of the record");
			map.put("status", st6);

			StringProperty st7 = new StringProperty();
			st7.setDescription("The status of the transaction");
			map.put("transactionStatus", st7);

			StringProperty st8 = new StringProperty();
			st8.setDescription("The unique identifier/Message Reference of the record created.");
			map.put("uniqueIdentifier", st8);
		}

		ObjectProperty items = new ObjectProperty();
		ObjectProperty audit = new ObjectProperty();
		audit.setName("audit");
		IntegerProperty it = new IntegerProperty();
		it.setDescription("Time taken to response by Transact");
		auditMapper.put("T24_time", it);
		StringProperty st1 = new StringProperty();
		st1.setDescription("The CURR.NO. of the record");
		auditMapper.put("versionNumber", st1);
		DecimalProperty dp = new DecimalProperty();
		dp.setDescription("Time taken to parse the request by IRIS");
		auditMapper.put("requestParse_time", dp);
		DecimalProperty dp1 = new DecimalProperty();
		dp1.setDescription("Time taken to parse the response by IRIS");
		auditMapper.put("responseParse_time", dp1);		
		audit.setProperties(auditMapper);
		items.setProperties(auditMapper);
		map.put(audit.getName(), audit);
		StringProperty status = new StringProperty();
		status.setDescription("Status of the API(success/failed)");
		map.put("status", status);
		// Reuses the same integer property, re-described, under Insight_time and drops T24_time.
		if (headerType == ResourceType.InsightQuery) {
			it.setDescription("Time taken to get response by Insight");
			auditMapper.put("Insight_time", it);
			auditMapper.remove("T24_time");
		}
		// E.g. QueryHeader gets page_size, page_start, total_size and page_token, while
		// ErrorHeader of Query type gets none of them.
		if (headerType == ResourceType.Query && !refHeader.contains("Error")) {
			IntegerProperty it2 = new IntegerProperty();
			it2.setDescription("The total number of records per page");
			map.put("page_size", it2);
			IntegerProperty it3 = new IntegerProperty();
			it3.setDescription("The record from which the response should be displayed");
			map.put("page_start", it3);
			IntegerProperty it4 = new IntegerProperty();
			it4.setDescription("The total number of records present");
			map.put("total_size", it4);
			StringProperty it5 = new StringProperty();
			it5.setDescription(
					"Unique id expected to get as part of response from Transact on every enquiry request");
			map.put("page_token", it5);
			StringProperty it6 = new StringProperty();
			it6.setDescription("Status of the API(success/failed)");
			map.put("status", it6);
		}
		header.setProperties(map);
		definitions.put(refHeader, header);
	}

	/**
	 * E.g. AccountErrorResponseBody with Screen type does not match ERROR_PATTERN, so it goes
	 * under "body", and because it contains ErrorResponse an overrideBody reference is added.
	 * Query and InsightQuery types never get an override.
	 */
	private static Map<String, Property> getDefinitionPropertyMap(String refHeader, String refBody,
			ResourceType headerType) {
		Map<String, Property> map = new LinkedHashMap<String, Property>();
		RefProperty head = new RefProperty(refHeader);
		RefProperty body = new RefProperty(refBody);
		RefProperty override = new RefProperty("overrideBody");
		map.put("header", head);
		if (!ERROR_PATTERN.matcher(refBody).find()) {
			map.put("body", body);
		} else {
			map.put("error", body);
		}
		if (headerType != ResourceType.Query && headerType != ResourceType.InsightQuery)
				if(refBody.contains("ErrorResponse"))
					map.put("override", override);

		return map;
	}
	
	/**
	 * Returns operationId from its first uppercase character onward, or unchanged if there is
	 * none: getCustomerAccounts gives CustomerAccounts.
	 */
	public static String getDefIdentifier(String operationId){
		String defIdentifier = operationId;
    	for(int i = 0; i< operationId.length();i++){
    	if(Character.isUpperCase(operationId.charAt(i))){
    		defIdentifier = operationId.substring(i);
    		break;
    	}
    	}
    	return defIdentifier;
	}
	/**
	 * Adds four optional string headers in a fixed order, each described from the retail
	 * vocabulary when an entry exists and otherwise left without a description.
	 */
	public static void createHeaderParameter(Operation op) {
		HeaderParameter credentials = new HeaderParameter();
		credentials.setName("credentials");
		credentials.setType("string");
		credentials.setRequired(false);
		VocabularyEntry credentialVocab = VocabularyLoader
				.getInstance().search("retail", "credentials");
		if (credentialVocab != null) {
			credentials
					.setDescription(credentialVocab.getDescription());
		}

		HeaderParameter companyId = new HeaderParameter();
		companyId.setName("companyId");
		companyId.setType("string");
		companyId.setRequired(false);
		VocabularyEntry companyVocab = VocabularyLoader.getInstance()
				.search("retail", "companyId");
		if (companyVocab != null) {
			companyId.setDescription(companyVocab.getDescription());
		}

		HeaderParameter deviceId = new HeaderParameter();
		deviceId.setName("deviceId");
		deviceId.setType("string");
		deviceId.setRequired(false);
		VocabularyEntry deviceIdVocab = VocabularyLoader.getInstance()
				.search("retail", "deviceId");
		if (deviceIdVocab != null) {
			deviceId.setDescription(deviceIdVocab.getDescription());
		}

		HeaderParameter userRole = new HeaderParameter();
		userRole.setName("userRole");
		userRole.setType("string");
		userRole.setRequired(false);
		VocabularyEntry userRoleVocab = VocabularyLoader.getInstance()
				.search("retail", "userRole");
		if (userRoleVocab != null) {
			userRole.setDescription(userRoleVocab.getDescription());
		}

		op.addParameter(credentials);
		op.addParameter(companyId);
		op.addParameter(deviceId);
		op.addParameter(userRole);
	}
	public static void createEnquirySpecficHeaderParameter(Operation op) {
		HeaderParameter disablePagination = new HeaderParameter();
		disablePagination.setName("disablePagination");
		disablePagination.setRequired(false);
		disablePagination.setType("boolean");
		disablePagination.setDescription(
				"Indicates the pagination header attributes availability. If set to 'true', it fetches all the data");
		op.addParameter(disablePagination);
	}
	/**
	 * Skips the cache, so no renaming happens and a repeated title replaces earlier definitions;
	 * with null props the wrapper holds only the header reference.
	 */
	public static Model createDeleteModel(String title, ResourceType headerType, Map<String, Model> definitions,
			String modelName, String domain) {
		String referenceId = title;
		RefModel ref = new RefModel();
		referenceId = referenceId.replaceAll(" ", "");
		setDefinitions(null, referenceId, headerType, definitions, new ArrayList<String>());
		ref.set$ref(referenceId);
		ref.setTitle(title);
		return ref;
	}
}
