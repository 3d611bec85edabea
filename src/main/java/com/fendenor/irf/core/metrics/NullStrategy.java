package com.fendenor.irf.core.metrics;

import com.fendenor.irf.core.MetricItem;

import java.util.Queue;

/**
 * Null class to be used for disabling flush.
 */
public class NullStrategy implements IMetricFlushStrategy{

	@Override
	public boolean process(Queue<MetricItem> items, int size) {
		// Never flushes, so items keep piling up in the queue.
		return false;
	}

}
