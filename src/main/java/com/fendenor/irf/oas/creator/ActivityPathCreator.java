/*
 * Builds one Swagger Path for an arrangement activity resource, with request and response schemas
 * assembled from screen metadata that ModelFactory looks up per product or product group.
 * createPath works out the effective activity and the model names, then creates a single Operation
 * for the resource's HTTP method. It adds path, query and header parameters to that Operation.
 * Request properties come from the main activity screen plus one array property per activity item.
 * Response properties wrap each item in a header/body object built by createResponsePropertyMap.
 * Models are produced through SwaggerPathHelper.createModel against the caller's shared
 * definitions map. As a side effect, createPath also sets the resource's actual activity name.
 */
package com.fendenor.irf.oas.creator;

import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.api.factory.VersionPathCreator;
import com.fendenor.irf.inventory.model.QuerySelection;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.aa.model.ProductGroupActivityResult;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.camel.CamelHelper;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Holds only static members; the private constructor below blocks instantiation.
 */
public class ActivityPathCreator {

	private ActivityPathCreator() {

	}

	/**
	 * Reads the resource's payloads, selections and activity, fetches the activity items, then
	 * fills props (request), responseProps and response (response) in that order before turning
	 * them into models. The returned Path carries parameters at path level and everything else on
	 * its single Operation.
	 */
	public static Path createPath(Resource resourceModel,
			com.fendenor.irf.inventory.model.Path resourcePath,
			Map<String, Model> definitions) {

		String requestModelName = "";
		String responseModelName = "";

		// Carries the company id for every getScreenMetaData lookup below, including the fallback
		// response screen lookup.
		RequestContext requestContext = new RequestContext();
		requestContext.setCompanyId(resourcePath.getCompanyId());

		RecordHelper recordHelper = new RecordHelper(resourcePath.getCompanyId());
		String url = resourcePath.getUrl();
		// A leading slash is forced so that index 1 of the split is always the first segment:
		// "holdings/x/{id}" becomes "/holdings/x/{id}", which splits to ["", "holdings", ...], so
		// domain is "holdings".
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		String domain = url.split("/")[1];
		ArrayList<String> mandatoryFieldList = new ArrayList<String>();

		List<ProductGroupActivityResult> list;
		// "default" is used when there are no request payloads, otherwise "properties"; the choice
		// is passed to both metadata lookups.
		String action = (resourceModel.getRequestPayload().size() == 0) ? "default": "properties";

		String aaActivity = resourceModel.getActivity();
		boolean isViewArrangement = false;
		
		//If the Method is GET and ALD Activity contains -VIEW-, the activity is changed to its corresponding -NEW-,
		//Request action(Request & Response body) is determined based on RequestPayload & ResponsePayload list sizes respectively
		if((resourceModel.getActivity().contains("-VIEW-")) && (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.GET)) {
			// For example, "X-VIEW-Y" becomes "X-NEW-Y". The action is then re-derived from the
			// response payloads instead of the request payloads.
			aaActivity = aaActivity.replace("-VIEW-", "-NEW-");
			action = (resourceModel.getResponsePayload().size() == 0) ? "default": "properties";
			isViewArrangement = true;
		}

		// A named product other than "all" (matched case-insensitively) uses product-level
		// metadata and the product's group for the name. Otherwise the resource's product group is
		// used directly. Either way, both model names start as group + "_" + activity.
		if (resourceModel.getProduct() != null && !resourceModel.getProduct().isEmpty() && !resourceModel.getProduct().equalsIgnoreCase("all")) {
			list = ModelFactory.getInstance().getActivityMetaData(resourceModel.getProduct(), aaActivity, recordHelper,action,null);
			String productGroup = ModelFactory.getInstance().getProductGroupFromProduct(resourceModel.getProduct(), recordHelper);
			requestModelName = productGroup + "_" + aaActivity;
			responseModelName = requestModelName;
		} else {
			list = ModelFactory.getInstance().getActivityMetaDataFromProductGroup(resourceModel.getProductGroup(), aaActivity, recordHelper,action,null);
			requestModelName = resourceModel.getProductGroup() + "_" + aaActivity;
			responseModelName = requestModelName;
		}

		// Runs only after list is filled, because it matches the activity against the fetched
		// items' property class ids.
		generateActualActivityName(resourceModel, list, aaActivity);

		// With group "G", activity "ACT" and request payload ids "A" and "B", this gives
		// "G_ACT_A_B".
		for (VersionModel vm : resourceModel.getRequestPayload()) {
			requestModelName = requestModelName + "_" + vm.getId();
		}

		// Built from the request payload ids and then the response payload ids; the "_Response"
		// suffix is added further down.
		for (VersionModel vm : resourceModel.getRequestPayload()) {
			responseModelName = responseModelName + "_" + vm.getId();
		}
		for (VersionModel vm : resourceModel.getResponsePayload()) {
			responseModelName = responseModelName + "_" + vm.getId();
		}

		Path path = new Path();

		Operation operation = new Operation();

		operation.setOperationId(resourcePath.getOperationId());
		operation.setSummary(resourcePath.getSummary());
		operation.setDescription(resourcePath.getDescription());
		// The flag is set only when the key exists, and only the exact string "true" yields true,
		// so "TRUE" gives false.
		if (null != resourcePath.getProperties()
				&& resourcePath.getProperties().containsKey("deprecated")) {
			operation.setDeprecated(resourcePath.getProperties()
					.get("deprecated").equals("true"));
		}

		List<String> tags = new ArrayList<String>();
		if (null != resourcePath.getTags() && resourcePath.getTags().length > 0) {
			tags = Arrays.asList(resourcePath.getTags());
		}
		operation.setTags(tags);

		List<String> produces = new ArrayList<String>();
		produces.add("application/json");
		operation.setProduces(produces);

		// Registers the operation under the upper-case method name; the switch then also assigns
		// it through the typed setter. Any method other than the four listed falls back to GET.
		path.set(resourcePath.getMethod().toString().toUpperCase(), operation);

		switch (resourcePath.getMethod()) {
		case GET:
			path.setGet(operation);
			break;
		case POST:
			path.setPost(operation);
			break;
		case PUT:
			path.setPut(operation);
			break;
		case DELETE:
			path.setDelete(operation);
			break;
		default:
			path.setGet(operation);
			break;
		}

		List<String> args = URLHelper.parseURLArguments(url);

		// Placeholders are removed before splitting: "/a/{id}/b" becomes "/a//b", which splits to
		// ["", "a", "", "b"]. Pushing in reverse leaves the first element, here "", on top of the
		// stack.
		List<String> urlResourceStackList = Arrays.asList(url.replaceAll(
				"\\{[A-Za-z0-9-]+\\}", "").split("/"));
		Stack<String> urlResourceStack = new Stack<String>();
		for (int i = urlResourceStackList.size() - 1; i >= 0; i--) {
			urlResourceStack.push(urlResourceStackList.get(i));
		}

		/* adding path params */
		if (args != null && !args.isEmpty()) {
			path.setParameters(new ArrayList<>());
			for (String arg : args) {
				PathParameter pp = new PathParameter();
				pp.setType("string");
				pp.setName(arg);
				path.getParameters().add(pp);
			}
		}

		/* adding query or selection params */
		for (QuerySelection qs : resourceModel.getSelections()) {
			String param = qs.getParam();
			if (param != null && !param.isEmpty() && !args.contains(param)) {
				QueryParameter qp = new QueryParameter();
				qp.setName(qs.getParam());
				qp.setType("string");
				qp.setRequired(qs.isRequiredSelection());
				operation.getParameters().add(qp);
			}
		}

		/* request/response pojo */
		String definitionName = SwaggerPathHelper.getDefIdentifier(resourcePath
				.getOperationId());
		Response exampleResponse = new Response();
		BodyParameter bp = new BodyParameter();

		// The body parameter is named and marked required for POST, for PUT with any function
		// except "authorize" (a null function counts as not authorize), and for view-arrangement
		// GETs. It is attached to the operation only under the narrower condition further down.
		if (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.POST
				|| (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.PUT && !"authorize"
						.equalsIgnoreCase(resourcePath.getFunction())) || isViewArrangement) {
			bp.setName("payload");
			bp.setRequired(true);
		}

		// Adding validateOnly query parameter for non-GET operations other than authorize.
		if (resourcePath.getMethod() != com.fendenor.irf.inventory.model.Path.MethodType.GET
				&& resourcePath.getFunction() != null
				&& !resourcePath.getFunction().equalsIgnoreCase("authorize")) {
			QueryParameter validateOnly = new QueryParameter();
			validateOnly.setName("validate_only");
			validateOnly.setType("boolean");
			validateOnly
					.setDescription("The identifier to indicate if it is set to only validate or not.");
			operation.addParameter(validateOnly);
		}

		// props holds the request body fields, responseProps holds one entry per activity item,
		// and response is the top-level response object. Insertion order is kept, so it becomes
		// the property order in the schema.
		Map<String, Property> props = new LinkedHashMap<String, Property>();
		Map<String, Property> responseProps = new LinkedHashMap<String, Property>();
		Map<String, Property> response = new LinkedHashMap<String, Property>();

		VersionModel mainVersionModel = null;
		// The key is built from the simulation flag, the activity version and the fixed
		// application prefix; the same requestContext is used for the lookup.
		String mainVersionKey = CamelHelper.getActivityApplicationVersion(
				resourceModel.isSimulation(),
				resourceModel.getActivityVersion(),
				"AA.ARRANGEMENT.ACTIVITY,");
		mainVersionModel = ModelFactory.getInstance().getScreenMetaData(
				mainVersionKey, requestContext);
		// When the screen is missing or has no fields, built-in arrangement activity metadata is
		// used instead. View arrangements ask for the "AA.ARRANGEMENT" variant.
		if (mainVersionModel == null
				|| mainVersionModel.getFields().isEmpty()) {
			if (isViewArrangement) {
				mainVersionModel = ModelFactory.getInstance().createArrangementActivityMetaData("AA.ARRANGEMENT");
			}
			else {
				mainVersionModel = ModelFactory.getInstance().createArrangementActivityMetaData();
			}
		}
		// These mandatory fields are later handed to createScreenPropertyMap and to the request
		// createModel call.
		if (null != mainVersionModel
				&& !mainVersionModel.getMandatoryFields().isEmpty()) {
			for (String mandatoryfield : mainVersionModel.getMandatoryFields()) {
				mandatoryFieldList.add(mandatoryfield);
			}
		}
		// The same field map feeds both the request and the response. putAll copies its entries
		// into props, so removing "arrangementId" from props leaves it in aaaProps and hence in
		// the response's arrangementActivity object.
		if (mainVersionModel != null && !mainVersionModel.getFields().isEmpty()) {
			Map<String, Property> aaaProps = VersionPathCreator
					.createScreenPropertyMap(mainVersionModel,
							new ArrayList<String>(), domain,
							mandatoryFieldList, urlResourceStack,
							resourceModel.getResourceType());
			props.putAll(aaaProps);
			props.remove("arrangementId");
			ObjectProperty aaaOP = new ObjectProperty();
			aaaOP.setName("arrangementActivity");
			aaaOP.setProperties(aaaProps);
			response.put(aaaOP.getName(), aaaOP);
		}

		/* Request and response property map */

		Map<String, String> requestPayloadIds = new LinkedHashMap<String, String>();
		for (VersionModel requestPayload : resourceModel.getRequestPayload()) {
			requestPayloadIds.put(requestPayload.getDisplayName(),
					requestPayload.getId());
		}

		Map<String, String> responsePayloadIds = new LinkedHashMap<String, String>();
		for (VersionModel responsePayload : resourceModel.getResponsePayload()) {
			responsePayloadIds.put(responsePayload.getDisplayName(),
					responsePayload.getId());
		}

		// With request payloads, only items whose display name matches a payload contribute. Each
		// uses the matched payload's screen rather than its own and is stored as an array of
		// objects under its pretty-printed property id. A repeated property id overwrites the
		// earlier entry.
		if (!requestPayloadIds.isEmpty()) {
			for (ProductGroupActivityResult item : list) {
				if (item.getScreen() != null) {
					String versionKey = requestPayloadIds.get(item
							.getDisplayName());
					if (versionKey != null) {
						VersionModel vm = ModelFactory.getInstance()
								.getScreenMetaData(versionKey, requestContext);
						ArrayList<String> mandatoryPropertyList = new ArrayList<String>();
						if (null != vm
								&& !vm.getMandatoryFields().isEmpty()) {
							for (String mandatoryfield : vm
									.getMandatoryFields()) {
								mandatoryPropertyList.add(mandatoryfield);
							}
						}
						if (vm != null) {
							Map<String, Property> props2 = VersionPathCreator
									.createScreenPropertyMap(vm,
											new ArrayList<String>(),
											domain, mandatoryPropertyList,
											urlResourceStack,
											resourceModel.getResourceType());
							ObjectProperty itemOP = new ObjectProperty();
							itemOP.setProperties(props2);
							String prop = item.getPropertyId();
							prop = URLHelper.prettyPrintT24Field(prop);
							// The required list is set only when it is non-empty, so the schema
							// carries no empty required array.
							if (!mandatoryPropertyList.isEmpty()) {
								itemOP.setRequiredProperties(mandatoryPropertyList);
							}
							ArrayProperty itemOPArray = new ArrayProperty();
							itemOPArray.setItems(itemOP);
							props.put(prop, itemOPArray);
						}
					}
				}
			}
		} else {
			// Without request payloads, each item's own screen is used and items with no fields
			// are skipped. This overload takes no mandatory list, so no required properties are
			// set.
			for (ProductGroupActivityResult item : list) {
				if (item.getScreen() != null
						&& (!item.getScreen().getFields().isEmpty())) {
					Map<String, Property> props2 = VersionPathCreator
							.createScreenPropertyMap(item.getScreen(),
									new ArrayList<String>(), domain,
									urlResourceStack,
									resourceModel.getResourceType());
					ObjectProperty itemOP = new ObjectProperty();
					itemOP.setProperties(props2);
					String prop = item.getPropertyId();
					prop = URLHelper.prettyPrintT24Field(prop);
					ArrayProperty itemOPArray = new ArrayProperty();
					itemOPArray.setItems(itemOP);
					props.put(prop, itemOPArray);
				}
			}
		}

		// Items that match a response payload get a full header/body entry. Items with a screen
		// but no matching payload get a header-only stub with transactionStatus, id and status.
		if (!responsePayloadIds.isEmpty()) {
			for (ProductGroupActivityResult item : list) {
				if (item.getScreen() != null) {
					String versionKey = responsePayloadIds.get(item
							.getDisplayName());
					if (versionKey != null) {
						VersionModel vm = ModelFactory.getInstance()
								.getScreenMetaData(versionKey, requestContext);
						if (vm != null) {
							createResponsePropertyMap(vm, item, responseProps,
									domain, urlResourceStack, resourceModel.getResourceType());
						}
					} else {
						Map<String, Property> resItemOP = new LinkedHashMap<String, Property>();

						ObjectProperty headerOP = new ObjectProperty();
						headerOP.setProperties(new LinkedHashMap<String, Property>());
						headerOP.getProperties().put("transactionStatus", new StringProperty());
						headerOP.getProperties().put("id", new StringProperty());
						headerOP.getProperties().put("status", new StringProperty());
						resItemOP.put("header", headerOP);

						ObjectProperty resItemProp = new ObjectProperty();
						resItemProp.setProperties(resItemOP);

						String prop = item.getPropertyId();
						prop = URLHelper.prettyPrintT24Field(prop);
						responseProps.put(prop, resItemProp);
					}
				}
			}
		} else {
			// Without response payloads, the response screen is resolved from the application of
			// each item's own screen. Items with no resolvable screen add nothing.
			for (ProductGroupActivityResult item : list) {
				if (item.getScreen() != null) {
					VersionModel vm = getResponseVersionModel(item.getScreen()
							.getApplication(), requestContext);
					if (vm != null) {
						createResponsePropertyMap(vm, item, responseProps,
								domain, urlResourceStack, resourceModel.getResourceType());
					}
				}
			}
		}

		ObjectProperty properties = new ObjectProperty();
		properties.setName("properties");
		properties.setProperties(responseProps);

		// "{activityName}" is used literally as the property key inside activities.
		ObjectProperty activity = new ObjectProperty();
		activity.setProperties(new LinkedHashMap<String, Property>());
		activity.setName("{activityName}");
		activity.getProperties().put("activity", new StringProperty());
		StringProperty st7 = new StringProperty();
		st7.setDescription("The status of the transaction");
		activity.getProperties().put("transactionStatus", st7);
		StringProperty st5 = new StringProperty();
		st5.setDescription("The Identifier of the record created");
		activity.getProperties().put("id", st5);

		ObjectProperty activities = new ObjectProperty();
		activities.setName("activities");
		activities.setProperties(new LinkedHashMap<String, Property>());
		activities.getProperties().put(activity.getName(), activity);

		// The final order of response keys is arrangementActivity (only when the main screen had
		// fields), then activities, then properties.
		response.put(activities.getName(), activities);
		response.put(properties.getName(), properties);

		// Only non-view POSTs, and PUTs other than authorize, get a body schema. A
		// view-arrangement GET leaves bp named but never attaches it.
		if (!isViewArrangement && (resourcePath.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.POST || (resourcePath
				.getMethod() == com.fendenor.irf.inventory.model.Path.MethodType.PUT && !"authorize"
				.equalsIgnoreCase(resourcePath.getFunction())))) {

			Model schema = SwaggerPathHelper.createModel(props, definitionName,
					com.fendenor.irf.inventory.model.Resource.ResourceType.Screen,
					definitions, requestModelName, mandatoryFieldList, domain);
			schema.setDescription(resourcePath.getOperationId());
			schema.setTitle(resourcePath.getOperationId());
			bp.setSchema(schema);
			operation.addParameter(bp);
		}

		// Called after the body parameter is added, so header parameters come after it in the
		// operation's parameter list.
		SwaggerPathHelper.createHeaderParameter(operation);

		// The response model is identified as definitionName + "Response" and named
		// responseModelName + "_Response", for example "G_ACT_A_B_R_Response" with response
		// payload id "R".
		Model scheme = SwaggerPathHelper
				.createModel(
						response,
						definitionName + "Response",
						com.fendenor.irf.inventory.model.Resource.ResourceType.Activity,
						definitions, responseModelName + "_Response", domain);

		Property responseSchema = SwaggerPathHelper.createSchemaRef(scheme);
		exampleResponse.setDescription(resourcePath.getOperationId()+ "Response");
		exampleResponse.setSchema(responseSchema);
		operation.setResponses(new LinkedHashMap<String, Response>());
		operation.getResponses().put("200", exampleResponse);
		Response errorResponse = null;

		// Each entry's value is {type label, message suffix}. errorList is a HashMap, so the order
		// in which 400, 500 and default are put into the responses map is not fixed by this code.
		Map<String, String[]> errorList = new HashMap<String, String[]>();
		errorList.put("400", new String[] { "Business", "for bad requests" });
		errorList.put("500", new String[] { "System", "caused by server" });
		errorList.put("default", new String[] { "", "" });
		for(Map.Entry<String, String[]> err : errorList.entrySet()) {
			// View arrangements use the generic error spec; all other activities use the
			// arrangement error model built below.
			if (isViewArrangement) {
				errorResponse = SwaggerPathHelper.createErrorSpec(definitions,err.getValue());
			}
			else {
				errorResponse = createAAErrorResponse(definitions, err.getValue());
			}
			operation.getResponses().put(err.getKey(), errorResponse);
		}

		return path;
	}

