/*
 * Process-wide bounded queue of MetricItem records, created lazily as a singleton. The first
 * getInstance call takes the flush strategy from the metricflushstrategy bean, or else uses a
 * SimpleCountMetricFlushStrategy. That call can also change the cap from the metricsQueueMaxLimit
 * system property. Each record call appends an item, lets the strategy trim the queue, then drops
 * the oldest item if the count is over the cap. The readers copy from the concurrent queue without
 * taking the lock.
 */
package com.fendenor.irf.core;

import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.core.metrics.IMetricFlushStrategy;
import com.fendenor.irf.core.metrics.SimpleCountMetricFlushStrategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MetricsRecorder {
	private static volatile MetricsRecorder instance;
	/**
	 * Only guards the creation of the singleton; any object would work as the monitor.
	 */
	private static Object lock = new BigDecimal(0);
	private IMetricFlushStrategy flushStrategy = null;
	/**
	 * Static, so a metricsQueueMaxLimit value applies everywhere. A non-numeric value makes
	 * parseInt throw on first access.
	 */
	private static int maxSize = 50_000;

	/**
	 * Counted by hand because ConcurrentLinkedQueue.size walks the whole queue. It is resynced
	 * from size only when the strategy reports a change.
	 */
	private int currentSize = 0;

	private Queue<MetricItem> queue = new ConcurrentLinkedQueue<MetricItem>();

	public static MetricsRecorder getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					MetricsRecorder created = new MetricsRecorder();
					if (created.getFlushStrategy() == null) {
						IMetricFlushStrategy flushStrategy = (IMetricFlushStrategy)BeanAccessor.getInstance().getBean("metricflushstrategy");
						
						if(flushStrategy == null)
							flushStrategy = new SimpleCountMetricFlushStrategy();
						
						created.setFlushStrategy(flushStrategy);
						String maxQueueSize = System.getProperty("metricsQueueMaxLimit");
						if (maxQueueSize != null)
							MetricsRecorder.maxSize = Integer.parseInt(maxQueueSize);
					}
					// Assigned only after setup, so threads that read the volatile field never see
					// an instance without its strategy.
					instance = created;
				}
			}
		}
		
		return instance;
	}

	public synchronized void record(MetricItem item) {

		if (flushStrategy == null) {
			return;
		}

		queue.add(item);
		currentSize++;

		boolean changed = flushStrategy.process(queue, currentSize);
		if (changed) {
			currentSize = queue.size();
		}

		// Only one item is dropped per call. With maxSize 50000, the 50001st item evicts the
		// oldest and leaves 50000.
		if (currentSize > maxSize) {
			queue.remove();
			currentSize--;
		}

	}

	public List<MetricItem> getAllMetrics() {
		List<MetricItem> dup = new ArrayList<MetricItem>();

		dup.addAll(queue);

		return dup;
	}

	public List<MetricItem> getMetrics(long start, long size) {
		List<MetricItem> dup = new ArrayList<MetricItem>();

		// Pages by position in queue order, oldest first. A start past the end gives an empty
		// list.
		Iterator<MetricItem> it = queue.stream().skip(start).limit(size).iterator();

		while (it.hasNext()) {
			dup.add(it.next());
		}

		return dup;
	}

	public synchronized void clearAllMetrics() {
		queue.clear();
		currentSize = 0;
	}

	public IMetricFlushStrategy getFlushStrategy() {
		return flushStrategy;
	}

	public void setFlushStrategy(IMetricFlushStrategy flushStrategy) {
		this.flushStrategy = flushStrategy;
	}

	public int getMaxSize() {
		return maxSize;
	}
}
