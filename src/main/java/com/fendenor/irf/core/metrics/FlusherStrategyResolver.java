package com.fendenor.irf.core.metrics;

/**
 * Abstract factory which resolves the factory based on flusher necessity
 * Typically useful for multiple factories.
 */
public class FlusherStrategyResolver {

	public AbstractMetricFlusher getStrategy() {
		// An empty name falls to the factory default, the T24 flusher.
		return getStrategy("");

	}

	public AbstractMetricFlusher getStrategy(String flusher) {
		// A new factory per call; the flusher itself comes from the bean registry.
		FlusherFactory strategy = new FlusherFactory();
		return strategy.getFlusherStrategy(flusher);
	}

}