	/**
	 * Sets the resource's actual activity. A name ending in "-ARRANGEMENT" is kept as is.
	 * Otherwise, for "A-B-C", the first item whose property class id equals "C" and whose property
	 * id is "P" produces "A-B-P". With no match the name is kept. The name needs at least three
	 * dash-separated parts whenever list is non-empty, or parts[2] throws.
	 */
	private static void generateActualActivityName(Resource resourceModel,
			List<ProductGroupActivityResult> list, String activity) {

		if (activity.endsWith("-ARRANGEMENT")) {
			resourceModel.setActualActivity(activity);
			return;
		}

		String[] parts = activity.split("-");
		for (ProductGroupActivityResult pgar : list) {
			if (pgar.getPropertyClassId().equals(parts[2])) {
				resourceModel.setActualActivity(parts[0] + "-" + parts[1]
						+ "-" + pgar.getPropertyId());
				return;
			}
		}

		resourceModel.setActualActivity(activity);
	}

	/**
	 * Adds one response entry for an item under its pretty-printed property id, replacing any
	 * earlier entry with that id. The entry is an object with a header (transactionStatus,
	 * optional audit, id, status) and a body holding the screen's fields.
	 */
	private static void createResponsePropertyMap(VersionModel vm,
			ProductGroupActivityResult item,
			Map<String, Property> responseProps, String domain,
			Stack<String> urlResourceStack, Resource.ResourceType resourceType) {

		Map<String, Property> props2 = VersionPathCreator
				.createScreenPropertyMap(vm, new ArrayList<String>(),
						domain, urlResourceStack, resourceType);

		Map<String, Property> resItemOP = new LinkedHashMap<String, Property>();

		ObjectProperty bodyOP = new ObjectProperty();

		ObjectProperty headerOP = new ObjectProperty();
		headerOP.setProperties(new LinkedHashMap<String, Property>());
		StringProperty st7 = new StringProperty();
		st7.setDescription("The status of the transaction");
		headerOP.getProperties().put("transactionStatus", st7);

		// The audit block is added only when the body has fields, so an empty screen yields a
		// header without audit.
		if (!props2.isEmpty()) {
			ObjectProperty auditOP = new ObjectProperty();
			auditOP.setProperties(new LinkedHashMap<String, Property>());
			String[] auditFields = new String[] { "T24_time", "versionNumber",
					"requestParse_time", "responseParse_time" };
			// Each audit field is added only if the "retail" vocabulary has an entry for it.
			// T24_time becomes an integer, versionNumber a string, and the two parse times
			// decimals.
			for (String auditField : auditFields) {
				VocabularyEntry vocabEntry = VocabularyLoader.getInstance()
						.search("retail", auditField);
				IntegerProperty it = new IntegerProperty();
				StringProperty st = new StringProperty();
				DecimalProperty dt = new DecimalProperty();
				if (vocabEntry != null) {
					if (auditField.equalsIgnoreCase("T24_time")) {
						it.setDescription(vocabEntry.getDescription());
						auditOP.getProperties().put(auditField, it);
					} else if (!auditField.equalsIgnoreCase("versionNumber")) {
						dt.setDescription(vocabEntry.getDescription());
						auditOP.getProperties().put(auditField, dt);
					} else {
						st.setDescription(vocabEntry.getDescription());
						auditOP.getProperties().put(auditField, st);
					}
				}
			}
			headerOP.getProperties().put("audit", auditOP);
		}
		StringProperty st5 = new StringProperty();
		st5.setDescription("The Identifier of the record created");
		headerOP.getProperties().put("id", st5);
		StringProperty st6 = new StringProperty();
		st6.setDescription("The status of the record");
		headerOP.getProperties().put("status", st6);

		ObjectProperty resItemProp = new ObjectProperty();
		bodyOP.setProperties(props2);

		resItemOP.put("header", headerOP);
		resItemOP.put("body", bodyOP);
		resItemProp.setProperties(resItemOP);

		String prop = item.getPropertyId();
		prop = URLHelper.prettyPrintT24Field(prop);
		responseProps.put(prop, resItemProp);
	}

