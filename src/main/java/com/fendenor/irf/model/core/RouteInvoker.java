/*
 * Sends a payload with headers to a named Camel endpoint in a context found by bean id, and
 * returns the reply as text. A new producer template is created and stopped on each call, so
 * nothing is held between calls.
 */
package com.fendenor.irf.model.core;

import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;

public abstract class RouteInvoker {
	public String invokeRoute(final String routeName, final String camelContextId,
			final Map<String, Object> headers, final Object payload) {
		final CamelContext camelContext = (CamelContext) BeanAccessor
				.getInstance().getBean(camelContextId);
		// A missing context bean is logged and gives null, the same result as a null reply.
		if (camelContext == null) {
			LoggerFactory.getLogger(getClass()).error(
					"Cannot create camel context: " + camelContextId);
			return null;
		}
		final ProducerTemplate producerTemplate = camelContext
				.createProducerTemplate();
		final Object ofsResp;
		try {
			ofsResp = producerTemplate.requestBodyAndHeaders(routeName,
					payload, headers);
		} finally {
			try {
				producerTemplate.stop();
			} catch (final Exception e) {
				LoggerFactory.getLogger(getClass()).error(
						"Cannot stop producer template: " + routeName);
			}
		}
		if (ofsResp != null) {
			return ofsResp.toString();
		}
		return null;
	}
}
