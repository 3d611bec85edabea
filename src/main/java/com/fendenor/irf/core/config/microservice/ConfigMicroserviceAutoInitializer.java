/*
 * Loads configuration once at bean start-up by calling the config service over HTTP. The URL comes
 * from the conf.ms.url.host system property. A private Camel context gets one route from a
 * direct-vm endpoint to that URL, and a GET request-reply is sent through it. The reply goes to
 * the inherited readExchange, which fills the shared configuration map.
 */
package com.fendenor.irf.core.config.microservice;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import javax.annotation.PostConstruct;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.http4.HttpMethods;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Implementation to access the configuration micro service and reload the latest
 * configuration.
 */
public class ConfigMicroserviceAutoInitializer extends ConfigMicroserviceReader {

	private static final Logger logger = LoggerFactory.getLogger(ConfigMicroserviceAutoInitializer.class);
	public static final String CONFIG_MICROSERVICE_FROM_ROUTE = "direct-vm:meta-config-microservice.getConfiguration";
	/**
	 * This context belongs to this instance alone and is separate from the application's Camel
	 * context; init starts it and stops it again.
	 */
	CamelContext context = new DefaultCamelContext();

	@PostConstruct
	public void init() throws Exception {
		logger.debug("Trying to access config-microservice");
		// access the configuration microservice
		final String CONFIG_MS_URL_HOST = Endpoint.getUrl();
		// With no URL, init returns before any route is added, so the configuration map is left as
		// it was.
		if (StringUtils.isBlank(CONFIG_MS_URL_HOST)) {
			logger.warn("config micro service url is missing, add the system property -Dconf.ms.url.host");
			return;
		}
		
		context.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				from(CONFIG_MICROSERVICE_FROM_ROUTE).to(CONFIG_MS_URL_HOST);
			}
		});
		
		context.start();
		try {
			ProducerTemplate producer = context.createProducerTemplate();
			// request waits for the reply; a failure in the call is stored on the returned
			// exchange rather than thrown here.
			Exchange result = producer.request(CONFIG_MICROSERVICE_FROM_ROUTE, exchange -> {
				exchange.getIn().setHeader(Exchange.HTTP_METHOD, HttpMethods.GET);
				exchange.setPattern(ExchangePattern.InOut);
			});
			// Only a refused connection is skipped with a warning; a result carrying any other
			// exception still goes to readExchange.
			if (result.getException() instanceof HttpHostConnectException) {
				logger.warn(result.getException().getMessage());
				return;
			}
			readExchange(result);
		} finally {
			// Running in finally, the stop also happens after the early return above or if
			// readExchange throws.
			context.stop();
		}
	
	}
}
