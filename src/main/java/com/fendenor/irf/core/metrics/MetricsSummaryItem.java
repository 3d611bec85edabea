package com.fendenor.irf.core.metrics;

/**
 * Value Object for summary report.
 * Data will be kept in memory per Operation value compose from {@link com.fendenor.irf.core.MetricItem}<br>
 * The used data lists following statistics:<br>
 * - Total Count<br>
 * - Total Elapsed Time<br>
 * - Highest Elapsed time<br>
 * - Average Elapsed time ((total/count)<br>
 * 
 * @see com.fendenor.irf.core.MetricItem
 */
public class MetricsSummaryItem {
	private String key;
	private long count;
	private long highResponse;
	private long totalResponseTime;

	public MetricsSummaryItem() {
		this.count = 0;
		this.highResponse = 0;
		this.totalResponseTime = 0;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getCount() {
		return this.count;
	}

	/**
	 * Increment the count
	 */
	private void incrementCount() {
		this.count += 1;
	}

	public long getHighResponseTime() {
		return this.highResponse;
	}

	/**
	 * Set the highResponse
	 * 
	 * @param highResponse
	 *            - new value to set (in case that this value is higher than the current)
	 */
	private void setHighResponseTime(long highResponse) {
		// Starting at 0, only values above 0 and above the current peak are kept.
		if (highResponse > this.highResponse) {
			this.highResponse = highResponse;
		}
	}

	/**
	 * add the elapsed time to the summaryItem (sums the total), sets the highest time and increment
	 * the count. (convenience method)
	 * 
	 * @param elapsed
	 */
	public void addRepsonseTime(long elapsed) {
		// Total, peak and count are updated together so the average stays consistent.
		this.totalResponseTime += elapsed;
		this.setHighResponseTime(elapsed);
		this.incrementCount();
	}

	public long getTotalElapsed() {
		return this.totalResponseTime;
	}

	/**
	 * Calculates the average time based on the stored information
	 * 
	 * @return
	 */
	public long getAverageResponseTime() {
		// No samples gives 0, which avoids dividing by zero.
		if (this.count == 0) {
			return 0;
		}
		// Integer division floors, e.g. total 7 over count 2 gives 3.
		long avg = this.totalResponseTime / this.count;
		// A non-zero count whose average floors to 0, e.g. total 3 over count 5, is reported as 1.
		if (avg <= 0) {
			avg = 1;
		}
		return avg;
	}

}
