package com.fendenor.irf.services.common;

import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.jayway.jsonpath.DocumentContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON request into OFS Input requests by the mapping properties of its route:
 * - field<n> = "<source>>><APP,VERSION>_<FIELD>": the source is $.path.<name>, a path parameter,
 *   or $.body.<object>...<label>, where <group>[mv] and <sub-group>[sv] walk the items of an
 *   array and give the value's positions (FIELD:mv:sv);
 * - constantMapping<n> = "<value>>><target>", parameterMapping<n> = "<path or query parameter>>><target>",
 *   where the target is a FIELD of every request or <APP,VERSION>_<FIELD> of that version's.
 * One request is made per version and body object (the path's names before its groups and label)
 * that has a value. Its record id is the value of the exchange property key-<first>.….<last> whose
 * first and last names are those of the object; none when there is no such property.
 */
public class JSONtoOFSTransformer {

	private JSONtoOFSTransformer() {
	}

	/** The OFS requests by record id (null for a request without one). */
	public static Map<String, String> createBulkRequests(JSONtoOFSSettings settings, DocumentContext json, Map<String, String> pathParams,
			String camelHttpQuery, Map<String, Object> exchangeProperties, OFSSecurityContext securityContext) {
		JSONObject root = new JSONObject(json.jsonString());
		Map<String, OFSScreenRequestHelper> requests = new LinkedHashMap<String, OFSScreenRequestHelper>();
		Map<String, String> recordIds = new HashMap<String, String>();
		List<String[]> others = new ArrayList<String[]>();
		for (int n = 1; exchangeProperties.containsKey("field" + n); n++) {
			String[] mapping = exchangeProperties.get("field" + n).toString().split(">>");
			if (mapping[0].startsWith("$.path.")) {
				others.add(new String[] { mapping[1], pathParams.get(mapping[0].substring("$.path.".length())) });
				continue;
			}
			String[] names = mapping[0].substring("$.".length()).split("\\.");
			int groups = 1;
			while (groups < names.length - 1 && !names[groups].endsWith("]")) {
				groups++;
			}
			String object = String.join(".", Arrays.copyOfRange(names, 1, groups));
			int separator = mapping[1].lastIndexOf('_');
			String version = mapping[1].substring(0, separator);
			List<String[]> values = new ArrayList<String[]>();
			collect(root, names, 0, 1, 1, values);
			for (String[] value : values) {
				String key = version + " " + object;
				if (!requests.containsKey(key)) {
					recordIds.put(key, recordId(object, exchangeProperties));
					requests.put(key, request(version, recordIds.get(key), settings, securityContext));
				}
				requests.get(key).addField(mapping[1].substring(separator + 1) + ":" + value[0], value[1]);
			}
		}
		for (int n = 1; exchangeProperties.containsKey("constantMapping" + n); n++) {
			String[] mapping = exchangeProperties.get("constantMapping" + n).toString().split(">>");
			others.add(new String[] { mapping[1], mapping[0] });
		}
		Map<String, String> query = query(camelHttpQuery);
		for (int n = 1; exchangeProperties.containsKey("parameterMapping" + n); n++) {
			String[] mapping = exchangeProperties.get("parameterMapping" + n).toString().split(">>");
			others.add(new String[] { mapping[1], pathParams.get(mapping[0]) != null ? pathParams.get(mapping[0]) : query.get(mapping[0]) });
		}
		for (String[] other : others) {
			int separator = other[0].lastIndexOf('_');
			for (Map.Entry<String, OFSScreenRequestHelper> request : requests.entrySet()) {
				if (other[1] != null && (separator < 0 || request.getKey().startsWith(other[0].substring(0, separator) + " "))) {
					request.getValue().addField(other[0].substring(separator + 1), other[1]);
				}
			}
		}
		Map<String, String> ofs = new LinkedHashMap<String, String>();
		for (Map.Entry<String, OFSScreenRequestHelper> request : requests.entrySet()) {
			ofs.put(recordIds.get(request.getKey()), request.getValue().produceOFS());
		}
		return ofs;
	}

	/** The values at names[i..] under node, each with its positions "mv:sv". */
	public static void collect(Object node, String[] names, int i, int mv, int sv, List<String[]> values) {
		String name = names[i].replaceAll("\\[(mv|sv)\\]$", "");
		if (!(node instanceof JSONObject) || !((JSONObject) node).has(name)) {
			return;
		}
		Object child = ((JSONObject) node).get(name);
		if (i == names.length - 1) {
			if (!(child instanceof JSONObject || child instanceof JSONArray)) {
				values.add(new String[] { mv + ":" + sv, child == JSONObject.NULL ? "" : child.toString() });
			}
		} else if (names[i].endsWith("]")) {
			JSONArray items = child instanceof JSONArray ? (JSONArray) child : new JSONArray();
			boolean subValue = names[i].endsWith("[sv]");
			for (int k = 0; k < items.length(); k++) {
				collect(items.get(k), names, i + 1, subValue ? mv : k + 1, subValue ? k + 1 : sv, values);
			}
		} else {
			collect(child, names, i + 1, mv, sv, values);
		}
	}

	private static String recordId(String object, Map<String, Object> exchangeProperties) {
		String[] names = object.split("\\.");
		for (Map.Entry<String, Object> property : exchangeProperties.entrySet()) {
			if (property.getKey().startsWith("key-")) {
				String[] key = property.getKey().substring("key-".length()).split("\\.");
				if (key[0].equals(names[0]) && key[key.length - 1].equals(names[names.length - 1])) {
					return String.valueOf(property.getValue());
				}
			}
		}
		return null;
	}

	private static OFSScreenRequestHelper request(String version, String recordId, JSONtoOFSSettings settings, OFSSecurityContext securityContext) {
		OFSScreenRequestHelper request = new OFSScreenRequestHelper(version);
		request.setFunction(T24Function.Input);
		request.setId(recordId);
		request.setSecurityContext(securityContext);
		request.setClientType(settings.getClientType());
		request.setRequiresFieldValidation(settings.getRequiresFieldValidation());
		return request;
	}

	private static Map<String, String> query(String camelHttpQuery) {
		Map<String, String> query = new HashMap<String, String>();
		for (String parameter : camelHttpQuery == null ? new String[0] : camelHttpQuery.split("&")) {
			String[] pair = parameter.split("=", 2);
			try {
				query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return query;
	}
}
