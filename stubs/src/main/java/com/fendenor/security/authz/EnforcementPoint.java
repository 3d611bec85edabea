/*
 * Stand-in for the maker's authorisation library (com.fendenor.security.authz), which is not
 * available, and for the policy decision point it asks. The policies are data files:
 * <policy folder>/<name>.json, {"effect":"Deny"|"Permit","target":{"<attributeId>":["value",..]}}.
 * A policy applies when, for each attribute of its target, one of the request's values (see
 * InformationPoint) is one of those listed, ignoring case. An applicable Deny wins over an
 * applicable Permit; none applicable gives NotApplicable, an unreadable policy Indeterminate.
 * The folder is set by a bean of this class (property policyFolder).
 */
package com.fendenor.security.authz;

import com.fendenor.security.authz.xacml.Result;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EnforcementPoint {

	private static File policyFolder = new File("policies");

	public void setPolicyFolder(String policyFolder) {
		EnforcementPoint.policyFolder = new File(policyFolder);
	}

	public Result enforce() {
		Map<String, List<Object>> attributes = InformationPoint.take();
		File[] files = policyFolder.listFiles((dir, name) -> name.endsWith(".json"));
		Decision decision = Decision.NotApplicable;
		for (File file : files == null ? new File[0] : files) {
			JSONObject policy;
			try {
				policy = new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
			} catch (Exception e) {
				return new Result(Decision.Indeterminate);
			}
			if (applies(policy.optJSONObject("target"), attributes)) {
				if ("Deny".equalsIgnoreCase(policy.optString("effect"))) {
					return new Result(Decision.Deny);
				}
				decision = Decision.Permit;
			}
		}
		return new Result(decision);
	}

	private boolean applies(JSONObject target, Map<String, List<Object>> attributes) {
		if (target == null) {
			return true;
		}
		for (String attributeId : target.keySet()) {
			JSONArray listed = target.getJSONArray(attributeId);
			boolean found = false;
			for (Object value : attributes.getOrDefault(attributeId, Collections.emptyList())) {
				for (int i = 0; i < listed.length(); i++) {
					found |= String.valueOf(value).equalsIgnoreCase(listed.getString(i));
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
