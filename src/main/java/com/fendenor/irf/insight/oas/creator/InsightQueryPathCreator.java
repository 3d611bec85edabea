package com.fendenor.irf.insight.oas.creator;

import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.inventory.model.QuerySelection;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.util.URLHelper;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The path of an InsightQuery resource, which OpenAPISpecCreator loads by name: a GET with the URL's
 * path parameters, the resource's selections as query parameters, the header parameters, and the
 * Insight error model. Insight's own query metadata is not reached, so each row of the response body
 * holds one placeholder property, as EnquiryPathCreator gives for an enquiry without metadata.
 */
public final class InsightQueryPathCreator {

	private InsightQueryPathCreator() {
	}

	public static Path createPath(Resource r, com.fendenor.irf.inventory.model.Path p, Map<String, Model> definitions) {
		Operation op = new Operation();
		op.setOperationId(p.getOperationId());
		op.setSummary(p.getSummary());
		op.setDescription(p.getDescription());
		op.setProduces(Collections.singletonList("application/json"));
		List<String> args = URLHelper.parseURLArguments(p.getUrl());
		for (String arg : args) {
			PathParameter pp = new PathParameter();
			pp.setName(arg);
			pp.setType("string");
			op.addParameter(pp);
		}
		for (QuerySelection qs : r.getSelections()) {
			if (qs.getParam() != null && !qs.getParam().isEmpty() && !args.contains(qs.getParam())) {
				QueryParameter qp = new QueryParameter();
				qp.setName(qs.getParam());
				qp.setType("string");
				qp.setRequired(qs.isRequiredSelection());
				qp.setDescription(qs.getDescription());
				op.addParameter(qp);
			}
		}
		SwaggerPathHelper.createHeaderParameter(op);

		ObjectProperty row = new ObjectProperty();
		row.setProperties(new LinkedHashMap<String, Property>(Collections.singletonMap("placeholder", new StringProperty())));
		Map<String, Property> props = new LinkedHashMap<>();
		props.put("body", new ArrayProperty(row));
		String description = SwaggerPathHelper.getDefIdentifier(p.getOperationId()) + "Response";
		Model schema = SwaggerPathHelper.createModel(props, description, Resource.ResourceType.InsightQuery, definitions,
				r.getKey() + "_InsightResponse", p.getUrl().split("/")[1]);
		Response response = new Response();
		response.setDescription(description);
		response.setSchema(SwaggerPathHelper.createSchemaRef(schema));
		op.response(200, response);
		op.defaultResponse(SwaggerPathHelper.createInsightErrorSpec(p.getOperationId(), definitions));
		return new Path().get(op);
	}
}
