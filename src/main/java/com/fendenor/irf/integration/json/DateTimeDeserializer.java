/*
 * Jackson deserializer that turns a JSON value's text into a Joda DateTime.
 */
package com.fendenor.irf.integration.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * Reads a {@link DateTime} from its ISO-8601 text; blank text gives null.
 */
public class DateTimeDeserializer extends JsonDeserializer<DateTime> {

	@Override
	public DateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		String text = parser.getValueAsString();
		// Whitespace around the text is trimmed before parsing, and text that is not ISO-8601
		// makes DateTime.parse throw.
		return (text == null || text.trim().isEmpty()) ? null : DateTime.parse(text.trim());
	}
}
