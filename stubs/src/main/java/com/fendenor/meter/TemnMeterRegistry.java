/*
 * Stand-in for the maker's metering library (com.fendenor.meter), which is not available. A small
 * working replacement written from its callers: meters are kept by Micrometer.
 */
package com.fendenor.meter;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

public final class TemnMeterRegistry {

	private TemnMeterRegistry() {
	}

	/** A registry whose meters all carry the instance name as tag "instance". */
	public static TemnMeter init(String instanceName) {
		SimpleMeterRegistry registry = new SimpleMeterRegistry();
		registry.config().commonTags("instance", instanceName);
		return new TemnMeter(registry);
	}
}
