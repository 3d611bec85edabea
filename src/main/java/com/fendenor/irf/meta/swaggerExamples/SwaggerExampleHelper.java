/*
 * Static helpers for the Swagger data-sheet processor: they find Swagger JSON documents on the
 * classpath, parse one into a Swagger model, and replace the exchange message with a 200 JSON
 * answer. The processor calls them in that order: list resources, parse each, and then respond.
 * getObjectMapper builds a mapper from JSONHelper with non-null/non-empty inclusion and toString
 * enum output.
 */
package com.fendenor.irf.meta.swaggerExamples;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.util.audit.AuditData;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultMessage;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class SwaggerExampleHelper {

	/**
	 * ObjectMapper used to serialize the bean
	 * @return ObjectMapper 
	 */
	protected static ObjectMapper getObjectMapper() {
		ObjectMapper om = JSONHelper.createObjectMapper();
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		om.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		om.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
		return om;
	}

	/**
	 * Get Swagger Object from Resource
	 * 
	 * @param resource
	 * @return Swagger
	 * @throws IOException
	 */
	protected static Swagger getSwaggerObject(final Resource resource) throws IOException {
		// The whole resource is read into memory as UTF-8 text before parsing, and
		// try-with-resources closes the input stream even if the copy fails.
		final StringWriter writer = new StringWriter();
		final SwaggerParser parser = new SwaggerParser();
		try (final InputStream resourceInputStream = resource.getInputStream()) {
			IOUtils.copy(resourceInputStream, writer, "UTF-8");
		}
		writer.close();
		// The processor skips a null result from parse.
		return parser.parse(writer.toString());
	}
	/**
	 * 
	 * @return Resource[] from Classpath
	 * @throws IOException
	 */
	protected static Resource[] getSwaggerResourcesfromClasspath() throws IOException {
		ClassLoader classLoader = MethodHandles.lookup().getClass().getClassLoader();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
		// "classpath*:" searches every classpath root. The single '*' matches names such as
		// api-docs/accounts-swagger.json but no files in subdirectories of api-docs.
		return resolver.getResources("classpath*:/api-docs/*-swagger.json");
	}


	protected static void constructJsonResponse(Exchange exchange, AuditData audit, String message)
			throws JsonProcessingException, IOException {
		JSONObject response =  new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject body = new JSONObject();

		// A fresh message replaces the exchange's message, so earlier headers and body are
		// dropped. The new body is {"header":{"audit":…},"body":{"message":…}}, converted to
		// Jackson, with status 200.
		DefaultMessage responseMessage = new DefaultMessage(exchange.getContext());

		// With a null audit, the header object is written empty.
		if (audit != null) {
			header.put("audit", audit.toJSON());
		}

		body.put("message", message);

		response.put("header", header);
		response.put("body", body);

		responseMessage.setBody(JSONHelper.convertToJackson(response));
		responseMessage.setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
		responseMessage.setHeader("Content-Type", "application/json");
		exchange.setMessage(responseMessage);
	}
}
