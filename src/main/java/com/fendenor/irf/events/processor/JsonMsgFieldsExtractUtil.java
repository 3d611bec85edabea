/*
 * Searches a JSON document for fields whose names appear in a lookup table and records their
 * values under the mapped names. The text is parsed as an object and walked recursively through
 * nested objects and through objects inside arrays.
 */
package com.fendenor.irf.events.processor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonMsgFieldsExtractUtil {

	public static Map<String, Object> parseJsonString(HashMap<String, String> requestEventsKeyMap, String jbody) {
		// The text must be a JSON object, or the org.json constructor throws.
		JSONObject jsonObj = new JSONObject(jbody);
		Map<String, Object> map = new HashMap<String, Object>();
		collectDataFromJson(requestEventsKeyMap, map, jsonObj);
		return map;
	}

	private static void collectDataFromJson(HashMap<String, String> filedsList, Map<String, Object> map, Object jsonobj) {
		if (jsonobj instanceof JSONArray) {
			JSONArray jsonObjectArray = (JSONArray) jsonobj;
			Iterator<Object> iterator = jsonObjectArray.iterator();
			while (iterator.hasNext()) {
				JSONObject jsonObjElement = (JSONObject) iterator.next();
				collectDataFromJson(filedsList, map, jsonObjElement);
			}
		} else if (jsonobj instanceof JSONObject) {
			JSONObject jsonObjElement = (JSONObject) jsonobj;
			collectData(filedsList, map, jsonObjElement);
		}
	}

	// Walks the JSON tree and stores values whose field name is a requested key, under its mapped name
	private static void collectData(HashMap<String, String> requestEventsKeyMap, Map<String, Object> map, JSONObject jsonObject) {

		for (String key : jsonObject.keySet()) {
			Object aObj = jsonObject.get(key);
			if (aObj instanceof JSONArray) {
				JSONArray arrayelement = (JSONArray) aObj;
				Iterator<Object> iterator = arrayelement.iterator();
				while (iterator.hasNext()) {
					Object element = iterator.next();
					if (element instanceof JSONObject)
						collectData(requestEventsKeyMap, map, (JSONObject) element);
				}
			}

			// An array value is not a JSONObject, so it also reaches the else branch: if its own
			// name is requested, the whole array is stored.
			if (aObj instanceof JSONObject) {
				collectData(requestEventsKeyMap, map, (JSONObject) aObj);
			} else {
				if (requestEventsKeyMap.containsKey(key))
					map.put(requestEventsKeyMap.get(key), aObj);
			}

		}
	}

}
