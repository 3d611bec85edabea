package com.fendenor.irf.api.factory;

import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;

import org.apache.camel.schema.spring.RouteDefinition;

/**
 * The ICamelRouteCreator interface provides methods for creating a route.
 * 
 */
public interface ICamelRouteCreator {	

	/**
	 * Adds the processing steps for one resource path to the given route.
	 */
	public void createProcessor(RouteDefinition route, Resource resource, Path path);	

}
