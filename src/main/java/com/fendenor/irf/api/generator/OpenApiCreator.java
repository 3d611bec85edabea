package com.fendenor.irf.api.generator;

import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.oas.creator.OpenAPISpecCreator;

import io.swagger.parser.util.SwaggerDeserializationResult;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.converter.SwaggerConverter;

/**
 * Creates the OpenAPI 3 spec of an inventory: the Swagger 2 spec that OpenAPISpecCreator creates,
 * converted by swagger-parser's SwaggerConverter.
 */
public class OpenApiCreator {

	public OpenAPI createOpenAPISpec(Inventory inventory, String providerURL) {
		SwaggerDeserializationResult swagger = new SwaggerDeserializationResult();
		swagger.setSwagger(new OpenAPISpecCreator().createSpec(inventory, providerURL));
		return new SwaggerConverter().convert(swagger).getOpenAPI();
	}
}
