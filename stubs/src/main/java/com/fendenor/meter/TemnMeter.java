/*
 * Stand-in for the maker's metering library (com.fendenor.meter): counters and timers of one
 * registry, kept by Micrometer.
 */
package com.fendenor.meter;

import com.fendenor.meter.helpers.Tag;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

public class TemnMeter {

	/** A counter that goes up by one. */
	public static class TemnCounter {
		private final Counter counter;

		TemnCounter(Counter counter) {
			this.counter = counter;
		}

		public void inc() {
			counter.increment();
		}
	}

	private final MeterRegistry registry;

	TemnMeter(MeterRegistry registry) {
		this.registry = registry;
	}

	public TemnCounter getCounter(String name, String description, Tag... tags) {
		return new TemnCounter(Counter.builder(name).description(description).tags(Tag.toMicrometer(tags)).register(registry));
	}

	public TemnTimer getTimer(String name, String description, Tag... tags) {
		return new TemnTimer(Timer.builder(name).description(description).tags(Tag.toMicrometer(tags)).register(registry));
	}
}
