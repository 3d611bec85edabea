package com.fendenor.irf.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache shared by the whole application, split into named regions. Keys and values may
 * be null; an unknown region or key gives null.
 */
public class Cache {

	private static final Cache instance = new Cache();

	private final Map<String, Map<String, Object>> regions = new HashMap<String, Map<String, Object>>();

	private Cache() {
	}

	public static Cache getInstance() {
		return instance;
	}

	public synchronized Object get(String cache, String key) {
		Map<String, Object> region = regions.get(cache);
		return (region == null) ? null : region.get(key);
	}

	public synchronized void put(String cache, String key, Object value) {
		Map<String, Object> region = regions.get(cache);
		if (region == null) {
			region = new LinkedHashMap<String, Object>();
			regions.put(cache, region);
		}
		region.put(key, value);
	}

	public synchronized void clearCache(String cache) {
		regions.remove(cache);
	}

	/**
	 * The keys of a region in insertion order, or null when the region holds nothing.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized List getCacheKeyList(String cache) {
		Map<String, Object> region = regions.get(cache);
		return (region == null) ? null : Collections.unmodifiableList(new ArrayList<String>(region.keySet()));
	}
}
