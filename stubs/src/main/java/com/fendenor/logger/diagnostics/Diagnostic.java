/*
 * Stand-in for the maker's logging library (com.fendenor.logger): the diagnostic channel (debug,
 * info, trace), written to Log4j 2.
 */
package com.fendenor.logger.diagnostics;

import com.fendenor.logger.LogBuilder;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class Diagnostic {

	private final org.apache.logging.log4j.Logger logger;

	public Diagnostic(String product, String module) {
		logger = LogManager.getLogger(product + "." + module + ".diagnostic");
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public LogBuilder prepareDebug() {
		return new LogBuilder(logger, Level.DEBUG, null, null, null);
	}

	public LogBuilder prepareDebug(String text, Throwable thrown) {
		return new LogBuilder(logger, Level.DEBUG, null, text, thrown);
	}

	public LogBuilder prepareInfo() {
		return new LogBuilder(logger, Level.INFO, null, null, null);
	}

	public LogBuilder prepareInfo(String text) {
		return new LogBuilder(logger, Level.INFO, null, text, null);
	}

	public LogBuilder prepareTrace() {
		return new LogBuilder(logger, Level.TRACE, null, null, null);
	}
}
