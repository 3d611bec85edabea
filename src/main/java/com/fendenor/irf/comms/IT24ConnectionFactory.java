/*
 * Supplies AbstractT24Connection instances to code that needs a T24 connection.
 */
package com.fendenor.irf.comms;

public interface IT24ConnectionFactory {
	AbstractT24Connection createConnection();
}
