/*
 * Base type for classes that send a queue of metric items to a target.
 */
package com.fendenor.irf.core.metrics;

import com.fendenor.irf.core.MetricItem;

import java.util.Queue;

public abstract class AbstractMetricFlusher {

	public abstract void flush(Queue<MetricItem> items);

	
}
