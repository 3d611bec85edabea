/*
 * Builds a Swagger path for one generic arrangement activity endpoint. createPath asks a
 * GenericActivityInspector for the activity's version model, header model and target id, turns
 * both models into property maps through VersionPathCreator, and builds one operation from them.
 * POST and PUT get a required "payload" body and a fixed arrangementActivity response. Other
 * methods get vocabulary-described path parameters and a response built from the same two maps.
 * Each operation ends with a "200" success and a "default" error response, whose schemas come from
 * the static helpers, and each helper builds new objects on every call.
 */
package com.fendenor.irf.oa.swagger;

import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.api.factory.VersionPathCreator;
import com.fendenor.irf.inventory.model.Path.MethodType;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.oa.GenericActivityInspector;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.vocab.Description;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * GenericActivityPathCreator class for creating the path of the arrangement
 *
 */
public class GenericActivityPathCreator {

	/**
	 * Creates the path of the arrangement
	 * 
	 * @param resourceModel
	 *            the resource
	 * @param resourcePath
	 *            the sample path
	 * @param definitions
	 *            the already existing definitions for that resource
	 * @return the path
	 */
	public static Path createPath(Resource resourceModel, com.fendenor.irf.inventory.model.Path resourcePath, Map<String, Model> definitions) {
		Path path = new Path();
		Response errorResponse = new Response();
		Response successResponse = new Response();
		Operation operation = new Operation();

		// The operation id is reused as the body model title and, for methods other than POST and
		// PUT, as the prefix of the success response description.
		operation.setOperationId(resourcePath.getOperationId());

		List<String> produces = new ArrayList<String>();
		produces.add("application/json");

		operation.setProduces(produces);
		operation.setTags(Arrays.asList(resourcePath.getTags()));

		// Only the exact value "true" marks the operation deprecated; any other value sets false,
		// and without the key the flag is left unset.
		if (null != resourcePath.getProperties() && resourcePath.getProperties().containsKey("deprecated")) {
			operation.setDeprecated(resourcePath.getProperties().get("deprecated").equals("true"));
		}

		path.set(resourcePath.getMethod().toString().toLowerCase(Locale.ROOT), operation);

		// Expects a leading "/", so element 0 of the split is empty and element 1 is the first
		// segment: "/holdings/accounts/{id}" gives domain "holdings", which later selects
		// domain-specific parameter descriptions.
		String domain = resourcePath.getUrl().split("/")[1];
		RecordHelper recordHelper = new RecordHelper(resourcePath.getCompanyId());

		switch (resourcePath.getMethod().toString().toUpperCase()) {
		case "POST":
			path.setPost(operation);

			break;
		case "GET":
			path.setGet(operation);

			break;
		case "PUT":
			path.setPut(operation);

			break;
		}

		// Only placeholders made of letters, digits and hyphens are stripped. Reverse pushing
		// leaves the first segment on top: "/holdings/accounts/{id}/activities" pops as "",
		// "holdings", "accounts", "", "activities".
		List<String> urlResourceStackList = Arrays.asList(resourcePath.getUrl().replaceAll("\\{[A-Za-z0-9-]+\\}", "").split("/"));
		Stack<String> urlResourceStack = new Stack<String>();

		for (int i = urlResourceStackList.size() - 1; i >= 0; i--) {
			urlResourceStack.push(urlResourceStackList.get(i));
		}

		String type = resourceModel.getResourceType().toString().toLowerCase();
		GenericActivityInspector genericActivityInspector = new GenericActivityInspector(type, resourceModel.getKey(),
				recordHelper);

		VersionModel versionModel = genericActivityInspector.getVersionModel();

		// The same stack instance goes to both calls, so anything the first call does to it is
		// seen by the second.
		Map<String, Property> successModelProperties = VersionPathCreator.createScreenPropertyMap(versionModel, new ArrayList<>(), domain,
				urlResourceStack, resourceModel.getResourceType());

		Map<String, Property> mainModelProperties = VersionPathCreator.createScreenPropertyMap(genericActivityInspector.getHeaderModel(),
				new ArrayList<>(), domain, urlResourceStack, resourceModel.getResourceType());

		// Names the nested version-model object inside the body and prefixes the POST/PUT response
		// and error descriptions.
		String objectName = URLHelper.prettyPrintT24Field(genericActivityInspector.getTargetId());
			

		ObjectProperty header = createActivityHeaderObject(resourcePath.getMethod());
		Map<String, Property> mainProperties;
		SwaggerPathHelper.createHeaderParameter(operation);

		if (resourcePath.getMethod() == MethodType.POST || resourcePath.getMethod() == MethodType.PUT) {

			// Body schema is {header, body}, where body holds the header-model properties plus,
			// under objectName, an object of the version-model properties; the response below does
			// not depend on these models.
			mainProperties = createMainProperties(successModelProperties, mainModelProperties, false,header, objectName);

			/*
			 * BODY
			 */
			BodyParameter bp = new BodyParameter();
			bp.setName("payload");
			bp.setRequired(true);

			Model model = new ModelImpl();
			model.setDescription(resourcePath.getOperationId());
			model.setTitle(resourcePath.getOperationId());

			bp.setSchema(model);
			
			model.setProperties(mainProperties);

			operation.addParameter(bp);

			/*
			 * RESPONSE
			 */
			successResponse = createTempResponse(objectName + "Response", resourcePath.getMethod());
	        
		} else {
			/*
			 * Path Parameters
			 */
			List<String> args = URLHelper.parseURLArguments(resourcePath.getUrl());

			// Each URL argument becomes a path parameter on the operation; a null or empty list
			// adds none.
			if (args != null && !args.isEmpty()) {
				String baseType = "string";
				String format = null;
				for (String arg : args) {
					PathParameter pp = new PathParameter();
					// Arguments with no "retail" vocabulary entry get no description.
					VocabularyEntry entry = VocabularyLoader.getInstance().search("retail", arg);
					if (entry != null) {
						// Description sources in order: a context-dependent Description keyed by
						// the argument, then the entry's text for the URL domain, then its general
						// description.
						if (VocabularyLoader.getInstance().getDescriptions().containsKey(arg)) {
							String description = "";
							Stack<String> descriptionStack = new Stack<String>();
							List<String> urlArr = Arrays.asList(resourcePath.getUrl().split("/"));
							// If "{arg}" is not literally in the URL, indexOf gives -1 and the
							// stack stays empty. Otherwise earlier non-placeholder segments are
							// pushed nearest first: "/holdings/accounts/{id}" leaves "accounts" at
							// the bottom and "" on top.
							int index = urlArr.indexOf("{" + arg + "}");
							for (int i = index - 1; i >= 0; i--) {
								if (!urlArr.get(i).contains("{")) {
									descriptionStack.push(urlArr.get(i));
								}
							}

							// A clone is passed so the lookup leaves descriptionStack unchanged.
							description = ((Description) VocabularyLoader.getInstance().getDescriptions().get(arg)).findDescription(descriptionStack.clone(), new Stack<String>());

							pp.setDescription(description);
						} else if (entry.getDomainSpecificDescriptions() != null && entry.getDomainSpecificDescriptions().keySet().size() > 0) {
							if (entry.getDomainSpecificDescriptions().containsKey(domain)) {
								pp.setDescription((String) entry.getDomainSpecificDescriptions().get(domain));
							} else {
								pp.setDescription(entry.getDescription());
							}
						} else {
							pp.setDescription(entry.getDescription());
						}
					}

					// Maps a baseType name to a Swagger type and format, e.g. "timestamp" to
					// string/date-time, "amount" to number. Both variables live outside the loop,
					// so values carry over between arguments.
					switch (baseType.toLowerCase()) {
					case "date":
						baseType = "string";
						format = "date";

						break;
					case "timestamp":
						baseType = "string";
						format = "date-time";

						break;
					case "amount":
						baseType = "number";

						break;
					case "numeric":
						baseType = "number";

						break;
					case "integer":
						baseType = "integer";
						format = "int32";

						break;
					case "boolean":
						baseType = "boolean";

						break;
					default:
						baseType = "string";

						break;
					}

					pp.setType(baseType);

					if (format != null) {
						pp.setFormat(format);
					}

					pp.setName(arg);

					operation.getParameters().add(pp);
				}
			}
		

			/*
			 * RESPONSE
			 */
			successResponse = createResponse(successModelProperties, mainModelProperties, false, resourcePath.getOperationId() + "Response", header,objectName);
		}

		/*
		 * ERRORS
		 */
		errorResponse = createErrorResponse(objectName + "Error", resourcePath.getMethod());

		// Insertion order keeps "200" ahead of "default" in the output.
		Map<String, Response> map = new LinkedHashMap<String, Response>();
		map.put("200", successResponse);
		map.put("default", errorResponse);
		operation.setResponses(map);

		return path;
	}

