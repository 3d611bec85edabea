package com.fendenor.irf.data.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record data in the shape of a version model: values by label, and each group as a list of items
 * (by multi-value or sub-value position) that hold values and sub-groups in turn. Filled by
 * OFSScreenResponseParser.insertIntoDataModel.
 */
public class DataModel {

	private final Map<String, Object> entries = new LinkedHashMap<>();

	public void setValue(String label, String value) {
		entries.put(label, value);
	}

	/** The item at a position (from 1) of a group, created when new. */
	@SuppressWarnings("unchecked")
	public DataModel getGroupItem(String group, int position) {
		Map<Integer, DataModel> items = (Map<Integer, DataModel>) entries.computeIfAbsent(group, g -> new TreeMap<Integer, DataModel>());
		return items.computeIfAbsent(position, p -> new DataModel());
	}

	/** Adds the values and groups (as arrays in position order) to the given object and returns it. */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject(JSONObject json) {
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (entry.getValue() instanceof Map) {
				JSONArray items = new JSONArray();
				for (DataModel item : ((Map<Integer, DataModel>) entry.getValue()).values()) {
					items.put(item.toJSONObject(new JSONObject()));
				}
				json.put(entry.getKey(), items);
			} else {
				json.put(entry.getKey(), entry.getValue());
			}
		}
		return json;
	}
}
