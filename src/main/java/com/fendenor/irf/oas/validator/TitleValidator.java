/*
 * Checks that the API title in the info object consists only of ASCII letters, digits and
 * whitespace, and adds an INVALID_TITLE finding otherwise.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  This class is used to validate that the title in swagger contains only alphanumeric characters.
 */

public class TitleValidator extends Validator {

	/**
	 * Anchored at both ends, so find() succeeds only when the whole title matches: "Pet Store 2"
	 * passes, while "Pet-Store" fails on the hyphen.
	 */
	protected static final Pattern TITLE_REGEX = Pattern
			.compile("^[a-zA-Z0-9\\s]+$");

	@Override
	public List<String> validate(Swagger swagger) {

		String title = swagger.getInfo().getTitle();
		// A missing or empty title is skipped, not reported.
		if (title != null && !title.isEmpty()) {
			Matcher match = TITLE_REGEX.matcher(title);
			if (!match.find()) {
				causes.add("INVALID_TITLE:Title should contain only alphanumeric characters:"
						+ title);
			}

		}

		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		String title = openApi.getInfo().getTitle();
		if (title != null && !title.isEmpty()) {
			Matcher match = TITLE_REGEX.matcher(title);
			if (!match.find()) {
				causes.add("INVALID_TITLE:Title should contain only alphanumeric characters:"
						+ title);
			}

		}

		return causes;
	}

}
