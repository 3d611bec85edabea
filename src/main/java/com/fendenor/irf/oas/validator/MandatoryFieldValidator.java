/*
 * Checks that required parts of a spec are present: the version tag, the info title and version,
 * and a non-empty paths map. For GET, POST, PUT and DELETE it also requires responses with
 * descriptions, and name, in and type details on their parameters. The path walk copies each
 * operation's parameters into a list and checks responses on the spot. The parameter list is
 * checked only after all paths are walked, so parameter messages come last. validate and
 * validateOpenAPI fill separate field lists and return those instead of the inherited causes.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Model;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.SerializableParameter;
import io.swagger.models.properties.Property;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MandatoryFieldValidator extends Validator {
	/**
	 * Parameters of every inspected Swagger 2 operation, gathered during the path walk and checked
	 * afterwards; the list is held on the instance.
	 */
	List<Parameter> parameterlist = new ArrayList<Parameter>();
	/**
	 * Only a holder for the responses map of the operation being examined; each branch reassigns
	 * it before reading.
	 */
	Map<String, Response> response = new HashMap<String, Response>();
	/**
	 * Result of validate; its messages are plain text rather than Causes constants.
	 */
	ArrayList<String> mandatoryList = new ArrayList<String>();
	/**
	 * OpenAPI 3 counterparts of the three fields above, used only by validateOpenAPI.
	 */
	List<io.swagger.v3.oas.models.parameters.Parameter> OpenAPIParameterlist = new ArrayList<io.swagger.v3.oas.models.parameters.Parameter>();
	Map<String, ApiResponse> OpenAPIResponse = new HashMap<String, ApiResponse>();
	ArrayList<String> OpenAPIMandatoryList = new ArrayList<String>();
	@Override
	public List<String> validate(Swagger swagger) {

		// The tag must equal the string 2.0 exactly, so "2" or "2.0.0" both add the message; the
		// null test runs first so equals is never called on null.
		if(isNullOrEmpty(swagger.getSwagger()) || !(swagger.getSwagger().equals("2.0"))) {
			mandatoryList.add("swagger tag is mandatory and must be " + "2.0");
		}
		if(swagger.getInfo()!=null) {
			if(isNullOrEmpty(swagger.getInfo().getTitle())) {
				mandatoryList.add("title is mandatory");
			}
			if(isNullOrEmpty(swagger.getInfo().getVersion())) {
				mandatoryList.add("version is mandatory");
			}
		}else {
			mandatoryList.add("info is mandatory");
		}

		// A null or empty paths map adds one message and skips all operation checks, so no
		// parameters are gathered from this spec.
		if((swagger.getPaths() == null) || (swagger.getPaths().isEmpty())){
			mandatoryList.add("paths are mandatory");
		}else {
			Map<String,Path> urlPath=swagger.getPaths();
			for(Path path : urlPath.values()){
				if(path.getGet()!=null) {

					// getParameters is used without a null check here, so each inspected operation
					// must supply a list, even an empty one.
					parameterlist.addAll(path.getGet().getParameters());
					if( (path.getGet().getResponses() == null) || (path.getGet().getResponses().isEmpty())){
						// This message does not name the operation, so several operations without
						// responses give identical entries.
						mandatoryList.add("Responses are mandatory");
					}else {
						response = path.getGet().getResponses();
						for(Response r : response.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								// Each response lacking a description adds one message with the
								// operation id; a null id prints as null.
								mandatoryList.add("description for response is mandatory for " + path.getGet().getOperationId());
							}
						}
					}

				}
				if(path.getPost()!=null) {
					parameterlist.addAll(path.getPost().getParameters());

					if( (path.getPost().getResponses() == null) || (path.getPost().getResponses().isEmpty())){
						mandatoryList.add("Responses are mandatory");
					}else {
						response = path.getPost().getResponses();
						for(Response r : response.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								mandatoryList.add("description for response is mandatory for " + path.getPost().getOperationId());
							}
						}
					}
				}
				if(path.getPut()!=null) {
					parameterlist.addAll(path.getPut().getParameters());
					if( (path.getPut().getResponses() == null) || (path.getPut().getResponses().isEmpty())){
						mandatoryList.add("Responses are mandatory");
					}else {
						response = path.getPut().getResponses();
						for(Response r : response.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								mandatoryList.add("description for response is mandatory for " + path.getPut().getOperationId());
							}
						}
					}		
				}
				if(path.getDelete()!=null) {
					parameterlist 	.addAll(path.getDelete().getParameters());
					if( (path.getDelete().getResponses() == null) || (path.getDelete().getResponses().isEmpty())){
						mandatoryList.add("Responses are mandatory");
					}else {
						response = path.getDelete().getResponses();
						for(Response r : response.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								mandatoryList.add("description for response is mandatory for " + path.getDelete().getOperationId());
							}
						}
					}
				}
			}
		}
		// Parameters are checked in gathered order: first name and in, then the body schema, or
		// the type and items. For example, a query parameter of type array with no items adds the
		// items message.
		if((parameterlist!=null) && (!parameterlist.isEmpty())) {
			for(Parameter p: parameterlist) {
				if((p.getIn()==null) || (p.getIn().isEmpty())  || (p.getName()==null) || (p.getName().isEmpty())) {

					mandatoryList.add(("name and in are mandatory for parameters"));
				}else {

					// Any BodyParameter instance takes this branch and needs a schema; the Model
					// overload of isNullOrEmpty only tests for null.
					if(p.getIn() == "body" || p instanceof BodyParameter) {
						BodyParameter bp = (BodyParameter)p;
						if(isNullOrEmpty(bp.getSchema())) {
							mandatoryList.add("schema is mandatory if 'in' is body in parameters");
						}
					}else {
						// Every parameter that is not a body parameter is treated as a
						// SerializableParameter to read its type and items.
						SerializableParameter parameter = (SerializableParameter) p;
						if(isNullOrEmpty(parameter.getType())){
							mandatoryList.add("type is mandatory in parameters");
						}else{
							// Type array needs items; the Property overload only tests items for
							// null.
							if(parameter.getType().equals("array") && isNullOrEmpty(parameter.getItems())){
								mandatoryList.add("items is mandatory if type is an array");
							}
						}
					}
				}
			}
		}				
		// Returns mandatoryList rather than the inherited causes, so this result holds only the
		// messages built in this class.
		return mandatoryList;
	}
	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		
		// The tag must equal 3.0.1 exactly; 3.0.0 or 3.1.0 adds the message.
		if(isNullOrEmpty(openApi.getOpenapi()) || !openApi.getOpenapi().equals("3.0.1")) {
			OpenAPIMandatoryList.add("OpenAPI tag is mandatory and must be 3.0.1");
		}
		if(openApi.getInfo()!=null) {
			if(isNullOrEmpty(openApi.getInfo().getTitle())) {
				OpenAPIMandatoryList.add("title is mandatory");
			}
			if(isNullOrEmpty(openApi.getInfo().getVersion())) {
				OpenAPIMandatoryList.add("version is mandatory");
			}
		}else {
			OpenAPIMandatoryList.add("info is mandatory");
		}

		if((openApi.getPaths() == null) || (openApi.getPaths().isEmpty())){
			OpenAPIMandatoryList.add("paths are mandatory");
		}else {
			Map<String,PathItem> urlPath=openApi.getPaths();
			for(PathItem path : urlPath.values()){
				if(path.getGet()!=null) {
					// Unlike validate, an operation with no parameter list is skipped here rather
					// than added.
					if(path.getGet().getParameters() != null) {
						OpenAPIParameterlist.addAll(path.getGet().getParameters());
					}	
					if( (path.getGet().getResponses() == null) || (path.getGet().getResponses().isEmpty())){
						OpenAPIMandatoryList.add("Responses are mandatory");
					}else {
						OpenAPIResponse = path.getGet().getResponses();
						for(ApiResponse r : OpenAPIResponse.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								OpenAPIMandatoryList.add("description for response is mandatory for " + path.getGet().getOperationId());
							}
						}
					}

				}
				if(path.getPost()!=null) {
					if(path.getPost().getParameters() != null) {
						OpenAPIParameterlist.addAll(path.getPost().getParameters());
					}

					if( (path.getPost().getResponses() == null) || (path.getPost().getResponses().isEmpty())){
						OpenAPIMandatoryList.add("Responses are mandatory");
					}else {
						OpenAPIResponse = path.getPost().getResponses();
						for(ApiResponse r : OpenAPIResponse.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								OpenAPIMandatoryList.add("description for response is mandatory for " + path.getPost().getOperationId());
							}
						}
					}
				}
				if(path.getPut()!=null) {
					if(path.getPut().getParameters() != null) {
						OpenAPIParameterlist.addAll(path.getPut().getParameters());
					}
					if( (path.getPut().getResponses() == null) || (path.getPut().getResponses().isEmpty())){
						OpenAPIMandatoryList.add("Responses are mandatory");
					}else {
						OpenAPIResponse = path.getPut().getResponses();
						for(ApiResponse r : OpenAPIResponse.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								OpenAPIMandatoryList.add("description for response is mandatory for " + path.getPut().getOperationId());
							}
						}
					}		
				}
				if(path.getDelete()!=null) {
					if(path.getDelete().getParameters() != null) {
						OpenAPIParameterlist 	.addAll(path.getDelete().getParameters());
					}
					if( (path.getDelete().getResponses() == null) || (path.getDelete().getResponses().isEmpty())){
						OpenAPIMandatoryList.add("Responses are mandatory");
					}else {
						OpenAPIResponse = path.getDelete().getResponses();
						for(ApiResponse r : OpenAPIResponse.values()) {
							if(isNullOrEmpty(r.getDescription())) {
								OpenAPIMandatoryList.add("description for response is mandatory for " + path.getDelete().getOperationId());
							}
						}
					}
				}
			}
		}
		// OpenAPI 3 has no body parameter; the type and array items of a parameter are in its schema.
		for(io.swagger.v3.oas.models.parameters.Parameter p: OpenAPIParameterlist) {
			// Name and in are checked first; only a parameter with both goes on to the schema
			// checks.
			if((p.getIn()==null) || (p.getIn().isEmpty())  || (p.getName()==null) || (p.getName().isEmpty())) {

				OpenAPIMandatoryList.add(("name and in are mandatory for parameters"));
			}else {
				// A parameter without a schema, or whose schema has no type, adds the type
				// message.
				if(p.getSchema() == null || isNullOrEmpty(p.getSchema().getType())){
					OpenAPIMandatoryList.add("type is mandatory in parameters");
				}else{
					// An array type passes only when the schema is an ArraySchema with items set.
					// For example, a plain Schema with type array adds the message, and so does an
					// ArraySchema whose items are null.
					if(p.getSchema().getType().equals("array") && !(p.getSchema() instanceof ArraySchema && ((ArraySchema) p.getSchema()).getItems() != null)){
						OpenAPIMandatoryList.add("items is mandatory if type is an array");
					}
				}
			}
		}
		// Returns OpenAPIMandatoryList, which only this method fills.
		return OpenAPIMandatoryList;
	}

	/**
	 * This overload and the Model one below only test for null; these types have no empty state to
	 * check.
	 */
	private boolean isNullOrEmpty(Property items){
		if(items!=null) {
			return false;
		}
		return true;
	}

	private boolean isNullOrEmpty(Model schema){
		if(schema!=null) {
			return false;
		}
		return true;
	}

	/**
	 * Null and empty strings both count as missing.
	 */
	private boolean isNullOrEmpty(String value) {

		if ((value != null) && (!value.isEmpty())) {
			return false;
		}
		return true;
	}

}
