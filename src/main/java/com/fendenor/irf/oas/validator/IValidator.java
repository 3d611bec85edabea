/*
 * Validator contract: check a Swagger 2 or OpenAPI 3 model, return messages, and report a
 * stop-on-failure flag.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

public interface IValidator {
	List<String> validate(Swagger swagger);
	
	List<String> validateOpenAPI(OpenAPI openApi);
	
	boolean isStopOnFailure();

}
