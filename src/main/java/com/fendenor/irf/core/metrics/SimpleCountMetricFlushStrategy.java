package com.fendenor.irf.core.metrics;

import com.fendenor.irf.core.MetricItem;

import java.util.Queue;

/**
 * Will check the queue size and if exceeds the limit it flushes the data out to 
 * flusher and clear the queue
 * 
 * @see T24MetricsFlusher
 */
public class SimpleCountMetricFlushStrategy implements IMetricFlushStrategy {

	/**
	 * Static, so a limit read from the property applies to every instance.
	 */
	private static int count = 1000;

	@Override
	public boolean process(Queue<MetricItem> items, int currentSize) {
		String flushCountLimit = System.getProperty("metrics.flushCounter.limit");
		if (flushCountLimit != null) {
			// A non-numeric limit throws NumberFormatException on every call.
			count = Integer.parseInt(flushCountLimit);
		}

		if (currentSize >= count) {
			FlusherStrategyResolver strategy = new FlusherStrategyResolver();
			// The no-argument resolver picks the T24 flusher.
			AbstractMetricFlusher flusher = strategy.getStrategy();

			if (flusher != null) {
				flusher.flush(items);
				// Cleared after flush returns, whatever its outcome.
				items.clear();
				return true;
			}
		}
		return false;
	}

}
