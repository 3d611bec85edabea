/*
 * Stand-in for the maker's logging library (com.fendenor.logger): sets Log4j 2 up from the given
 * configuration file.
 */
package com.fendenor.logger.logging.facade;

import java.io.File;

import org.apache.logging.log4j.core.config.Configurator;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static void init(String product, File config) {
		Configurator.initialize(product, null, config.toURI());
	}
}
