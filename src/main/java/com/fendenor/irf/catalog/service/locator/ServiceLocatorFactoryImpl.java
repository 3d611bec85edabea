/*
 * Hands out whichever IServiceLocator was injected through the setter; getServiceLocatorInstance
 * and getServiceLocator return the same field, which is null until set.
 */
package com.fendenor.irf.catalog.service.locator;

public class ServiceLocatorFactoryImpl implements IServiceLocatorFactory {
	IServiceLocator serviceLocator;	

	
	public IServiceLocator getServiceLocator() {
		return this.serviceLocator;
	}

	public void setServiceLocator(IServiceLocator iServiceLocator) {
	    this.serviceLocator = iServiceLocator;
	}

	@Override
	public IServiceLocator getServiceLocatorInstance() {
		return this.serviceLocator;
	}
}
