/*
 * Supplies the IServiceLocator instance that callers use for service lookups.
 */
package com.fendenor.irf.catalog.service.locator;

public interface IServiceLocatorFactory {
	IServiceLocator getServiceLocatorInstance();	
}
