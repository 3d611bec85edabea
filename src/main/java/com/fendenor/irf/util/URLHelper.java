package com.fendenor.irf.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for URL templates and T24 field names.
 */
public class URLHelper {

	private static final Pattern URL_ARGUMENT = Pattern.compile("\\{([^{}]+)\\}");

	/**
	 * The {name} parts of a URL template in order, e.g. "/customers/{customerId}/accounts/{accountId}"
	 * gives [customerId, accountId]. Never null.
	 */
	public static List<String> parseURLArguments(String urlTemplate) {
		List<String> arguments = new ArrayList<String>();
		if (urlTemplate != null) {
			Matcher matcher = URL_ARGUMENT.matcher(urlTemplate);
			while (matcher.find()) {
				arguments.add(matcher.group(1));
			}
		}
		return arguments;
	}

	/**
	 * A T24 field name in lowerCamelCase, e.g. "CURR.NO" gives "currNo" and "PC.PRD.PR" gives
	 * "pcPrdPr".
	 */
	public static String prettyPrintT24Field(String field) {
		if (field == null) {
			return null;
		}
		StringBuilder pretty = new StringBuilder();
		for (String part : field.split("[^A-Za-z0-9]+")) {
			if (part.isEmpty()) {
				continue;
			}
			part = part.toLowerCase();
			if (pretty.length() == 0) {
				pretty.append(part);
			} else {
				pretty.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return pretty.toString();
	}

	/**
	 * The value URL-encoded as UTF-8.
	 */
	public static String doEncode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value as one segment of a URL path, encoded as UTF-8 (a space as %20), e.g. "A?x=1" gives
	 * "A%3Fx%3D1".
	 */
	public static String encodePathSegment(String value) {
		return value == null ? null : doEncode(value).replace("+", "%20");
	}
}
