/*
 * Base for record views: the constructor loads one record's fields by table and key through the
 * record helper, as a flat map whose multi-value keys take the form NAME:mv:sv. The helper methods
 * walk those keys from position 1 upward and stop at the first missing one, so a gap ends the scan
 * and positions beyond 998 are never read.
 */
package com.fendenor.irf.ofs.aa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String key;
	private final Map<String, String> fields;
	
	public AbstractEntity(String table, String key, IRecordHelper recordHelper) {
		this.key = key;
		this.fields = recordHelper.readRecord(table, key);
	}
	
	public String getKey() {
		return key;
	}

	public Map<String, String> getField() {
		return fields;
	}
	
	public String getField(String fieldId) {
		return fields.get(fieldId);
	}
	
	/**
	 * Collects every sub-value of each multi-value in order, e.g. F:1:1, F:1:2 and F:2:1 give
	 * three entries; a multi-value whose first sub-value is absent ends the scan.
	 */
	public List<String> getFieldList(String field) {
		List<String> out = new ArrayList<>();
		for (int i = 1; i < 999; i++) {
			String firstSubValue = fields.get(field + ":" + i + ":1");
			if (firstSubValue == null) {
				i = 999;
			}
			else {
				out.add(firstSubValue);
				for (int j = 2; j < 999; j++) {
					String subValue = fields.get(field + ":" + i + ":" + j);
					if (subValue == null) { j = 999; } else {out.add(subValue);}
				}
			}
		}
		return out;
	}
	
	/**
	 * Maps each UNIQUE.IDENTIFIER first sub-value to the FORM.REFERENCE at the same position,
	 * which may be null; a duplicate identifier keeps the later reference.
	 */
	public Map<String, String> getSequenceMapList() {
		final String uniqueRef = "UNIQUE.IDENTIFIER";
		final String formRef = "FORM.REFERENCE";
		Map<String, String> out = new HashMap<>();
		for (int i = 1; i < 999; i++) {
			String uniqueId = fields.get(uniqueRef + ":" + i + ":1");
			if (uniqueId == null) {
				i = 999;
			}
			else {
				String formReference = fields.get(formRef + ":" + i + ":1");
				out.put(uniqueId, formReference);
			}
		}
		return out;
	}
	
	public List<String> getSubFieldList(String field, int mv) {
		List<String> out = new ArrayList<>();
		for (int i = 1; i < 999; i++) {
			String subValue = fields.get(field + ":" + mv + ":" + i);
			if (subValue == null) {
				i = 999;
			}
			else {
				out.add(subValue);
			}
		}
		return out;
	}

	/**
	 * create a list of maps of fields in the item identified by the multi-valued
	 * field list
	 *
	 * @param fields field names
	 * @return field/value groups
	 */
	public List<Map<String, String>> getFieldGroupList(String[] fields) {
		// A missing value for the first named field makes this the last position scanned; other
		// missing fields are just left out of the group, and keys keep their NAME:i:1 form.
		final List<Map<String, String>> out = new ArrayList<>();
		for (int i = 1; i < 999; i++) {
			final Map<String, String> group = new LinkedHashMap<>();
			boolean firstField = true;
			for (String field : fields) {
				final String key = field + ":" + i + ":1";
				final String value = this.fields.get(key);
				if (value == null) {
					if (firstField) {
						i = 999;
					}
				} else {
					group.put(key, value);
				}
				firstField = false;
			}
			if (!group.isEmpty()) {
				out.add(group);
			}
		}
		return out;
	}

}
