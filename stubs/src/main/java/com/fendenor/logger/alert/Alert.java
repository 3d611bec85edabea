/*
 * Stand-in for the maker's logging library (com.fendenor.logger): the alert channel (errors and
 * warnings), written to Log4j 2.
 */
package com.fendenor.logger.alert;

import com.fendenor.logger.LogBuilder;
import com.fendenor.logger.data.LogCode;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class Alert {

	private final org.apache.logging.log4j.Logger logger;

	public Alert(String product, String module) {
		logger = LogManager.getLogger(product + "." + module + ".alert");
	}

	public LogBuilder prepareError() {
		return prepareError(null, null);
	}

	public LogBuilder prepareError(LogCode code) {
		return prepareError(code, null);
	}

	public LogBuilder prepareError(LogCode code, Throwable thrown) {
		return new LogBuilder(logger, Level.ERROR, code, null, thrown);
	}

	public LogBuilder prepareWarn() {
		return prepareWarn(null, null);
	}

	public LogBuilder prepareWarn(LogCode code) {
		return prepareWarn(code, null);
	}

	public LogBuilder prepareWarn(LogCode code, Throwable thrown) {
		return new LogBuilder(logger, Level.WARN, code, null, thrown);
	}
}
