/*
 * Connection whose sendOFSRequest returns null for every request without contacting any queue.
 */
package com.fendenor.irf.comms.testsupport;

import com.fendenor.irf.comms.AbstractT24Connection;

public class NullT24Connection extends AbstractT24Connection {

	@Override
	public String sendOFSRequest(String request) {
		return null;
	}

}
