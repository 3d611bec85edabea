/*
 * Flags a Swagger 2 base path that is present and non-empty but does not start with a slash; the
 * OpenAPI 3 check adds nothing and returns the inherited causes.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

public class BasePathValidator extends Validator {

	@Override
	public List<String> validate(Swagger swagger) {
		String basePath = swagger.getBasePath();

		if(basePath != null && !basePath.isEmpty()) {
			if(!basePath.startsWith("/")) {
				// A base path of api yields "INVALID_BASEPATH:Basepath should start with /:api",
				// because the offending value is appended after a colon.
				causes.add(Causes.BASEPATH_ERROR + ":" + basePath);
			}
		}
		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		return causes;
	}

}
