/*
 * Collects descriptions from the spec info and from the PUT, POST and GET operations, their
 * parameters and their responses, then flags any collected text that contains a tab, carriage
 * return or line feed. A missing info, operation or parameter description adds a cause naming the
 * operation id or parameter name; a missing response description adds nothing. Both validate
 * methods walk their model the same way and fill the shared description list. Each then runs the
 * same regex pass over that list and returns the inherited causes list.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptionValidator  extends Validator{
	/**
	 * Text gathered during a walk for the final line-break check; it is held on the instance, not
	 * per call.
	 */
	private List<String> description=new ArrayList<String>();
	/**
	 * find() succeeds when the text contains at least one tab, CR or LF anywhere, because either
	 * .* part may match nothing; for example "Lists users\nby id" matches while "Lists users by
	 * id" does not.
	 */
	private static String descriptionPattern=".*[\t\r\n]+.*";
	protected static final Pattern DESCRIPTION_REGEX =
			Pattern.compile(descriptionPattern);
	@Override
	public List<String> validate(Swagger swagger) {
		Matcher match;

		// Info is read without a null check, so the model must carry an info object; an empty
		// description counts as missing.
		if(!isNullOrEmpty(swagger.getInfo().getDescription())) {
			description.add(swagger.getInfo().getDescription());

		}else {
			causes.add(Causes.DESCRIPTION_ERROR+" in info of OAS");
		}

		// Only PUT, POST and GET are inspected; other methods on a path contribute nothing here.
		Map<String,Path> urlPath=swagger.getPaths();
		for (Path path : urlPath.values()) {    
			if(path.getPut() != null) {
				if(!isNullOrEmpty(path.getPut().getDescription())) {
					description.add(path.getPut().getDescription());

				}else {
					// The cause is suffixed with the operation id; a missing id is concatenated as
					// the text null.
					causes.add(Causes.DESCRIPTION_ERROR+":"+path.getPut().getOperationId());
				}

				List<Parameter> parameters = path.getPut().getParameters();
				Map<String,Response> responses = path.getPut().getResponses();

				// Parameters are iterated without a null check in this method, so each inspected
				// operation must have a parameter list, even an empty one.
				for(Parameter p : parameters) {
					if(!isNullOrEmpty(p.getDescription())) {
						description.add(p.getDescription());

					}else{
						causes.add(Causes.DESCRIPTION_ERROR+":"+p.getName());
					}
				}
				
				// Response descriptions are only collected for the line-break check; an empty one
				// raises no cause in this validator.
				for(Response r : responses.values()) {
					if(!isNullOrEmpty(r.getDescription())) {
						description.add(r.getDescription());

					}
				}
			}

			if(path.getPost() != null) {
				if(!isNullOrEmpty(path.getPost().getDescription())) {
					description.add(path.getPost().getDescription());

				}else {
					causes.add(Causes.DESCRIPTION_ERROR+":"+path.getPost().getOperationId());
				}

				List<Parameter> parameters = path.getPost().getParameters();
				Map<String,Response> responses = path.getPost().getResponses();

				for(Parameter p : parameters) {
					if(!isNullOrEmpty(p.getDescription())) {
						description.add(p.getDescription());

					}else{
						causes.add(Causes.DESCRIPTION_ERROR+":"+p.getName());
					}
				}

				for(Response r : responses.values()) {
					if(!isNullOrEmpty(r.getDescription())) {
						description.add(r.getDescription());

					}
				}
			}

			if(path.getGet() != null) {
				if(!isNullOrEmpty(path.getGet().getDescription())) {
					description.add(path.getGet().getDescription());

				}else {
					causes.add(Causes.DESCRIPTION_ERROR+":"+path.getGet().getOperationId());
				}

				List<Parameter> parameters = path.getGet().getParameters();
				Map<String,Response> responses = path.getGet().getResponses();

				for(Parameter p : parameters) {
					if(!isNullOrEmpty(p.getDescription())) {
						description.add(p.getDescription());

					}else {
						causes.add(Causes.DESCRIPTION_ERROR+":"+p.getName());
					}
				}

				for(Response r : responses.values()) {
					if(!isNullOrEmpty(r.getDescription())) {
						description.add(r.getDescription());

					}
				}
			}  
		}

		// Each offending text adds one bare DESCRIPTION_ERROR without naming its source, so two
		// multi-line descriptions give two identical entries.
		if(!description.isEmpty()) {
			for(String desc : description) {
				match = DESCRIPTION_REGEX.matcher(desc);
				if(match.find()) {
					causes.add(Causes.DESCRIPTION_ERROR);
				}
			}
		}
		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		Matcher match;
		List<io.swagger.v3.oas.models.parameters.Parameter> parameters = null;
		
		// Same walk as validate, over OpenAPI 3 path items; here an operation without a parameter
		// list is skipped rather than iterated.
		if(!isNullOrEmpty(openApi.getInfo().getDescription())) {
			description.add(openApi.getInfo().getDescription());
		}else {
			causes.add(Causes.DESCRIPTION_ERROR+" in info of OAS");
		}
		
		Map<String,PathItem> urlPath = openApi.getPaths();
		for (PathItem path : urlPath.values()) {    
			if(path.getPut() != null) {
				if(!isNullOrEmpty(path.getPut().getDescription())) {
					description.add(path.getPut().getDescription());
				}else {
					causes.add(Causes.DESCRIPTION_ERROR+":"+path.getPut().getOperationId());
				}

				// Responses are read without a null check, so each inspected operation must have a
				// responses object.
				Map<String,ApiResponse> responses = path.getPut().getResponses();
				
				// parameters is reused across the three methods and only ever holds the list of
				// the operation currently being examined.
				if(path.getPut().getParameters() != null) {
					parameters = path.getPut().getParameters();

					for(io.swagger.v3.oas.models.parameters.Parameter p : parameters) {
						if(!isNullOrEmpty(p.getDescription())) {
							description.add(p.getDescription());
						}else{
							causes.add(Causes.DESCRIPTION_ERROR+":"+p.getName());
						}
					}
				}

				for(ApiResponse r : responses.values()) {
					if(!isNullOrEmpty(r.getDescription())) {
						description.add(r.getDescription());
					}
				}
			}

			if(path.getPost() != null) {
				if(!isNullOrEmpty(path.getPost().getDescription())) {
					description.add(path.getPost().getDescription());
				}else {
					causes.add(Causes.DESCRIPTION_ERROR+":"+path.getPost().getOperationId());
				}

				Map<String,ApiResponse> responses = path.getPost().getResponses();

				if(path.getPost().getParameters() != null) {
					parameters = path.getPost().getParameters();

					for(io.swagger.v3.oas.models.parameters.Parameter p : parameters) {
						if(!isNullOrEmpty(p.getDescription())) {
							description.add(p.getDescription());
						}else{
							causes.add(Causes.DESCRIPTION_ERROR+":"+p.getName());
						}
					}
				}

				for(ApiResponse r : responses.values()) {
					if(!isNullOrEmpty(r.getDescription())) {
						description.add(r.getDescription());
					}
				}
			}

			if(path.getGet() != null) {
				if(!isNullOrEmpty(path.getGet().getDescription())) {
					description.add(path.getGet().getDescription());
				} else {
					causes.add(Causes.DESCRIPTION_ERROR+":"+path.getGet().getOperationId());
				}

				if(path.getGet().getParameters() != null) {
					parameters = path.getGet().getParameters();

					for(io.swagger.v3.oas.models.parameters.Parameter p : parameters) {
						if(!isNullOrEmpty(p.getDescription())) {
							description.add(p.getDescription());
						}else {
							causes.add(Causes.DESCRIPTION_ERROR+":"+p.getName());
						}
					}
				}
				
				Map<String,ApiResponse> responses = path.getGet().getResponses();

				for(ApiResponse r : responses.values()) {
					if(!isNullOrEmpty(r.getDescription())) {
						description.add(r.getDescription());
					}
				}
			}
		}

		// Same final pass as validate: one DESCRIPTION_ERROR for each collected text containing a
		// tab, CR or LF.
		if(!description.isEmpty()) {
			for(String desc : description) {
				match = DESCRIPTION_REGEX.matcher(desc);
				if(match.find()) {
					causes.add(Causes.DESCRIPTION_ERROR);
				}
			}
		}
		return causes;
	}

	/**
	 * Treats null and the empty string alike; whitespace-only text counts as present.
	 */
	private boolean isNullOrEmpty(String value) {
		if(value != null && !value.isEmpty()) {
			return false;
		}
		return true;
	}

}
