/*
 * Returns the locator injected through setServiceLocator on every getServiceLocatorInstance call,
 * so IServiceLocatorFactory users can work against a chosen locator; it returns null until one is
 * set.
 */
package com.fendenor.irf.mock;

import com.fendenor.irf.catalog.service.locator.IServiceLocator;
import com.fendenor.irf.catalog.service.locator.IServiceLocatorFactory;

public class MockServiceLocatorFactory implements IServiceLocatorFactory {
    IServiceLocator serviceLocator = null;

    public IServiceLocator getServiceLocator() {
        return serviceLocator;
    }

    public void setServiceLocator(IServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    @Override
    public IServiceLocator getServiceLocatorInstance() {
        return this.serviceLocator;
    }

}
