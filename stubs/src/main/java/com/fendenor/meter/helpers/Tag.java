/*
 * Stand-in for the maker's metering library (com.fendenor.meter): a meter's key and value.
 */
package com.fendenor.meter.helpers;

import java.util.ArrayList;
import java.util.List;

public final class Tag {

	private final String key;
	private final String value;

	private Tag(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static Tag of(String key, String value) {
		return new Tag(key, value);
	}

	public static List<io.micrometer.core.instrument.Tag> toMicrometer(Tag... tags) {
		List<io.micrometer.core.instrument.Tag> list = new ArrayList<io.micrometer.core.instrument.Tag>();
		for (Tag tag : tags) {
			list.add(io.micrometer.core.instrument.Tag.of(tag.key, tag.value));
		}
		return list;
	}
}
