package com.fendenor.irf.core.security;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Authenticates through the remote IAM module and makes sure the security
 * principals are passed on to the processor chain.
 *
 */
public class SecurityProcessor implements Processor {
	public static final String SECURITY_PRINCIPALS= "FENDENOR_SECURITY_PRINCIPALS";
	public static final String ERROR_NOIAM = "SP-001,No remoteIAM defined";
	private AbstractRemoteIAM remoteIAM;
	
	public SecurityProcessor() {
		super();
	}

	/*********************************************************
	 * sets the message headers on the remote IAM module
	 * calls authenticate on the remote IAM module
	 * puts the authenticated principals in the Exchange as the SECURITY_PRINCIPALS property
	 * passes on the incoming headers to outgoing headers
	 *********************************************************/
	@Override
	public void process(Exchange exchange) throws Exception {
		if (remoteIAM == null){
			throw new IllegalArgumentException(ERROR_NOIAM);
		}
		Map<String, Object> headers = exchange.getIn().getHeaders();
		remoteIAM.setMessageHeaders(headers);
		List<Principal> principals = remoteIAM.authenticate();
		exchange.setProperty(SECURITY_PRINCIPALS, principals);
		//Preserve the incoming headers for the outgoing headers
	    exchange.setOut(exchange.getIn());
	}

	public AbstractRemoteIAM getRemoteIAM() {
		return remoteIAM;
	}

	public void setRemoteIAM(AbstractRemoteIAM remoteIAM) {
		this.remoteIAM = remoteIAM;
	}

}
