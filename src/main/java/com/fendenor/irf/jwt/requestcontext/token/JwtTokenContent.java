/*
 * Renders a token's claims as one string of name, key-value separator and value entries joined by
 * the context-fields separator, using either every claim or only the configured fields in their
 * configured order. Any failure while reading claims becomes a JwtParsingException, which the
 * filter answers with 403.
 */
package com.fendenor.irf.jwt.requestcontext.token;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.exception.JwtParsingException;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * JwtTokenContent - Class used for extracting the JwtToken Claims
 */
@Component
public class JwtTokenContent {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * This method is used to fetch the claims and return the result in
	 * key:value pair format
	 */
	public String getTokenContent(String token, JwtValidationPropertiesConfiguration config, JwtParserProvider jwtParser)
			throws JwtParsingException {

		StringBuilder sb = new StringBuilder();
		final String KEY_VALUE_SEPERATOR = config.getKeyValueSeperator();
		final String CONTEXT_FIELD_SEPERATOR = config.getContextFieldsSeperator();
		try {

			Map<String, Object> claimsMap = jwtParser.getClaims(token);
			List<String> fieldsList = config.getRequiredContextFields();

			// No fields, or the single empty string an empty property splits into, means every
			// claim is written, e.g. with ":" and ";" as "sub:abc;role:admin".
			if (null == fieldsList || fieldsList.isEmpty() || (fieldsList.size() == 1 && fieldsList.get(0).equals(""))) {

				String sep = "";
				for (Map.Entry<String, Object> entry : claimsMap.entrySet()) {

					sb.append(sep);
					sb.append(entry.getKey());
					sb.append(KEY_VALUE_SEPERATOR);
					sb.append(entry.getValue());
					sep = CONTEXT_FIELD_SEPERATOR;
				}
			} else {

				String sep = "";
				for (String field : fieldsList) {

					// Configured fields absent from the token are skipped without adding a
					// separator, and a field listed twice is written twice.
					if (claimsMap.containsKey(field)) {
						sb.append(sep);
						sb.append(field);
						sb.append(KEY_VALUE_SEPERATOR);
						sb.append(claimsMap.get(field));
						sep = CONTEXT_FIELD_SEPERATOR;
					}

				}
			}
		} catch (Exception e) {
			logger.error(5009, "Error Parsing the JWT token" + e);
			throw new JwtParsingException("Error Parsing the JWT Token", e);
		}

		return sb.toString();
	}
}
