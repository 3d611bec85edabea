package com.fendenor.irf.microservices.camel;

import com.fendenor.irf.api.factory.CamelRouteHelper;
import com.fendenor.irf.api.factory.ICamelRouteCreator;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.oas.importer.PublicRouteCreator;

import org.apache.camel.Exchange;
import org.apache.camel.schema.spring.JsonDataFormat;
import org.apache.camel.schema.spring.JsonLibrary;
import org.apache.camel.schema.spring.RemoveHeadersDefinition;
import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.ToDynamicDefinition;
import org.apache.camel.schema.spring.UnmarshalDefinition;

/**
 * Route steps for a Microservice resource, the route-side counterpart of 019
 * MicroservicesPathCreator: the request is passed on over HTTP to the microservice path named by the
 * resource key, below the provider base URI of the properties component (irf-spring/services.xml), and
 * its JSON reply is the route's reply. The URL
 * arguments of the key come from the headers of the same name (the API's path parameters), encoded in
 * the call's path (header CamelHttpPath), and each field that is not a mapping is passed on as a query
 * parameter named by its target: its constant, or the API's query parameter named by the field, as
 * RAW(…) so that Camel encodes its value for the call.
 */
public class MicroservicesRouteCreator implements ICamelRouteCreator {

	@Override
	public void createProcessor(RouteDefinition routeDef, Resource pathResource, Path pathFromInventory) {
		// The inbound HTTP headers would steer the outbound call, so they are removed and the
		// method is set from the inventory path.
		RemoveHeadersDefinition rhd = new RemoveHeadersDefinition();
		rhd.setPattern("Camel*");
		routeDef.getAopOrAggregateOrBean().add(rhd);
		routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createSetHeader(Exchange.HTTP_METHOD, pathFromInventory.getMethod().toString()));

		StringBuilder uri = new StringBuilder();
		char separator = '?';
		for (Field field : pathResource.getFields()) {
			if (!field.isMapping()) {
				String value = Field.PositionType.CONSTANT.equals(field.getSource()) ? field.getConstant()
						: "RAW(${header." + field.getParameterName() + "})";
				uri.append(separator).append(field.getTarget()).append('=').append(value);
				separator = '&';
			}
		}
		// A body (the REST binding's Map) is sent as JSON, as PublicRouteCreator's provider calls send it
		PublicRouteCreator.setMarshalDefinitionForPayload(routeDef, pathFromInventory.getMethod().toString());
		PublicRouteCreator.setHttpPath(routeDef, pathResource.getKey().replaceAll("\\{([^}/]+)\\}",
				String.format(PublicRouteCreator.PATH_VALUE.replace("$", "\\$"), "header.$1")));
		ToDynamicDefinition toD = new ToDynamicDefinition();
		toD.setUri("${properties:provider.api.base.uri}" + uri);
		routeDef.getAopOrAggregateOrBean().add(toD);
		// The reply as JSON, which the REST binding writes back (a stream it cannot)
		UnmarshalDefinition unmarshal = new UnmarshalDefinition();
		unmarshal.setJson(new JsonDataFormat());
		unmarshal.getJson().setLibrary(JsonLibrary.JACKSON);
		routeDef.getAopOrAggregateOrBean().add(unmarshal);
	}
}
