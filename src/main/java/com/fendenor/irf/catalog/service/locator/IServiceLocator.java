/*
 * Contract for looking up service definitions by tag, name and internal flag, and for returning
 * one service's Swagger specification text.
 */
package com.fendenor.irf.catalog.service.locator;

import com.fendenor.irf.comms.exception.IRFSystemException;

import java.io.IOException;
import java.util.List;

public interface IServiceLocator {
	List<ServiceDefinition> findServiceDefinition(String tag, String resourceName, String baseUrlPath ,boolean onlyInternal) throws IRFSystemException;
	String  readSwaggerSpec(String serviceName) throws IOException;
}
