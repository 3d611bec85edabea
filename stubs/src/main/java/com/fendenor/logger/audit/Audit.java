/*
 * Stand-in for the maker's logging library (com.fendenor.logger): the audit channel, written to
 * Log4j 2.
 */
package com.fendenor.logger.audit;

import com.fendenor.logger.LogBuilder;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class Audit {

	/** An audit entry; its tags are the audited values. */
	public static class Builder extends LogBuilder {
		Builder(org.apache.logging.log4j.Logger logger) {
			super(logger, Level.INFO, null, "audit", null);
		}

		@Override
		public Builder tag(String key, String value) {
			super.tag(key, value);
			return this;
		}
	}

	private final org.apache.logging.log4j.Logger logger;

	public Audit(String product, String module) {
		logger = LogManager.getLogger(product + "." + module + ".audit");
	}

	public Builder prepareInfo() {
		return new Builder(logger);
	}
}
