/*
 * Stand-in for the maker's metering library (com.fendenor.meter): a timer, kept by Micrometer.
 */
package com.fendenor.meter;

import io.micrometer.core.instrument.Timer;

public class TemnTimer {

	private final Timer timer;

	TemnTimer(Timer timer) {
		this.timer = timer;
	}
}
