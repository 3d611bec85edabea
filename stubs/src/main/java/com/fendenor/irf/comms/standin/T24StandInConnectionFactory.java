/*
 * Stand-in for the T24 core-banking host, which is not available: the bean t24ConnectionFactory.
 * Its connections answer the OFS requests of the program from plain record files (see
 * T24StandInConnection) instead of sending them to T24 over its queues.
 */
package com.fendenor.irf.comms.standin;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.config.IPropertyReader;

import java.io.File;

public class T24StandInConnectionFactory implements IT24ConnectionFactory {

	private IPropertyReader propertyReader;
	private File recordsFolder;

	/** The connection properties (credentials, company, queues) that each connection carries. */
	public void setPropertyReader(IPropertyReader propertyReader) {
		this.propertyReader = propertyReader;
	}

	/** The folder of the records: <APPLICATION>/<ID>.txt, and users.properties. */
	public void setRecordsFolder(String recordsFolder) {
		this.recordsFolder = new File(recordsFolder);
	}

	@Override
	public AbstractT24Connection createConnection() {
		AbstractT24Connection connection = new T24StandInConnection(recordsFolder);
		connection.setPropertyReader(propertyReader);
		return connection;
	}
}
