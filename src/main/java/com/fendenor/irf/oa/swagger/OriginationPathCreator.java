/*
 * Builds a Swagger path for one origination endpoint from the application definition
 * OriginationInspector returns for the resource key, role and method. Each form becomes a property
 * of the single item object in a "body" array. Each of the form's formlets becomes a nested object
 * built by VersionPathCreator, with an added "transactionStatus", beside an "action" enum and a
 * "uniqueIdentifier". The same body array appears in the POST/PUT "payload" parameter and in the
 * "200" response, under different headers. Methods other than POST and PUT keep a plain "default"
 * response, while POST and PUT get 400, 500 and default responses carrying a header-and-error
 * schema.
 */
package com.fendenor.irf.oa.swagger;

import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.api.factory.VersionPathCreator;
import com.fendenor.irf.inventory.model.Path.MethodType;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.oa.ApplicationDefinition;
import com.fendenor.irf.oa.Form;
import com.fendenor.irf.oa.OriginationInspector;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.util.URLHelper;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.properties.ArrayProperty;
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
 * The path creator class for the origination resource.
 */
public class OriginationPathCreator {

	public static Path createPath(Resource resourceModel, com.fendenor.irf.inventory.model.Path resourcePath) {
		String url = resourcePath.getUrl();

		// Ensures element 1 of the split is the first segment: "loans/{id}" becomes "/loans/{id}",
		// giving domain "loans".
		if (!url.startsWith("/")) {
			url = "/" + url;
		}

		String domain = url.split("/")[1];
		// Segments, minus letter/digit/hyphen placeholders, are pushed in reverse so the first is
		// on top; this one stack instance is shared by every formlet's property-map call.
		List<String> urlResourceStackList = Arrays.asList(url.replaceAll("\\{[A-Za-z0-9-]+\\}", "").split("/"));
		Stack<String> urlResourceStack = new Stack<String>();
		RecordHelper recordHelper = new RecordHelper(resourcePath.getCompanyId());

		for (int i = urlResourceStackList.size() - 1; i >= 0; i--) {
			urlResourceStack.push(urlResourceStackList.get(i));
		}

		ApplicationDefinition applicationDefinition = OriginationInspector.process(resourceModel.getKey(), recordHelper, resourceModel.getRole(), resourcePath.getMethod()
				.toString());
		List<Form> forms = applicationDefinition.getForms();

		Path path = new Path();
		Operation operation = new Operation();

		operation.setOperationId(resourcePath.getOperationId());

		List<String> produces = new ArrayList<String>();
		produces.add("application/json");

		operation.setProduces(produces);

		operation.setSummary(resourcePath.getSummary());

		operation.setDescription(resourcePath.getDescription());

		List<String> tags = new ArrayList<String>();

		// Tags default to an empty list when the path has none.
		if (null != resourcePath.getTags() && resourcePath.getTags().length > 0) {
			tags = Arrays.asList(resourcePath.getTags());
		}
		operation.setTags(tags);

		if (null != resourcePath.getProperties() && resourcePath.getProperties().containsKey("deprecated")) {
			operation.setDeprecated(resourcePath.getProperties().get("deprecated").equals("true"));
		}
		path.set(resourcePath.getMethod().toString().toUpperCase(), operation);
		if (resourcePath.getMethod() == MethodType.GET) {
			path.setGet(operation);
		}
		if (resourcePath.getMethod() == MethodType.POST) {
			path.setPost(operation);
		}
		if (resourcePath.getMethod() == MethodType.PUT) {
			path.setPut(operation);
		}
		if (resourcePath.getMethod() == MethodType.DELETE) {
			path.setDelete(operation);
		}

		// Path Parameters

		List<String> args = URLHelper.parseURLArguments(url);

		// Parameters go on the Path, not the operation, all typed string with no description; the
		// list exists only when the URL has arguments.
		if (args != null && !args.isEmpty()) {

			path.setParameters(new ArrayList<>());

			for (String arg : args) {

				PathParameter pp = new PathParameter();
				pp.setType("string");
				pp.setName(arg);
				path.getParameters().add(pp);
			}

		}
		SwaggerPathHelper.createHeaderParameter(operation);

		Response exampleResponse = new Response();
		BodyParameter bp = new BodyParameter();
		bp.setName("payload");
		bp.setRequired(true);
		Model payload = new ModelImpl();

		payload.setDescription(resourcePath.getOperationId());
		payload.setTitle(resourcePath.getOperationId());

		Map<String, Property> bodyProperties = new LinkedHashMap<String, Property>();

		ObjectProperty exampleschema = new ObjectProperty();
		ObjectProperty header = new ObjectProperty();
		ObjectProperty body = new ObjectProperty();
		ArrayProperty bodyArray = new ArrayProperty();
		// Form and formlet keys are pretty-printed ids, so two that print alike overwrite each
		// other.
		for (Form form : forms) {
			String formId = form.getId();
			ObjectProperty formProperty = new ObjectProperty();
			Map<String, Property> formProperties = new LinkedHashMap<String, Property>();
			for (VersionModel vm : form.getFormlets()) {

				Map<String, Property> props2 = VersionPathCreator.createScreenPropertyMap(vm, new ArrayList<>(), domain, urlResourceStack,
						resourceModel.getResourceType());
				// Replaces any "transactionStatus" the screen model produced.
				props2.put("transactionStatus", new StringProperty());
				ObjectProperty itemOP = new ObjectProperty();
				itemOP.setProperties(props2);
				String prop = vm.getId();
				prop = URLHelper.prettyPrintT24Field(prop);

				formProperties.put(prop, itemOP);
			}

			// "submit" is the only allowed action value.
			StringProperty actionProperty = new StringProperty();
			List<String> allowedActions = new ArrayList<String>();
			allowedActions.add("submit");
			actionProperty.setEnum(allowedActions);
			formProperties.put("action", actionProperty);

			formProperties.put("uniqueIdentifier", new StringProperty());

			formProperty.setProperties(formProperties);

			bodyProperties.put(URLHelper.prettyPrintT24Field(formId), formProperty);
		}
		// With no forms the item object has no properties.
		body.setProperties(bodyProperties);
		bodyArray.setItems(body);
		Map<String, Property> payloadProperties = new LinkedHashMap<String, Property>();

		// The request header is declared with no properties.
		payloadProperties.put("header", header);
		payloadProperties.put("body", bodyArray);
		payload.setProperties(payloadProperties);
		bp.setSchema(payload);
		Map<String, Property> mainProps = new LinkedHashMap<String, Property>();
		Map<String, Property> headerProperties = new LinkedHashMap<String, Property>();
		// The response has its own {id, status} header but reuses the bodyArray instance, so
		// changing it affects request and response alike.
		ObjectProperty header2 = new ObjectProperty();
		headerProperties.put("id", new StringProperty());
		headerProperties.put("status", new StringProperty());
		header2.setProperties(headerProperties);
		mainProps.put("header", header2);
		mainProps.put("body", bodyArray);
		exampleschema.setProperties(mainProps);
		exampleResponse.setSchema(exampleschema);

		// --adding body parameter only if its POST or PUT
		if (resourcePath.getMethod() == MethodType.POST || resourcePath.getMethod() == MethodType.PUT) {
			// The payload is attached only for POST and PUT; the response schema is built
			// regardless.
			operation.addParameter(bp);
		}

		/*
		 * Response
		 */
		exampleResponse.setDescription(resourcePath.getOperationId() + "Response");
		operation.setResponses(new LinkedHashMap<String, Response>());
		operation.getResponses().put("200", exampleResponse);
		// default
		if (resourcePath.getMethod() != MethodType.POST) {
			// For PUT this entry is later overwritten by the loop's "default", which keeps its
			// original position in the LinkedHashMap.
			Response errorResponse = new Response();
			errorResponse.setDescription("Missing resource response");
			operation.getResponses().put("default", errorResponse);
		}
		// error

		if (resourcePath.getMethod() == MethodType.POST || resourcePath.getMethod() == MethodType.PUT) {

			// HashMap iteration order is unspecified, so the order in which 400, 500 and default
			// are added is not fixed by this code.
			Map<String, String[]> errorList = new HashMap<String, String[]>();
			String[] errorArray = new String[2];
			errorArray[0] = "Business";
			errorArray[1] = "for bad requests";
			errorList.put("400", errorArray);

			String[] errorArray1 = new String[2];
			errorArray1[0] = "System";
			errorArray1[1] = "caused by server";
			errorList.put("500", errorArray1);

			String[] errorArray2 = new String[2];
			errorArray2[0] = "";
			errorArray2[1] = "";
			errorList.put("default", errorArray2);

			for (Map.Entry<String, String[]> err : errorList.entrySet()) {
				// For "400" the type description ends "Business", the message ends "for bad
				// requests", and the response description is "BusinessOriginationErrorResponse".
				Response errorResponse = createErrorResponse(err.getValue());
				errorResponse.setDescription(err.getValue()[0] + "OriginationErrorResponse");
				operation.getResponses().put(err.getKey(), errorResponse);
			}
		}

		return path;
	}

