package com.fendenor.irf.filter;

import com.fendenor.irf.core.filter.RequestContext;
import com.fendenor.irf.jwt.requestcontext.token.util.IrfJwtConstants;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.http.common.HttpMessage;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * A route of the tests behind the filters, on the program's Camel servlet: /api/a9/probe answers
 * with what reached it (the tenant of the request context, the JWT content of the request, the
 * body) and counts its calls.
 */
final class Probe {

	static final String PATH = "/api/a9/probe";
	static final AtomicInteger calls = new AtomicInteger();
	private static CamelContext camel;

	private Probe() {
	}

	static synchronized void start() throws Exception {
		if (camel != null) {
			return;
		}
		camel = new DefaultCamelContext();
		camel.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				from("servlet:/a9/probe").process(exchange -> {
					calls.incrementAndGet();
					HttpServletRequest request = exchange.getIn(HttpMessage.class).getRequest();
					RequestContext context = RequestContext.getRequestContext();
					exchange.getMessage().setBody("tenant=" + (context == null ? null : context.getTenantId())
							+ "\njwt=" + request.getAttribute(IrfJwtConstants.REQUEST_CONTEXT_JWT_CONTENT)
							+ "\nbody=" + exchange.getIn().getBody(String.class));
				});
			}
		});
		camel.start();
	}
}
