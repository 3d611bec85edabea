/*
 * Jackson serializer, the counterpart of DateTimeDeserializer, which writes a Joda DateTime as a
 * JSON string.
 */
package com.fendenor.irf.integration.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * Writes a {@link DateTime} as its ISO-8601 text.
 */
public class DateTimeSerializer extends JsonSerializer<DateTime> {

	@Override
	public void serialize(DateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// Joda's toString gives ISO-8601 text with the value's own offset, which
		// DateTimeDeserializer can parse back.
		gen.writeString(value.toString());
	}
}
