/*
 * Reports path parameters that are not marked required. Each validate method copies the
 * operation-level parameters of the GET, POST, PUT and DELETE operations of every path into one
 * list. It then adds a finding naming each parameter whose location is "path" and whose required
 * flag is not true. The findings go to the inherited causes list.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *This class is used to validate that path parameters are marked as required in swagger.
 */

public class PathParameterValidator extends Validator {

	/**
	 * Replaced by the parsed paths on each call, whereas the parameter lists below are only
	 * appended to, so they keep entries from earlier calls on the same instance.
	 */
	Map<String, Path> urlPath = new HashMap<String, Path>();
	List<Parameter> parameterlist = new ArrayList<>();
	Map<String, PathItem> openApiUrlPath = new HashMap<String, PathItem>();
	List<io.swagger.v3.oas.models.parameters.Parameter> openApiParameterlist = new ArrayList<>();

	@Override
	public List<String> validate(Swagger swagger) {

		urlPath = swagger.getPaths();

		for (Path path : urlPath.values()) {
			if (path.getGet() != null) {
				parameterlist.addAll(path.getGet().getParameters());
			}
			if (path.getPost() != null) {
				parameterlist.addAll(path.getPost().getParameters());
			}
			if (path.getPut() != null) {
				parameterlist.addAll(path.getPut().getParameters());
			}
			if (path.getDelete() != null) {
				parameterlist.addAll(path.getDelete().getParameters());
			}

		}

		if (parameterlist != null && !parameterlist.isEmpty()) {
			for (Parameter parameter : parameterlist) {

				// The literal is compared first, so a parameter with no location simply fails the
				// test instead of throwing.
				if ("path".equals(parameter.getIn())) {
					if (!parameter.getRequired()) {
						causes.add("Path parameters should always have required as true:"
								+ parameter.getName());
					}
				}

			}

		}

		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		
		openApiUrlPath = openApi.getPaths();
		
		for(PathItem path : openApiUrlPath.values()) {
			if(path.getGet()!=null) {
				// Operations without parameters give null here, and addAll would throw on null,
				// hence the check before copying.
				if(path.getGet().getParameters() != null) {
					openApiParameterlist.addAll(path.getGet().getParameters());
				}
			}
			if(path.getPost()!=null) {
				if(path.getPost().getParameters() != null) {
					openApiParameterlist.addAll(path.getPost().getParameters());
				}
			}
			if(path.getPut()!=null) {
				if(path.getPut().getParameters() != null) {
					openApiParameterlist.addAll(path.getPut().getParameters());
				}
			}
			if(path.getDelete()!=null) {
				if(path.getDelete().getParameters() != null) {
					openApiParameterlist.addAll(path.getDelete().getParameters());
				}
			}
		}
		
		if (openApiParameterlist != null && !openApiParameterlist.isEmpty()) {
			for (io.swagger.v3.oas.models.parameters.Parameter parameter : openApiParameterlist) {

				if ("path".equals(parameter.getIn())) {
					// Comparing with Boolean.TRUE treats an unset (null) flag as not required, so
					// a path parameter that omits the required field also gives a finding.
					if (!Boolean.TRUE.equals(parameter.getRequired())) {
						causes.add("Path parameters should always have required as true:"
								+ parameter.getName());
					}
				}

			}

		}

		return causes;
	}

}
