package com.fendenor.irf.core.metrics;

import com.fendenor.irf.core.MetricItem;

import java.util.Queue;

/**
 * Will check the queue size and if exceeds the limit it flushes the data out to microservice 
 * and clear the queue
 * 
 * @see MicroserviceMetricsFlusher
 */
public class MicroserviceSimpleCountFlushStrategy implements IMetricFlushStrategy {

	/**
	 * Static, so a limit read from the system property applies to every instance.
	 */
	private static int count = 1000;

	@Override
	public boolean process(Queue<MetricItem> items, int currentSize) {
		String flushCountLimit = System.getProperty("metrics.flushCounter.limit");
		if (flushCountLimit != null) {
			// A non-numeric limit throws NumberFormatException on every call.
			count = Integer.parseInt(flushCountLimit);
		}

		// Flushes once the size reaches the limit, e.g. at the 1000th item by default.
		if (currentSize >= count) {
			FlusherStrategyResolver strategy = new FlusherStrategyResolver();
			AbstractMetricFlusher flusher = strategy.getStrategy("msMetricFlusher");

			if (flusher != null) {
				flusher.flush(items);
				// Cleared even if the remote call failed, so those items are dropped.
				items.clear();
				return true;
			}
		}
		return false;
	}

}
