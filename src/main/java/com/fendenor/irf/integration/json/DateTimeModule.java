/*
 * Jackson module that registers one serializer and one deserializer for Joda DateTime, so any
 * ObjectMapper registering it reads and writes DateTime values through them.
 */
package com.fendenor.irf.integration.json;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.joda.time.DateTime;

/**
 * {@link DateTime} serializer and deserializer.
 *
 */
public class DateTimeModule extends SimpleModule {

    private static final long serialVersionUID = -7453440573471170815L;

    public DateTimeModule() {

        addSerializer(DateTime.class, new DateTimeSerializer());
        addDeserializer(DateTime.class, new DateTimeDeserializer());

    }

}
