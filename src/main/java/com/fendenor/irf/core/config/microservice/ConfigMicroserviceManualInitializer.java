package com.fendenor.irf.core.config.microservice;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Implementation to access the configuration micro service and reload the latest
 * configuration manually.
 */
public class ConfigMicroserviceManualInitializer extends ConfigMicroserviceReader implements Processor {

	@Override
	public void process(Exchange exchange) {
		// invoked from a http route
		readExchange(exchange);
	}
}
