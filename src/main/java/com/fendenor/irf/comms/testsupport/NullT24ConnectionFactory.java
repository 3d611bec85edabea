/*
 * Creates a NullT24Connection for tests, giving each one its own StandardPropertyReader that reads
 * classpath testing.properties. This means queue-name lookups resolve against the test properties.
 */
package com.fendenor.irf.comms.testsupport;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.config.StandardPropertyReader;

public class NullT24ConnectionFactory implements IT24ConnectionFactory {

	@Override
	public AbstractT24Connection createConnection() {
		AbstractT24Connection c = new NullT24Connection();
		StandardPropertyReader propertyReader = new StandardPropertyReader();
		propertyReader.setPath("classpath:testing.properties");
		c.setPropertyReader(propertyReader);
		return c;
	}

}