	private static VersionModel getResponseVersionModel(String application) {
		return getResponseVersionModel(application, null);
	}

	/**
	 * Resolves the screen id for the application first; if there is none, it returns null without
	 * a metadata lookup.
	 */
	private static VersionModel getResponseVersionModel(String application,
			RequestContext rc) {
		VersionModel vm = null;
		String key = ModelFactory.getInstance()
				.getScreenIdForArrangementApplication(application, rc);
		if (key != null) {
			vm = ModelFactory.getInstance().getScreenMetaData(key, rc);
		}
		return vm;
	}

	private static Response createAAErrorResponse(
			Map<String, Model> definitions) {
		String[] errResp = {"",""};
		return createAAErrorResponse(definitions, errResp);
	}
	/**
	 * errResp[0] is the error type label and errResp[1] the message suffix. {"Business", "for bad
	 * requests"} gives the model id "BusinessArrangementErrorResponse", the name
	 * "BusinessactivityErrorResponse", and "for bad requests" appended to the message description.
	 * The default entry's empty strings give the id "ArrangementErrorResponse".
	 */
	private static Response createAAErrorResponse(
			Map<String, Model> definitions, String[] errResp) {
		Response response = new Response();

		ArrayProperty errorDetails = new ArrayProperty();

		errorDetails.setName("errorDetails");

		Map<String, Property> map = new LinkedHashMap<String, Property>();
		String[] errorFields = { "fieldName", "code", "message", "property" };
		// Only the message field takes the suffix; the other fields append an empty string to
		// their vocabulary description.
		Map<String,String> errFields = new HashMap<String,String>();
		errFields.put("fieldName", "");
		errFields.put("code", "");
		errFields.put("message", errResp[1]);
		errFields.put("property", "");
		for (String err : errorFields) {

			VocabularyEntry vocabEntry = VocabularyLoader.getInstance().search(
					"retail", err);

			StringProperty st = new StringProperty();
			if (vocabEntry != null) {
				st.setDescription(vocabEntry.getDescription() + errFields.get(err));


			} else {
				// Built-in descriptions are used when the vocabulary has no entry. Any field other
				// than the first three is described as the product property id.
				if (err == "fieldName") {
					st.setDescription("The name of the field");
				} else if (err == "code") {
					st.setDescription("The identifier of the error message");
				} else if (err == "message") {
					st.setDescription("The actual Transact error message " + errResp[1]);
				} else {
					st.setDescription("Id of the product property");
				}

			}
			map.put(err, st);
		}

		ObjectProperty errorItem = new ObjectProperty();
		errorItem.setProperties(map);
		errorDetails.setItems(errorItem);

		Map<String, Property> errorMap = new LinkedHashMap<String, Property>();
		errorMap.put("errorDetails", errorDetails);

		StringProperty st = new StringProperty();
		// With an empty type label, as for the default entry, the description ends right after the
		// colon and space.
		st.setDescription("The identifier of error type: " + errResp[0]);
		errorMap.put("type", st);

		Model scheme = SwaggerPathHelper.createModel(errorMap, errResp[0] + "ArrangementErrorResponse",
				com.fendenor.irf.inventory.model.Resource.ResourceType.Activity,
				definitions, errResp[0] + "activityErrorResponse","");
		Property responseSchema = SwaggerPathHelper.createSchemaRef(scheme);
		response.setDescription(errResp[0] + "ArrangementErrorResponse");
		response.setSchema(responseSchema);

		return response;
	}

}
