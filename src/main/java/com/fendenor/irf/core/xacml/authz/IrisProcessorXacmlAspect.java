/*
 * Wraps every process(Exchange) call on a Camel Processor in a com package with an authorization
 * check. Exchanges whose route id or Camel context id contains internal between non-word
 * characters skip the check. All others go through AuthorizationValidator, and the processor runs
 * only when the decision is neither Deny nor Indeterminate; otherwise a 403 error response is
 * written instead.
 */
package com.fendenor.irf.core.xacml.authz;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.security.authz.Decision;
import com.fendenor.security.authz.xacml.Result;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
class IrisProcessorXacmlAspect {
	private static Logger logger = LoggerFactory.getLogger(IrisProcessorXacmlAspect.class);	
	@Autowired
	private AuthorizationValidator authorizationValidator;	
	
	@Around("execution(* com..*.process(org.apache.camel.Exchange)) && args(exchange) && target(org.apache.camel.Processor)")
	public void wrapProcessorInInterceptors(ProceedingJoinPoint pjp, final Exchange exchange) throws Throwable {
		// Example: route irf.internal.health matches because the dots are non-word characters,
		// while internalHealth does not, since the pattern needs a non-word character on both
		// sides.
		if (exchange.getFromRouteId().toLowerCase().matches(".*\\Winternal\\W.*")|| exchange.getContext().getManagedCamelContext().getCamelId().toLowerCase().matches(".*\\Winternal\\W.*")){
			pjp.proceed();
		}
		else {		
			Result result = authorizationValidator.validate(exchange);
			if(Decision.Deny.equals(result.decision()) || Decision.Indeterminate.equals(result.decision())){
				String message = "Authorization denied to access the Api";
				authorizationFailure(message, exchange);
			} else {
				pjp.proceed();
			} 
		}
	}	
	
	/**
	 * On this path proceed is never called, so the wrapped processor does not run and the exchange
	 * carries the 403 response.
	 */
	private void authorizationFailure(String message, final Exchange exchange) throws IOException {
		logger.debug("Authorization failed: "+message.toString());
		CamelResponseHelper.createErrorResponse(exchange, message.toString(), 403);
	}
}
