/*
 * Decides, from the queue and its current size, whether queued metric items are flushed now.
 */
package com.fendenor.irf.core.metrics;

import com.fendenor.irf.core.MetricItem;

import java.util.Queue;

/**
 * Metrics flush strategy
 */
public interface IMetricFlushStrategy {
	boolean process(Queue<MetricItem> items,int size);
}
