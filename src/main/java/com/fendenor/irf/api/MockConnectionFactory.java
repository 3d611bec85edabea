/*
 * Builds mock connections whose canned OFS responses are the injected property reader's
 * Properties; setPropertyReader must be called before createConnection, which uses the reader
 * without a null check.
 */
package com.fendenor.irf.api;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.config.IPropertyReader;

/**
 * Mock Connection Factory.
 * Ensures that the Mock Connection is properly supported by injecting the propertyReader
 */
public class MockConnectionFactory implements IT24ConnectionFactory{
	private IPropertyReader propertyReader;	
	/**
	 * Holds only the latest connection; each createConnection call replaces it, and getConnection
	 * returns null before the first call.
	 */
	AbstractT24Connection connection;
	
	@Override
	public AbstractT24Connection createConnection() {
		connection = new MockConnection(propertyReader.getProperties());
		connection.setPropertyReader(propertyReader);
		return connection;
	}
	
	public AbstractT24Connection getConnection() {
		return connection;
	}

	public IPropertyReader getPropertyReader() {
		return propertyReader;
	}

	public void setPropertyReader(IPropertyReader propertyReader) {
		this.propertyReader = propertyReader;
	}

}
