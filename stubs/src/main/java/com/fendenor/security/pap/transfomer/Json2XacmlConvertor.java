/*
 * Stand-in for the maker's PAP converter (com.fendenor.security.pap.transfomer), which is not
 * available. A small working replacement written from its caller (020 JsonToXacmlConvertor): each
 * JSON policy of the array that has a policyFileName becomes a XACML 3.0 policy file
 * <destinationDir>/<policyFileName>.xml, one permit rule whose target matches the policy's fields:
 * a field is one AnyOf; a value, or each element of an array value, is one AllOf; an object element
 * gives one Match per field. Fields named resource* are resource attributes, all others
 * access-subject attributes. The result is the number of files written.
 */
package com.fendenor.security.pap.transfomer;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Json2XacmlConvertor {

	private static final String XACML = "urn:oasis:names:tc:xacml:3.0:core:schema:wd-17";
	private static final String STRING = "http://www.w3.org/2001/XMLSchema#string";
	private static final String POLICY_FILE_NAME = "policyFileName";

	public int convertToXacml(JSONArray policies, String destinationDir) {
		int count = 0;
		File directory = new File(destinationDir);
		for (Object entry : policies) {
			String name = entry instanceof JSONObject ? ((JSONObject) entry).optString(POLICY_FILE_NAME) : "";
			try {
				File file = new File(directory, name + ".xml");
				if (name.isEmpty() || !file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
					continue;
				}
				directory.mkdirs();
				write(toPolicy((JSONObject) entry, name), file);
				count++;
			} catch (Exception e) {
				// the entry is not counted
			}
		}
		return count;
	}

	private Document toPolicy(JSONObject policy, String name) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = element(doc, doc, "Policy");
		root.setAttribute("PolicyId", name);
		root.setAttribute("Version", "1.0");
		root.setAttribute("RuleCombiningAlgId", "urn:oasis:names:tc:xacml:3.0:rule-combining-algorithm:deny-unless-permit");
		element(doc, root, "Target");
		Element rule = element(doc, root, "Rule");
		rule.setAttribute("RuleId", name + ":permit");
		rule.setAttribute("Effect", "Permit");
		Element target = element(doc, rule, "Target");
		for (String key : policy.keySet()) {
			if (POLICY_FILE_NAME.equals(key)) {
				continue;
			}
			Object value = policy.get(key);
			Element anyOf = element(doc, target, "AnyOf");
			for (Object one : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value)) {
				Element allOf = element(doc, anyOf, "AllOf");
				if (one instanceof JSONObject) {
					for (String field : ((JSONObject) one).keySet()) {
						match(doc, allOf, field, ((JSONObject) one).get(field));
					}
				} else {
					match(doc, allOf, key, one);
				}
			}
		}
		return doc;
	}

	private void match(Document doc, Element allOf, String attribute, Object value) {
		Element match = element(doc, allOf, "Match");
		match.setAttribute("MatchId", "urn:oasis:names:tc:xacml:1.0:function:string-equal");
		Element attributeValue = element(doc, match, "AttributeValue");
		attributeValue.setAttribute("DataType", STRING);
		attributeValue.setTextContent(String.valueOf(value));
		Element designator = element(doc, match, "AttributeDesignator");
		designator.setAttribute("AttributeId", attribute);
		designator.setAttribute("Category", attribute.startsWith("resource")
				? "urn:oasis:names:tc:xacml:3.0:attribute-category:resource"
				: "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject");
		designator.setAttribute("DataType", STRING);
		designator.setAttribute("MustBePresent", "false");
	}

	private Element element(Document doc, org.w3c.dom.Node parent, String name) {
		return (Element) parent.appendChild(doc.createElementNS(XACML, name));
	}

	private void write(Document doc, File file) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