	/**
	 * Schema is {header, error: {errorDetails: [{fieldName, code, message}], type}}, with the same
	 * method-dependent header as the success response.
	 */
	private static Response createErrorResponse(String description, MethodType methodType) {
		Response response = new Response();
		response.setDescription(description);

		Map<String, Property> errorProperties = new LinkedHashMap<String, Property>();

		ObjectProperty header = createActivityHeaderObject(methodType);
		errorProperties.put("header", header);

		ArrayProperty errorDetails = new ArrayProperty();
		errorDetails.setName("errorDetails");

		Map<String, Property> map = new LinkedHashMap<String, Property>();

		StringProperty st = new StringProperty();
		st.setDescription("The name of the field");
		map.put("fieldName", st);

		StringProperty st2 = new StringProperty();
		st2.setDescription("The identifier of the error message");
		map.put("code", st2);

		StringProperty st3 = new StringProperty();
		st3.setDescription("The actual Transact error message");
		map.put("message", st3);

		ObjectProperty errorItem = new ObjectProperty();
		errorItem.setProperties(map);
		errorDetails.setItems(errorItem);

		Map<String, Property> errorMap = new LinkedHashMap<String, Property>();
		errorMap.put("errorDetails", errorDetails);

		StringProperty st4 = new StringProperty();
		st4.setDescription("The identifier of error type");
		errorMap.put("type", st4);

		ObjectProperty error = new ObjectProperty();
		error.setProperties(errorMap);

		errorProperties.put("error", error);

		ObjectProperty schema = new ObjectProperty();
		schema.setProperties(errorProperties);

		response.setSchema(schema);
		return response;
	}

