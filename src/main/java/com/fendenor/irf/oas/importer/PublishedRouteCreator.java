/*
 * Fills a route definition for a published resource. It adds one header property step per query
 * selection, then a dynamic To aimed at the provider base URI from the Camel properties, followed
 * by the key of the inventory path's first resource.
 */
package com.fendenor.irf.oas.importer;

import com.fendenor.irf.api.factory.CamelRouteHelper;
import com.fendenor.irf.api.factory.ICamelRouteCreator;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.QuerySelection;
import com.fendenor.irf.inventory.model.Resource;

import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.ToDynamicDefinition;

public class PublishedRouteCreator implements ICamelRouteCreator {
	
	@Override
	public void createProcessor(RouteDefinition routeDef, Resource pathResource, Path pathFromInventory) {
		
		// selections
		for (QuerySelection qs : pathResource.getSelections()) {
			routeDef.getAopOrAggregateOrBean().add(CamelRouteHelper.createHeaderProperty(qs.getParam(), qs.getField()));
		}
		
		ToDynamicDefinition toD = new ToDynamicDefinition();
		final String toDRouteId = "${properties:provider.api.base.uri}";
		// The inventory path must hold at least one resource; only the first is used.
		toD.setUri(toDRouteId + ((Resource) pathFromInventory.getResources().get(0)).getKey());
		
		routeDef.getAopOrAggregateOrBean().add(toD);
		
	}
}
