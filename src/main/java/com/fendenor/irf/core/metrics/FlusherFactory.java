package com.fendenor.irf.core.metrics;

import com.fendenor.irf.config.BeanAccessor;

/**
 * 
 * Concrete class for Flusher. This is resolving the actual Flusher Implementation
 * (T24MetricsFlusher or MicroserviceMetricsFlusher.) 
 *
 */
public class FlusherFactory {

	public AbstractMetricFlusher getFlusherStrategy(String type) {

		AbstractMetricFlusher strategy = null;

		// Only "msMetricFlusher" picks the microservice bean (named "msMetricsFlusher"); any other
		// type, empty included, gets the T24 flusher. A null type throws.
		switch (type) {
		case "msMetricFlusher":
			strategy = (MicroserviceMetricsFlusher) BeanAccessor.getInstance().getBean("msMetricsFlusher");
			break;
		default:
			strategy = (T24MetricsFlusher) BeanAccessor.getInstance().getBean("t24MetricFlusher");
		}

		return strategy;
	}

}
