package com.fendenor.irf.logging;

/**
 * Logging factory used by IRIS application-related artifacts
 * 
 *
 */
public class LoggerFactory {

	/**
	 * Returns an instance of Instance Logger indicated by the given parameter
	 * 
	 * @param clazz
	 * 		type of class for which the logger is requested
	 * @return
	 * 		the logger
	 */
	public static Logger getLogger(Class<?> clazz) {
		// clazz is not used; each call builds a new implementation that logs under the shared
		// product and module name.
		IrisFendenorLogImpl logger = new IrisFendenorLogImpl();
		
		return new Logger(logger);
	}

}
