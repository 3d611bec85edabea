/*
 * Stand-in for the maker's authorisation library (see EnforcementPoint): the attributes of the
 * request being authorised. They are kept for the current thread, where the next enforce() of an
 * EnforcementPoint takes them.
 */
package com.fendenor.security.authz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InformationPoint {

	private static final ThreadLocal<Map<String, List<Object>>> ATTRIBUTES = ThreadLocal.withInitial(HashMap::new);

	public void updateSingle(String category, String attributeId, String value) {
		List<Object> values = new ArrayList<>();
		values.add(value);
		ATTRIBUTES.get().put(attributeId, values);
	}

	public void updateBag(String category, String attributeId, List<Object> values) {
		ATTRIBUTES.get().put(attributeId, new ArrayList<>(values));
	}

	/** The attributes given on this thread since the last call, which clears them. */
	static Map<String, List<Object>> take() {
		Map<String, List<Object>> attributes = ATTRIBUTES.get();
		ATTRIBUTES.remove();
		return attributes;
	}
}
