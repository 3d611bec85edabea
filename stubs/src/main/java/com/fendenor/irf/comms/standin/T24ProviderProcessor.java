/*
 * Stand-in part: what the stand-ins of the T24 provider's processors (T24EnquiryProcessor,
 * T24VersionProcessor) share, whose classes are not part of this code. A connection of the OFS
 * layer over bean t24ConnectionFactory, or over bean testConnectionFactory while a generated route
 * test has given it a file (CamelUnitTestHelper), with the service context of the exchange.
 */
package com.fendenor.irf.comms.standin;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.testsupport.TestSupportConnectionFactory;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public abstract class T24ProviderProcessor implements Processor {

	private IT24ConnectionFactory connectionFactory;
	private TestSupportConnectionFactory testConnectionFactory;

	public void setConnectionFactory(IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setTestConnectionFactory(TestSupportConnectionFactory testConnectionFactory) {
		this.testConnectionFactory = testConnectionFactory;
	}

	protected AbstractT24Connection createConnection(Exchange exchange) {
		AbstractT24Connection connection = (testConnectionFactory.getFileName() == null ? connectionFactory : testConnectionFactory).createConnection();
		connection.setSrvContext(new ServiceContext(exchange.getProperties()));
		return connection;
	}
}
