package com.fendenor.irf.core.config.microservice;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Processor;

/**
 * The endpoint is dependent on the value of "conf.ms.url.host".
 * 
 */
public class Endpoint implements Processor {

	/**
	 * The config micro-service url loaded by java System property. e.g
	 * -Dconf.ms.url.host=http4://localhost:4443?bridgeEndpoint=true (camel-http4; the bridge option
	 * lets the blank HTTP_URI header set below leave the URI as it is)
	 */
	public static final String CONF_MS_URL_HOST = "conf.ms.url.host";
	private static final Logger logger = LoggerFactory.getLogger(Endpoint.class);

	public static String getUrl() {
		return System.getProperty(CONF_MS_URL_HOST, "");
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		exchange.getIn().setHeader(CONF_MS_URL_HOST, getUrl());
		exchange.getIn().setHeader(Exchange.HTTP_METHOD, "GET");
		exchange.getIn().setHeader(Exchange.HTTP_PATH, "");
		exchange.getIn().setHeader(Exchange.HTTP_URI, "");
		exchange.getIn().setHeader(Exchange.TO_ENDPOINT, "");
		exchange.getIn().setHeader(Exchange.HTTP_URL, "");
		exchange.setPattern(ExchangePattern.InOut);
		logger.debug(String.format("config micro service url is :%s", exchange.getIn().getHeader(CONF_MS_URL_HOST)));
	}
}