	private static Response createErrorResponse() {
		String[] errResp = new String[2];
		errResp[0] = "";
		errResp[1] = "";
		return createErrorResponse(errResp);
	}
	
	/**
	 * errResp needs at least two elements: index 0 extends the type description, index 1 the
	 * message description. Schema is {header: {id, transactionStatus}, error: {errorDetails:
	 * [{fieldName, code, message}], type}}.
	 */
	private static Response createErrorResponse(String[] errResp) {
		Response errorResponse = new Response();

		ArrayProperty errorDetails = new ArrayProperty();
		errorDetails.setName("errorDetails");

		
		// Error header with the id and the transaction status
		Map<String,Property> headermap = new LinkedHashMap<String, Property>();
		StringProperty stp = new StringProperty();
		stp.setDescription("The identifier of the Origination");
		headermap.put("id", stp);
		StringProperty stp1 = new StringProperty();
		stp1.setDescription("The status of the transaction");
		headermap.put("transactionStatus", stp1);
		
		ObjectProperty header = new ObjectProperty();
		header.setProperties(headermap);
		
		
		Map<String, Property> map = new LinkedHashMap<String, Property>();

		StringProperty st2 = new StringProperty();
		st2.setDescription("The name of the field");
		map.put("fieldName", st2);

		StringProperty st3 = new StringProperty();
		st3.setDescription("The identifier of the error message");
		map.put("code", st3);

		StringProperty st4 = new StringProperty();
		st4.setDescription("The actual Transact error message " + errResp[1]);
		map.put("message", st4);

		ObjectProperty errorItem = new ObjectProperty();
		errorItem.setProperties(map);
		errorDetails.setItems(errorItem);

		Map<String, Property> errorMap = new LinkedHashMap<String, Property>();
		errorMap.put("errorDetails", errorDetails);

		StringProperty st5 = new StringProperty();
		st5.setDescription("The identifier of error type: " + errResp[0]);
		errorMap.put("type", st5);

		ObjectProperty error = new ObjectProperty();
		error.setProperties(errorMap);

		Map<String, Property> errorProperties = new LinkedHashMap<String, Property>();
		errorProperties.put("header", header);
		errorProperties.put("error", error);

		ObjectProperty errorSchema = new ObjectProperty();
		errorSchema.setProperties(errorProperties);

		errorResponse.setSchema(errorSchema);
		return errorResponse;
	}

}
