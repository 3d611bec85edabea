/*
 * Runs a fixed chain of validators over a parsed Swagger 2 or OpenAPI 3 model and gathers their
 * findings as strings. The constructor registers the validators in order and passes the source
 * file path on to the URL path check. Only the first validator is marked stop-on-failure. Both
 * validate methods walk the list and append each validator's findings to one result list, stopping
 * early only when that first validator reports something.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Swagger Schema validation(Title should not contain any special characters,
 * Path parameters should always have required as true, Description attribute
 * should be present in Info object and Path, Operation IDs should be unique.)
 * 
 */

public class OasSchemaValidator {

	Validator validatorlist = new Validator();
	/**
	 * Instance field, so findings from an earlier call on the same object stay in the returned
	 * list.
	 */
	List<String> result = new ArrayList<String>();
	private String path;

	public OasSchemaValidator(String path) {

		this.path = path;
		// Registered first with stop-on-failure set, so if it reports anything none of the later
		// validators run.
		validatorlist.add(new MandatoryFieldValidator(), true);
		
		validatorlist.add(new TitleValidator(), false);

		validatorlist.add(new HostValidator(), false);

		validatorlist.add(new BasePathValidator(), false);

		validatorlist.add(new UrlPathValidator(path), false);

		validatorlist.add(new PathParameterValidator(), false);

		validatorlist.add(new DescriptionValidator(), false);

		validatorlist.add(new OperationIdValidator(), false);

	}

	public List<String> validateSwagger(Swagger swagger) {

		for (Validator validator : validatorlist.getValidators()) {
			result.addAll(validator.validate(swagger));

			// An empty result here means the first check passed; its flag is cleared on the
			// registered instance so the loop continues, and it stays cleared for later calls on
			// this object.
			if (validator.isStopOnFailure()) {
				if (result.isEmpty() && result.size() == 0) {
					validator.setStopOnFailure(false);
				}
			}
			if (validator.isStopOnFailure()) {
				break;
			}
		}

		return result;
	}
	
	public List<String> validateOpenAPi(OpenAPI openApi) {
		
		for (Validator validator : validatorlist.getValidators()) {
			result.addAll(validator.validateOpenAPI(openApi));

			if (validator.isStopOnFailure()) {
				if (result.isEmpty() && result.size() == 0) {
					validator.setStopOnFailure(false);
				}
			}
			if (validator.isStopOnFailure()) {
				break;
			}
		}

		return result;
		
	}

}
