/*
 * Processor that logs the exchange's caught exception under code 3001, together with the source
 * endpoint URI. It then writes a 500 error response with code IRF-00, an empty AuditData and the
 * literal "SYSTEM".
 */
package com.fendenor.irf.core;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class ExceptionHandlerProcessor implements Processor {

	private static final Logger logger = LoggerFactory.getLogger(ExceptionHandlerProcessor.class);

	@Override
	public void process(Exchange exchange) throws Exception {
		logger.error(3001, exchange.getFromEndpoint().getEndpointUri(), exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class));
		CamelResponseHelper.createEnquiryErrorResponse(exchange, 500, "IRF-00", "Unexpected error occured", new AuditData(),
				"SYSTEM");
	}

}
