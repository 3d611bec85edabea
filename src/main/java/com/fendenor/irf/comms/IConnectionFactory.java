/*
 * Declares a single factory method that returns an AbstractConnection for sending messages.
 */
package com.fendenor.irf.comms;

public interface IConnectionFactory {
	
    public AbstractConnection createConnection();
	
	
}
