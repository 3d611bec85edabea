/*
 * Serves both as the base class of the checks and as a container of child validators. Subclasses
 * add findings to the shared causes list and return it, while the base validate methods return it
 * unchanged. The add method registers a child and sets its stop-on-failure flag, which the caller
 * reads after each child runs.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Common validator class for Swagger Schema, Title, BasePath, Host, UrlPath,
 * PathParameter, OperationId and Description
 * 
 */

public class Validator implements IValidator {

	protected List<String> causes = new ArrayList<String>();
	private List<Validator> validators = new ArrayList<Validator>();
	private boolean stopOnFailure;

	public List<Validator> getValidators() {
		return validators;
	}

	public void setValidators(List<Validator> validators) {
		this.validators = validators;
	}

	@Override
	public boolean isStopOnFailure() {
		return stopOnFailure;
	}

	public void setStopOnFailure(boolean stopOnFailure) {
		this.stopOnFailure = stopOnFailure;
	}

	public void add(Validator validator, boolean bstopOnFailure) {
		this.validators.add(validator);
		validator.stopOnFailure = bstopOnFailure;
	}

	@Override
	public List<String> validate(Swagger swagger) {
		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		return causes;
	}

}