	/**
	 * Schema is {header, body: {arrangementActivity: {activityId, effectiveDate, parties:
	 * [{partyId}]}}}; only the header varies with the method.
	 */
	private static Response createTempResponse(String description, MethodType methodType) {
		Response response = new Response();
		response.setDescription(description);

		Map<String, Property> mainProperties = new LinkedHashMap<String, Property>();

		ObjectProperty header = createActivityHeaderObject(methodType);
		mainProperties.put("header", header);

		Map<String, Property> bodyProperties = new LinkedHashMap<String, Property>();

		ObjectProperty arrangementActivity = new ObjectProperty();
		bodyProperties.put("activityId", new StringProperty());
		bodyProperties.put("effectiveDate", new StringProperty());

		ArrayProperty parties = new ArrayProperty();
		ObjectProperty part = new ObjectProperty();
		Map<String, Property> partyMap = new LinkedHashMap<String, Property>();
		partyMap.put("partyId", new StringProperty());
		part.setProperties(partyMap);
		parties.setItems(part);
		bodyProperties.put("parties", parties);
		
		arrangementActivity.setProperties(bodyProperties);
		
		Map<String, Property> arrangeActivityMap = new LinkedHashMap<String, Property>();
		arrangeActivityMap.put("arrangementActivity", arrangementActivity);
		
		ObjectProperty aaActivity = new ObjectProperty();
		aaActivity.setProperties(arrangeActivityMap);
		mainProperties.put("body", aaActivity);

		ObjectProperty schema = new ObjectProperty();
		schema.setProperties(mainProperties);

		response.setSchema(schema);

		return response;
	}

	/**
	 * Key order is the method-specific ids (GET: "id"; others: "transactionStatus", "aaaId"), then
	 * "status", then "audit" holding one integer timing and two decimal parse times.
	 */
	public static ObjectProperty createActivityHeaderObject(MethodType methodType) {
		ObjectProperty header = new ObjectProperty();
		ObjectProperty audit = new ObjectProperty();
		Map<String, Property> auditProperties = new LinkedHashMap<String, Property>();
		Map<String, Property> headerProperties = new LinkedHashMap<String, Property>();
		if (methodType == MethodType.GET) {
			headerProperties.put("id", new StringProperty());
		} else {
			headerProperties.put("transactionStatus", new StringProperty());
			headerProperties.put("aaaId", new StringProperty());
		}
		IntegerProperty int1 = new IntegerProperty();
		int1.setDescription("Time taken to response by Transact");
		auditProperties.put("T24_time", int1);
		DecimalProperty dp1 = new DecimalProperty();
		dp1.setDescription("Time taken to parse the response by IRIS");
		auditProperties.put("responseParse_time", dp1);
		DecimalProperty dp = new DecimalProperty();
		dp.setDescription("Time taken to parse the request by IRIS");
		auditProperties.put("requestParse_time", dp);
		headerProperties.put("status", new StringProperty());
		header.setProperties(headerProperties);
		audit.setProperties(auditProperties);
		headerProperties.put("audit", audit);
		return header;
	}

	public static Response createResponse(Map<String, Property> properties, Map<String, Property> itemProperties, boolean isError, String description, Property header,
			String name) {
		Response response = new Response();
		response.setDescription(description);

		Map<String, Property> mainProperties = createMainProperties(properties, itemProperties, isError, header,name);

		ObjectProperty schema = new ObjectProperty();
		schema.setProperties(mainProperties);

		response.setSchema(schema);

		return response;
	}

	/**
	 * Builds {header, body} or, when isError, {header, error}. itemProperties is copied into a new
	 * map, so the caller's map is untouched, and name is added last. If itemProperties already has
	 * that key, its value is replaced in place. Example: items {a, b} with name "loan" give body
	 * {a, b, loan: {…properties}}.
	 */
	public static Map<String, Property> createMainProperties(Map<String, Property> properties, Map<String, Property> itemProperties, boolean isError, Property header,
			String name) {
		Map<String, Property> mainProperties = new LinkedHashMap<String, Property>();

		mainProperties.put("header", header);

		ObjectProperty property = new ObjectProperty();
		property.setProperties(properties);

		ObjectProperty item = new ObjectProperty();

		Map<String, Property> copy = new LinkedHashMap<>();
		copy.putAll(itemProperties);
		copy.put(name, property);

		item.setProperties(copy);

		if (isError) {
			mainProperties.put("error", item);
		} else {
			mainProperties.put("body", item);
		}

		return mainProperties;
	}
}
